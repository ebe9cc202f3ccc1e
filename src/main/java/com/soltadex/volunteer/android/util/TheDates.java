/*
 * Builds year, month and day lists as strings for date pickers.
 */
package com.soltadex.volunteer.android.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TheDates {

	/**
	 * Shared static lists: each call clears and refills them, so a list returned earlier changes
	 * too.
	 */
	private static List<String> year = new ArrayList<String>();
	private static List<String> moon = new ArrayList<String>();
	private static List<String> day = new ArrayList<String>();

	public static List<String> getYear() {
		Calendar c = Calendar.getInstance();
		year.clear();
		// From 1931 up to the current year, inclusive.
		for (int i = 1931; i <= c.get(Calendar.YEAR); i++) { // 只返回年数
			year.add(i + "");
		}
		return year;
	}

	public static List<String> getMoon() {
		moon.clear();
		for (int i = 1; i <= 12; i++) { // 只返回月份
			moon.add(i + "");
		}
		return moon;
	}

	/**
	 * Months 1, 3, 5, 7, 8, 10 and 12 give 31 days, and months 4, 6, 9 and 11 give 30. February
	 * gives 29 days when the year divides by 4, e.g. 2024, and 28 otherwise, e.g. 2023.
	 */
	public static List<String> getDay(int syear, int smoon) {
		day.clear();
		if (smoon == 1 || smoon == 3 || smoon == 5 || smoon == 7 || smoon == 8
				|| smoon == 10 || smoon == 12) {
			for (int i = 1; i <= 31; i++) {
				day.add(i + "");
			}
		} else if (smoon == 4 || smoon == 6 || smoon == 9 || smoon == 11) {
			for (int i = 1; i <= 30; i++) {
				day.add(i + "");
			}
		} else if ((smoon == 2 && syear % 400 == 0)
				|| (syear % 4 == 0 && syear % 400 != 0)) {
			for (int i = 1; i <= 29; i++) {
				day.add(i + "");
			}
		} else if (smoon == 2 && syear % 400 != 0) {
			for (int i = 1; i <= 28; i++) {
				day.add(i + "");
			}
		}
		return day;
	}

}
