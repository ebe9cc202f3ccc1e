/*
 * Lists notices with their time, message and a row number counted from 1. getView inflates the
 * notice layout only when no recycled row is given. It finds the three text views once, keeps them
 * in a ViewHolder in the row's tag, and then fills them from the item at that position.
 */
package com.soltadex.volunteer.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.bean.PromptItem;

import java.util.ArrayList;

public class PromptAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<PromptItem> arrayData;
	private boolean countFlag = false;
	private Context mContext;

	public PromptAdapter(ArrayList<PromptItem> arrayData, Context context) {
		// The list is held by reference, so the caller and clearAll work on the same list.
		this.arrayData = arrayData;
		inflater = LayoutInflater.from(context);
		mContext = context;
	}

	@SuppressWarnings("unchecked")
	public void clearAll() {
		// Notifying after the clear makes the list view redraw empty.
		arrayData.clear();
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return arrayData.size();
	}

	public void setCountFlag(boolean countflag) {
		this.countFlag = countflag;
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
			convertView = inflater.inflate(R.layout.notice_item, null);
			holder.notice_time = (TextView) convertView
					.findViewById(R.id.notice_time);
			holder.notice_message = (TextView) convertView
					.findViewById(R.id.notice_message);
			holder.notice_no = (TextView) convertView
					.findViewById(R.id.notice_no);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (arrayData.size() > 0) {
			holder.notice_time.setText(arrayData.get(position).getNotice_time());
			holder.notice_message.setText(arrayData.get(position)
					.getNotice_message());
			// The row number is position plus one as text, so the third row (position 2) shows
			// "3".
			holder.notice_no.setText((position + 1) + "");
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					Intent intent = new Intent();
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds the views found for one row, so rebinding skips findViewById.
	 */
	static class ViewHolder {
		private TextView notice_time;
		private TextView Important_Lv;
		private TextView notice_message;
		private TextView notice_id;
		private TextView notice_no;
	}
}
