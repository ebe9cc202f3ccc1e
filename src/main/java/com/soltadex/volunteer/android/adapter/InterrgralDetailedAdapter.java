/*
 * List adapter that shows InterrgralDetailedItem rows with content, time and a signed action. Each
 * row is inflated once, and its TextViews are cached in a ViewHolder stored as the view's tag, so
 * recycled rows skip the findViewById calls.
 */
package com.soltadex.volunteer.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.bean.InterrgralDetailedItem;

import java.util.ArrayList;

public class InterrgralDetailedAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * Held by reference, so changes made to this list appear after notifyDataSetChanged.
	 */
	private ArrayList<InterrgralDetailedItem> arrayData;

	public InterrgralDetailedAdapter(ArrayList<InterrgralDetailedItem> arrayData, Context context) {
		this.arrayData = arrayData;
		inflater = LayoutInflater.from(context);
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.intergral_detailed_item, null);
			holder.content = (TextView) convertView.findViewById(R.id.intergral_detailed_content);
			holder.time = (TextView) convertView.findViewById(R.id.intergral_detailed_time);
			holder.action = (TextView) convertView.findViewById(R.id.intergral_detailed_action);
			convertView.setTag(holder);
		} else {
			// A recycled view always carries the holder that was set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		InterrgralDetailedItem item = arrayData.get(position);
		holder.content.setText(item.getContent());
		holder.time.setText(item.getTime());
		// isDeduct: "1" 扣除, 其他为获得
		holder.action.setText(("1".equals(item.getSpare2()) ? "-" : "+") + item.getAction());
		return convertView;
	}

	static class ViewHolder {
		private TextView content;
		private TextView time;
		private TextView action;
	}
}
