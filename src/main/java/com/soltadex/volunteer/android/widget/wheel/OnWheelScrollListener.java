package com.soltadex.volunteer.android.widget.wheel;

//WheelView 的滚动的回调接口 
public interface OnWheelScrollListener {
	
	/**
	 * 正刚开始滚动的时候被调用
	 * @param wheel WheelView 轮询
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚动停止后调用
	 * @param wheel WheelView 轮询
	 */
	void onScrollingFinished(WheelView wheel);
}
