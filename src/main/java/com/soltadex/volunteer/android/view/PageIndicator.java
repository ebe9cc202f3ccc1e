package com.soltadex.volunteer.android.view;

import android.support.v4.view.ViewPager;

/**
 * 自定义ViewPager滑动指标的通用接口
 * 
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * 将此指标绑定到视图 ViewPager
	 * 
	 * @param view ViewPager
	 */
	void setViewPager(ViewPager view);

	/**
	 * 将此指标绑定到视图 ViewPager
	 * 
	 * @param view ViewPager中
	 * @param initialPosition 在ViewPager 初始位置
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * 设置当前页面
	 * 
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();

}
