/*
 * Lists help messages, numbering each row from 1 in list order. getView reuses a recycled row when
 * it is given one, keeps the row's two text views in a ViewHolder stored as its tag, and rebinds
 * the text on every call.
 */
package com.soltadex.volunteer.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.bean.HelpItem;

import java.util.ArrayList;

public class HelpAdapter extends BaseAdapter {
	private Activity mActivity;
	private LayoutInflater inflater = null;
	private ArrayList<HelpItem> arrayData;
	private Context mContext;

	private boolean countFlag = false;

	public HelpAdapter(ArrayList<HelpItem> arrayData, Context context,
			Activity activity) {
		this.mActivity = activity;
		// The caller's list is kept rather than copied, so clearAll also empties it.
		this.arrayData = arrayData;
		inflater = LayoutInflater.from(context);
		mContext = context;
	}

	@SuppressWarnings("unchecked")
	public void clearAll() {
		// Observers are told after the clear so the list view drops all rows.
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
			convertView = inflater.inflate(R.layout.help_item, null);
			holder.help_no = (TextView) convertView.findViewById(R.id.help_no);
			holder.help_message = (TextView) convertView
					.findViewById(R.id.help_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.help_message.setText(arrayData.get(position).getHelp_message());
		// The number is position plus one, built as a string: position 0 shows "1" and position 9
		// shows "10".
		holder.help_no.setText(position + 1 + "");
		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				String reg = holder.help_no.getText().toString();
			}
		});
		return convertView;
	}

	/**
	 * Caches the number and message views of one inflated row.
	 */
	static class ViewHolder {
		private TextView help_no;
		private TextView help_message;
	}
}
