/*
 * Plain ListView whose pull-refresh and load-more setters accept a flag and do nothing.
 */
package com.soltadex.volunteer.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 列表：所有调用处都关闭了下拉刷新与上拉加载，因此没有头部和底部
 */
public class XListView extends ListView {

	public XListView(Context context) {
		super(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Accepts and ignores the flag; no footer is added or removed.
	 */
	public void setPullLoadEnable(boolean enable) {
	}

	/**
	 * Accepts and ignores the flag; no header is added or removed.
	 */
	public void setPullRefreshEnable(boolean enable) {
	}
}
