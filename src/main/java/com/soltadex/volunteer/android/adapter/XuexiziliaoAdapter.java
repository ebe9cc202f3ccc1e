/*
 * Lists study materials by title with a 1-based row number and opens the chosen one in
 * Html5Activity. getView stores each item's content path and value in the row's ViewHolder. The
 * click handler reads them back from the tapped view's tag to build the page address.
 */
package com.soltadex.volunteer.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.activity.Html5Activity;
import com.soltadex.volunteer.android.bean.XuexiziliaoItem;

import java.util.ArrayList;

public class XuexiziliaoAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ArrayList<XuexiziliaoItem> arrayData;
	private boolean countFlag = false;
	private Context mContext;

	/**
	 * The caller's list is kept by reference, so clearAll empties it too.
	 */
	public XuexiziliaoAdapter(ArrayList<XuexiziliaoItem> arrayData,Context context){
		this.arrayData =arrayData;
		inflater =LayoutInflater.from(context);
		mContext=context;
	}
	@SuppressWarnings("unchecked")
	public void clearAll() {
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
			convertView = inflater.inflate(R.layout.xuexi_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.xuexi_title);
			holder.xuexi_no =(TextView) convertView.findViewById(R.id.xuexi_no);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(arrayData.get(position).getTitle());
		// The content field serves as a path appended to the fixed server prefix, not as display
		// text.
		holder.url =arrayData.get(position).getContent();
		holder.value=arrayData.get(position).getValue();
		holder.xuexi_no.setText((position + 1) + "");
		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ViewHolder holder =(ViewHolder) v.getTag();
				// The stored uuid is added as a query parameter, joined with "&" when the path
				// already has a query and with "?" otherwise. For example, "list?id=3" becomes
				// "list?id=3&uuid=<uuid>" and "page" becomes "page?uuid=<uuid>".
				String url = "http://portal.example:8080/app/" + holder.url;
				SharePreferenceUtil mSpUtil = AppContext.getInstance()
				.getSpUtil();
				if (url.indexOf("?") != -1) {
					url += "&uuid=" +mSpUtil.getmUuid();
				} else {
					url += "?uuid=" +mSpUtil.getmUuid();
				}				
				Intent intent =new Intent();				
				intent.putExtra("url", url);
				intent.putExtra("value", holder.value);
				// The title extra is the text shown on screen, so it matches the tapped row.
				intent.putExtra("title", holder.title.getText().toString());
				intent.setClass(mContext,Html5Activity.class);
				mContext.startActivity(intent);			
			}
		});
		return convertView;
	}
	static class ViewHolder {
		private TextView title;
		private TextView xuexi_no;
		private String value;
		private String url;
    }
}
