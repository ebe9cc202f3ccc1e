package com.soltadex.volunteer.android.widget.wheel;

/**
 * 
 * 这个类是一个事件的接口函数定义（书上叫事件监听器）
 * 该接口是一个轮询状态改变的监听器接口。
 * 该接口中的方法在当轮询状态改变时被调用。
 */
public interface OnWheelChangedListener {
	
	/**
	 * 当当前轮询被改变时，被调用
	 * @param wheel WheelView 此轮询被改变
	 * @param oldValue the wheel old value 旧值
	 * @param newValue the wheel new value 新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
