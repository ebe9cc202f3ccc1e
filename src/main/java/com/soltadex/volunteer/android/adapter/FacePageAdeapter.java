/*
 * PagerAdapter over a fixed list of pre-built page views. instantiateItem adds the view at the
 * given position to the container and returns that same view as the page key, and destroyItem
 * removes it again. The views stay in lv, so a page can be added back later.
 */
package com.soltadex.volunteer.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.soltadex.volunteer.android.view.JazzyViewPager;

import java.util.List;

/**
 * 表情页适配器
 */
public class FacePageAdeapter extends PagerAdapter {
	private List<View> lv;

	/** mViewPager 只用普通翻页效果，无需登记页面 */
	public FacePageAdeapter(List<View> lv, JazzyViewPager mViewPager) {
		this.lv = lv;
	}

	@Override
	public int getCount() {
		return lv.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity comparison works because instantiateItem returns the view itself as the key.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(lv.get(position));
		return lv.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
