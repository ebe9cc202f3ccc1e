/*
 * Builds hour lists "1" to "24" and minute lists "0" to "50" in steps of ten. Each call clears and
 * refills the same static list.
 */
package com.soltadex.volunteer.android.util;

import java.util.ArrayList;
import java.util.List;

public class TheTimes {

	private static List<String> hours = new ArrayList<String>();
	private static List<String> minutes = new ArrayList<String>();

	public static List<String> getHours() {
		hours.clear();
		for (int i = 1; i <= 24; i++) { // 只返回时，没有分秒
			hours.add(i + "");
		}
		return hours;
	}

	public static List<String> getMinutes() {
		minutes.clear();
		for (int i = 0; i < 60; i=i+10) { // 只返回分钟，没有秒
			minutes.add(i + "");
		}
		return minutes;
	}

}
