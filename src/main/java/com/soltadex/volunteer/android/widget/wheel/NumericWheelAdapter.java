/*
 * Maps wheel positions to the integers minValue..maxValue inclusive, formatting each with the
 * pattern, so position i shows minValue + i.
 */
package com.soltadex.volunteer.android.widget.wheel;

// 数字适配器：min..max，按 format 格式化
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItem(int index) {
		return String.format(format, minValue + index);
	}

	public int getMaximumLength() {
		// Measures only the two end items: 1..12 with "%d" gives max(1, 2) = 2.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}
}
