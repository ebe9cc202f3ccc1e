/*
 * Reads screen size from an activity's default display and converts between dp and pixels using
 * the display density.
 */
package com.soltadex.volunteer.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class View_Util {

	public static int getScreenWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest whole dp for positive values; at density 2.0, 11 px gives 5.5 +
		// 0.5 = 6.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// At density 1.5, 3 dp gives 4.5 + 0.5, which truncates to 5 px.
		return (int) (dipValue * scale + 0.5f);
	}
}
