/*
 * Builds a sliding-layer panel that lists event items, shows the copy saved in the local FinalDb
 * first, and then refreshes it from the server. The constructor inflates the layout, binds an
 * adapter to the shared datalist, loads cached EventTrackingItem rows and starts GetEventListTask.
 * That task's doInBackground saves the parsed items to the database and returns a status code. Its
 * onPostExecute runs on the UI thread, reloads datalist from the database and notifies the
 * adapter, or shows a toast. The back icon closes the layer only while it is open.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.adapter.EventTrackingAdapter;
import com.soltadex.volunteer.android.bean.EventTrackingItem;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.IJSONArray;
import com.soltadex.volunteer.android.util.IJSONObject;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;
import com.soltadex.volunteer.android.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件列表
 *  
 */
@SuppressLint("NewApi")
public class EventTracking {
	/**
	 * Host context, used for inflation, the adapter, the dialog and toasts.
	 */
	private Context mContext;
	private View mView;
	private TextView title;
	private ImageView title_left;
	
	private EventTrackingAdapter mEventTrackingAdapter;
	private XListView mlistView;
	
	
	private FinalDb mFinalDb;
	
	/**
	 * Backing list owned by mEventTrackingAdapter; it is changed only on the UI thread, and each
	 * change is followed by notifyDataSetChanged.
	 */
	private ArrayList<EventTrackingItem> datalist;
	
	private SlidingLayer mSlidingLayer;
	
	private LoadingDialog mDialog;
	
	private String errorMessage;
	
	private SharePreferenceUtil mSpUtil;
	
	/**
	 * The order matters: findviewbyid must set mlistView before initData attaches the adapter, and
	 * initData must create datalist before the cached rows are added. An exception in any step is
	 * caught, so no later step runs.
	 */
	protected EventTracking(Context context , SlidingLayer slidingLayer) {
		
		this.mSlidingLayer = slidingLayer;
		this.mContext = context;
		mSpUtil = AppContext.getInstance().getSpUtil();
		mFinalDb = AppContext.getInstance().getfDb();
		mView = LayoutInflater.from(context).inflate(R.layout.event_tracking, null);
		try{
		findviewbyid();
		initData();
		setlistener();
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		datalist.addAll(mFinalDb.findAll(EventTrackingItem.class));
		mEventTrackingAdapter.notifyDataSetChanged();
		GetEventListTask mGetEventListTask = new GetEventListTask();
		// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
		// on the default serial executor.
		mGetEventListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
		}catch (Exception e) {
			
		}
	}
	
	@SuppressWarnings("unchecked")
	public void initData(){
		 datalist = new ArrayList<EventTrackingItem>();
		 mEventTrackingAdapter = new EventTrackingAdapter(datalist, mContext);
		 mlistView.setAdapter(mEventTrackingAdapter);
		
	}
	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText("事件列表");
		
		mlistView = (XListView) mView.findViewById(R.id.notice_listView);
		
		// Both pull gestures are turned off, so the list is filled only by the constructor and the
		// single background request.
		mlistView.setPullLoadEnable(false);
		mlistView.setPullRefreshEnable(false);
		
	}

	public void setlistener() {
		title_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSlidingLayer.isOpened())
					mSlidingLayer.closeLayer(true);
			}
		});
	}

	public View getView() {
		
		return mView;
	}
	
	
	private class GetEventListTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getEventList";
			Map<String, String> param = new HashMap<String, String>();

			String result = new PostRequest(null, false).newDoReq(mUrl,
					param);
			// An empty response becomes "1" and a "2" response is passed through. onPostExecute
			// treats both as a connection failure.
			if ("".equals(result)) {
				return "1";
			} else if ("2".equals(result)) {
				return "2";
			}
			// once the status is success, the result stays "0" even if parsing fails midway
			String resultCode = "2";
			try {
				IJSONObject objectAll = new IJSONObject(result);
				if (objectAll.getString("status").equals("success")) {
					resultCode = "0";
					mFinalDb.deleteByWhere(EventTrackingItem.class, "");
					IJSONArray mJSONArray = objectAll
							.getIJSONArray("content");
					for(int i = 0 ;i< mJSONArray.length();i ++){
						IJSONObject mJSONObject  =  mJSONArray.getIJSONObject(i);
						EventTrackingItem mEventTrackingItem = new EventTrackingItem();
						mEventTrackingItem.setContent(mJSONObject.getString("content"));
						mEventTrackingItem.setTitile(mJSONObject.getString("title"));
						mEventTrackingItem.setChatUrl(mJSONObject.getString("chatUrl"));
						mEventTrackingItem.setSubmitTime(mJSONObject.getString("submitTime"));
						mEventTrackingItem.setNewChatNumber(mJSONObject.getString("newChatNumber"));
						mEventTrackingItem.setAppStatus(mJSONObject.getString("appStatus"));
						mEventTrackingItem.setEventId(mJSONObject.getString("eventId"));
						mEventTrackingItem.setType1Name(mJSONObject.getString("type1Name"));
						// The server's appAttachementAddress value is kept in the spare1 column.
						mEventTrackingItem.setSpare1(mJSONObject.getString("appAttachementAddress"));
						mFinalDb.save(mEventTrackingItem);
					}
				} else if (objectAll.getString("status").equals("error")) {
					// Written on the background thread and read in onPostExecute. AsyncTask makes
					// this write visible to the UI thread.
					errorMessage = objectAll.getString("errormsg");
					resultCode = "3";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return resultCode;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			if ("0".equals(result)) {
				// Clearing first stops the rows loaded from the cache in the constructor from
				// appearing twice next to the reloaded rows.
				datalist.clear();
				datalist.addAll(mFinalDb.findAll(EventTrackingItem.class));
				mEventTrackingAdapter.notifyDataSetChanged();
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	
}
