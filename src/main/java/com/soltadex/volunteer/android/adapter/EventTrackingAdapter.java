/*
 * Shows event-tracking records as list rows and opens a chat detail screen when a row is tapped.
 * getView inflates a row only when no recycled row is given, keeps its text views in a ViewHolder
 * stored as the row's tag, and copies the record's time, content, unread count, status label and
 * title into them. The holder also keeps the record's chat URL, event id, type name and attachment
 * address. The click handler reads all of these from the tapped row's tag rather than from a
 * position.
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
import com.soltadex.volunteer.android.activity.ChatInfo;
import com.soltadex.volunteer.android.bean.EventTrackingItem;

import java.util.ArrayList;

/**
 * The adapter keeps the caller's list itself, so clearAll empties that list as well. Item ids are
 * just list indices.
 */
public class EventTrackingAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<EventTrackingItem> arrayData;
    private boolean countFlag = false;
    private Context mContext;

    public EventTrackingAdapter(ArrayList<EventTrackingItem> arrayData,
                                Context context) {
        this.arrayData = arrayData;
        inflater = LayoutInflater.from(context);
        mContext = context;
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
        // A null convertView means there is no row to recycle. Otherwise the row's tag already
        // holds the holder built here, which saves the five view lookups on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.event_tracking_item, null);
            holder.event_tacking_time = (TextView) convertView
                    .findViewById(R.id.event_tacking_time);
            holder.event_tacking_content = (TextView) convertView
                    .findViewById(R.id.event_tacking_content);
            holder.event_tacking_unreadmsg = (TextView) convertView
                    .findViewById(R.id.event_tacking_unreadmsg);
            holder.event_tacking_title = (TextView) convertView
                    .findViewById(R.id.event_tacking_title);
            holder.event_tacking_status = (TextView) convertView
                    .findViewById(R.id.event_tacking_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (arrayData.size() > 0) {
            holder.event_tacking_time.setText(arrayData.get(position)
                    .getSubmitTime());
            holder.event_tacking_content.setText(arrayData.get(position)
                    .getContent());
            // The unread badge shows only for a count that is neither empty nor "0". The count
            // must not be null, since the second test calls equals on it.
            if (!"".equals(arrayData.get(position).getNewChatNumber())
                    && !arrayData.get(position).getNewChatNumber().equals("0")) {
                holder.event_tacking_unreadmsg.setText(arrayData.get(position)
                        .getNewChatNumber());

                holder.event_tacking_unreadmsg.setVisibility(View.VISIBLE);

            } else {
                holder.event_tacking_unreadmsg.setVisibility(View.INVISIBLE);
            }
            // 事件状态
            if (arrayData.get(position).getAppStatus().equals("001")) {
                // Four status codes map to fixed labels. Any other code sets no text, so a
                // recycled row keeps the label of the item it showed before.
                holder.event_tacking_status.setText("待审核");
            } else if (arrayData.get(position).getAppStatus().equals("002")) {
                holder.event_tacking_status.setText("处理中");
            } else if (arrayData.get(position).getAppStatus().equals("003")) {
                holder.event_tacking_status.setText("已办结");
            } else if (arrayData.get(position).getAppStatus().equals("004")) {
                holder.event_tacking_status.setText("无效事件");
            }

            holder.event_tacking_title.setText(arrayData.get(position)
                    .getTitile());
            // These values are kept in the holder because the click handler receives only the
            // clicked view, and it reads them from that view's tag at click time.
            holder.url = arrayData.get(position).getChatUrl();
            holder.eventId = arrayData.get(position).getEventId();
            holder.type1Name = arrayData.get(position).getType1Name();
            holder.appAttachementAddress = arrayData.get(position).getSpare1();
            // A new listener is set on every bind and replaces the one a recycled row had before.
            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Intent intent = new Intent();
                    intent.setClass(mContext, ChatInfo.class);
                    intent.putExtra("title", "事件追踪详情");
                    String url = "http://portal.example:8080/app/" + holder.url;
                    SharePreferenceUtil mSpUtil = AppContext.getInstance()
                            .getSpUtil();
                    if (url.indexOf('?') >= 0) {
                        url += "&uuid=" + mSpUtil.getmUuid();

                    } else {
                        url += "?uuid=" + mSpUtil.getmUuid();
                    }
                    intent.putExtra("eventId", holder.eventId);
                    intent.putExtra("url", holder.url);
                    // Title, content and time are sent as the text shown on screen, so they match
                    // the row the user tapped.
                    intent.putExtra("eventTitle", holder.event_tacking_title
                            .getText().toString());
                    intent.putExtra("eventContent",
                            holder.event_tacking_content.getText().toString());
                    intent.putExtra("eventTime", holder.event_tacking_time
                            .getText().toString());
                    intent.putExtra("type1Name", holder.type1Name);
                    intent.putExtra("appAttachementAddress",
                            holder.appAttachementAddress);
                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    /**
     * Caches one row's views and the record fields the click handler needs. One instance lives in
     * each inflated row's tag.
     */
    static class ViewHolder {
        private TextView event_tacking_time;
        private TextView event_tacking_status;
        private TextView event_tacking_content;
        private TextView event_tacking_title;
        private TextView event_tacking_unreadmsg;
        private String url;
        private String eventId;
        private String type1Name;
        private String appAttachementAddress;
    }
}
