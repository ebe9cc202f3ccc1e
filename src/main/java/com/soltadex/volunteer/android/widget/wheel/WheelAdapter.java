package com.soltadex.volunteer.android.widget.wheel;

// WheelView 类的适配器接口
public interface WheelAdapter {
	
	/**
	 * 获取项目的个数
	 * @return
	 */
	public int getItemsCount();
	
	/**
	 * 通过项目下标获取项目
	 * @param index index是项目的下标 
	 * @return
	 */
	public String getItem(int index);
	/**
	 * 获取项目的最大长度
	 * @return
	 */
	public int getMaximumLength();
}
