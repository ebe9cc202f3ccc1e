/*
 * Adapts an array to the wheel adapter interface. The item count is the array length, each item's
 * text comes from toString, and the maximum length is the value given to the constructor.
 */
package com.soltadex.volunteer.android.widget.wheel;

// 数组适配器
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items;
	private int length;

	/**
	 * @param items 项目
	 * @param length 项目的最大长度
	 */
	public ArrayWheelAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItem(int index) {
		// The index must be within the array, and a null element throws.
		return items[index].toString();
	}

	public int getMaximumLength() {
		return length;
	}
}
