/*
 * List adapter for station or line titles. Tapping a row stores its title in
 * AppContext.SELECTSTATION and closes the given SlidingLayer, so an owner that reads SELECTSTATION
 * on close, such as ApplicationForm.onClosed, receives the choice.
 */
package com.soltadex.volunteer.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.bean.StationSelectItem;
import com.soltadex.volunteer.android.view.SlidingLayer;

import java.util.ArrayList;

public class StationSelectAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<StationSelectItem> arrayData;
	private SlidingLayer mSlidingLayer;

	public StationSelectAdapter(ArrayList<StationSelectItem> arrayData, Context context, SlidingLayer slidingLayer) {
		this.arrayData = arrayData;
		inflater = LayoutInflater.from(context);
		mSlidingLayer = slidingLayer;
	}

	public int getCount() {
		return arrayData.size();
	}

	public Object getItem(int position) {
		return arrayData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView title;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.station_select_item, null);
		}
		// Looked up on every call because no holder is cached in the tag.
		title = (TextView) convertView.findViewById(R.id.station_select_title);
		title.setText(arrayData.get(position).getTitle());
		// A new listener is set on each bind because a recycled row can now stand for a different
		// position; it reads arrayData at click time.
		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Set before the layer is closed so the value is already in place when the close
				// handling reads it.
				AppContext.SELECTSTATION = arrayData.get(position).getTitle();
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}
			}
		});
		return convertView;
	}
}
