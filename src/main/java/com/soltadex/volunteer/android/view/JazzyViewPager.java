/*
 * ViewPager used for emoji pages that keeps a chosen TransitionEffect, Standard by default. It
 * overrides no paging behavior, so all paging comes from ViewPager itself.
 */
package com.soltadex.volunteer.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 表情翻页：只用到 Standard 效果，即普通翻页
 */
public class JazzyViewPager extends ViewPager {

	/**
	 * Effect names accepted by setTransitionEffect.
	 */
	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
	}

	private TransitionEffect mEffect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}
}
