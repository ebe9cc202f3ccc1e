/*
 * Returns the device's platform API level as an int.
 */
package com.soltadex.volunteer.android.util;

import android.os.Build;

public class SystemUtils {

	/**
	 * 系统版本号（SDK_INT）
	 */
	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}
}
