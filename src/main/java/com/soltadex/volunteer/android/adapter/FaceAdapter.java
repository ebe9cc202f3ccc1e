/*
 * Adapter for one page of the face grid. Positions 0 to NUM-1 map to drawable ids taken from
 * AppContext's face map in insertion order, and position NUM is the delete key. Each cell is an
 * ImageView 36dp high, sized through View_Util.dip2px, and is reused when the grid passes one
 * back.
 */
package com.soltadex.volunteer.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.view.View_Util;

/**
 * 一页表情：前 NUM 格为表情，最后一格为删除键
 */
public class FaceAdapter extends BaseAdapter {
	private Context mContext;
	private int mPage;
	private Object[] mFaces;

	public FaceAdapter(Context context, int page) {
		mContext = context;
		mPage = page;
		// Snapshot of the drawable ids taken at construction, ordered from "[f000]" upward.
		mFaces = AppContext.getInstance().getFaceMap().values().toArray();
	}

	public int getCount() {
		return AppContext.NUM + 1;
	}

	public Object getItem(int position) {
		if (position == AppContext.NUM) {
			return R.drawable.face_del;
		}
		// The index is page times NUM plus position: with NUM 20, page 2 position 5 reads element
		// 45. With 100 faces, pages 0 to 4 cover elements 0 to 99.
		return mFaces[mPage * AppContext.NUM + position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(mContext);
			iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					View_Util.dip2px(mContext, 36)));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		// Both branches of getItem return an Integer, so this cast holds.
		iv.setImageResource((Integer) getItem(position));
		return iv;
	}
}
