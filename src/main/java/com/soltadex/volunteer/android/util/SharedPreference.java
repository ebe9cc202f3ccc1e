/*
 * Keeps a first-login flag in the app's default SharedPreferences.
 */
package com.soltadex.volunteer.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreference {


	private static final String IS_FIRST_LOGIN = "is_first_login";

	/**
	 * 读取是否是第一次登陆状态
	 * @param context
	 */
	public static boolean isFistLogin(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key counts as first login.
		return sp.getBoolean(IS_FIRST_LOGIN, true);
	}
	
	/**
	 * 设置登陆后首次登陆状态
	 */
	public static void setFistLogined(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean(IS_FIRST_LOGIN, false);
		e.commit();
	}
	
	/**
	 * 清空是否登陆完毕状态
	 * @param context
	 */
	public static void clearFistLogined(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		// Clears every key in the default preferences, not only the first-login flag.
		e.clear();
		e.commit();
	}
}
