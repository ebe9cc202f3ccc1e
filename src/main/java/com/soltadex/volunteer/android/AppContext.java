/*
 * Application subclass that builds app-wide objects in onCreate and hands them out through
 * getInstance and its getters: the preference wrapper, the FinalDb database, the FinalBitmap
 * loader, a synchronized bitmap map and a face-code map. getInstance returns null until onCreate
 * has run, so ApplicationForm and FaceAdapter depend on the application having been created first.
 * The static fields are mutable state shared between screens; for example, SELECTSTATION carries a
 * station picked in StationSelectAdapter back to ApplicationForm. Activities registered with
 * addActivity are finished together by exit.
 */
package com.soltadex.volunteer.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.soltadex.volunteer.android.constants.ParseJsonConstants;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.util.FinalBitmap;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.util.ZipHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppContext extends Application {
	// 文件存放目录（帮助图片、头像、拍照、下载的图片和安装包）
	public static String VOLUNTEER_PATH;
	/**
	 * Holds the last station title picked in StationSelectAdapter; readers compare it to "" to
	 * tell whether a pick is pending, and reset it afterwards.
	 */
	public static String SELECTSTATION = "";
	// 安装包下载进度 0-100
	public static int loading_process = 0;
	// 每页表情数，第NUM格为删除键
	public static int NUM = 20;
	public static long systime = 0;

	private static AppContext mApplication;
	private SharePreferenceUtil mSpUtil;
	private FinalDb fDb;
	private FinalBitmap mFinalbitmap;
	private Map<String, Bitmap> mBitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<String, Integer> mFaceMap = new LinkedHashMap<String, Integer>();
	private List<Activity> mActivities = new ArrayList<Activity>();

	public static AppContext getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		// Falls back to internal storage when external storage is unavailable, because
		// getExternalFilesDir can return null.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		dir.mkdirs();
		VOLUNTEER_PATH = dir.getAbsolutePath();
		// Needs VOLUNTEER_PATH, which is set on the line just above.
		ZipHelper.copyFile(this, "help.png", VOLUNTEER_PATH + "/help.png");
		mSpUtil = new SharePreferenceUtil(this, "volunteer");
		fDb = new FinalDb(this, "volunteer.db");
		mFinalbitmap = new FinalBitmap();
		// Keys run from "[f000]" to "[f099]". LinkedHashMap keeps that order, so FaceAdapter can
		// index the values by page. getIdentifier yields 0 for a missing drawable.
		for (int i = 0; i < 100; i++) {
			String name = String.format("f%03d", i);
			mFaceMap.put("[" + name + "]", getResources().getIdentifier(name, "drawable", getPackageName()));
		}
	}

	/**
	 * Shows a toast when there is no network and still returns the result, so callers only need
	 * the boolean.
	 */
	public static boolean isNetConnected(Context context) {
		boolean isConnected = ParseJsonConstants.detect(context);
		if (!isConnected) {
			ToastUtil.showToastView(context, "网络连接不可用，请检查网络设置", 0);
		}
		return isConnected;
	}

	public SharePreferenceUtil getSpUtil() {
		return mSpUtil;
	}

	public FinalDb getfDb() {
		return fDb;
	}

	public FinalBitmap getFinalbitmap() {
		return mFinalbitmap;
	}

	public Map<String, Bitmap> getmBitmapMap() {
		return mBitmapMap;
	}

	public Map<String, Integer> getFaceMap() {
		return mFaceMap;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * Finishes each registered activity that is not already finishing, then empties the list so a
	 * later exit does not revisit those activities.
	 */
	public void exit() {
		for (Activity activity : mActivities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
	}
}
