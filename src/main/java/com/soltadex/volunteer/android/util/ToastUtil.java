package com.soltadex.volunteer.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soltadex.volunteer.android.R;

public class ToastUtil {

	/**
	 * 
	 * @Description：提示
	 * @param mContext
	 *            宿主
	 * @param text
	 *            提示内容
	 * @param time
	 *            显示时间
	 * @return void
	 */
	public static void showToastView(Context mContext, String text, int time) {
		View layout = LayoutInflater.from(mContext).inflate(
				R.layout.toast_view, null);
		TextView txt = (TextView) layout.findViewById(R.id.toast_text);
		txt.setText(text);
		layout.getBackground().setAlpha(160);
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(time);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * 
	 * @Description：在屏幕中间提示
	 * @param mContext
	 *            宿主
	 * @param text
	 *            提示内容
	 * @param time
	 *            显示时间
	 * @return void
	 */
	public static void showToastCenter(Context mContext, String text, int time) {
		Toast toast = Toast.makeText(mContext, text, time);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
