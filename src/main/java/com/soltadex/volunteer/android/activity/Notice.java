/*
 * Builds the notice list panel that sits inside a SlidingLayer and hands it out through getView.
 * The list first shows the PromptItem rows already stored in FinalDb. A background task then
 * fetches the notice list from the server, stores the fetched items and reloads the list from the
 * database. The task reports its outcome as a string code: "0" for success, "3" for a server error
 * with errorMessage, and any other value is shown as a connection failure. The title's left icon
 * closes the layer if it is open.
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
import com.soltadex.volunteer.android.adapter.PromptAdapter;
import com.soltadex.volunteer.android.bean.PromptItem;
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

@SuppressLint("NewApi")
public class Notice {

	private ImageView title_left;
	private TextView title;
	private Context mContext;
	private View mView;
	private SlidingLayer mSlidingLayer;
	private XListView mlistView;
	private ArrayList<PromptItem> datalist;
	private PromptAdapter mPromptAdapter;
	private SharePreferenceUtil mSpUtil;
	private LoadingDialog mDialog;
	private String errorMessage;
	private FinalDb mFinalDb;

	/**
	 * findviewbyid must run before setlistener and before the cached rows are added, because it
	 * creates title_left, datalist and mPromptAdapter, which those steps use. The stored rows are
	 * shown at once, so the panel has content while the request is pending.
	 */
	protected Notice(Context context, SlidingLayer slidingLayer) {
		mSlidingLayer = slidingLayer;
		mContext = context;
		mSpUtil = AppContext.getInstance().getSpUtil();
		mFinalDb = AppContext.getInstance().getfDb();
		mView = LayoutInflater.from(context).inflate(R.layout.notice, null);
		findviewbyid();
		setlistener();
		datalist.addAll(mFinalDb.findAll(PromptItem.class));
		mPromptAdapter.notifyDataSetChanged();
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		GetNoticeListTask mGetNoticeListTask = new GetNoticeListTask();
		// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
		// in the default serial queue.
		mGetNoticeListTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText("通知");
		mlistView = (XListView) mView.findViewById(R.id.notice_listView);
		// Both pull gestures are off, so the list is filled only by the constructor and by the
		// task's onPostExecute.
		mlistView.setPullLoadEnable(false);
		mlistView.setPullRefreshEnable(false);
		datalist = new ArrayList<PromptItem>();
		mPromptAdapter = new PromptAdapter(datalist, mContext);
		mlistView.setAdapter(mPromptAdapter);
	}

	public void setlistener() {
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}
			}
		});
	}

	public View getView() {
		return mView;
	}

	private class GetNoticeListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://api.example:8080/volunteer/mobile/getNoticeList";
			Map<String, String> param = new HashMap<String, String>();

			String result = new PostRequest(null, false).newDoReq(mUrl, param);

			// The default code "2" also covers a status that is neither success nor error, and any
			// exception thrown while parsing or saving.
			String resultCode = "2";
			if ("".equals(result)) {
				resultCode = "1";
			} else if ("2".equals(result)) {
				resultCode = "2";
			} else {
				try {
					IJSONObject objectAll = new IJSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						IJSONArray mJSONArray = objectAll.getIJSONArray("content");
						mFinalDb.deleteByWhere(PromptItem.class, "");
						for (int i = 0; i < mJSONArray.length(); i++) {
							IJSONObject mJSONObject = mJSONArray.getIJSONObject(i);
							PromptItem mPromptItem = new PromptItem(); 
							mPromptItem.setNotice_message(mJSONObject.getString("content"));
							mPromptItem.setNotice_time(mJSONObject.getString("createdAt"));
							mPromptItem.setNotice_id(mJSONObject.getString("id"));
							// The sequence number is the 1-based position in the server array; for
							// example, the third element gets "3".
							mPromptItem.setNotice_no(String.valueOf(i+1));
							mFinalDb.save(mPromptItem);
						}
						resultCode = "0";
					} else if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						resultCode = "3";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// errorMessage is written on the background thread in doInBackground and is read here
			// only after that method returns, for code "3". On success the list is rebuilt from
			// FinalDb rather than from the parsed objects, so it shows what was saved.
			if ("0".equals(result)) {
				datalist.clear();
				datalist.addAll(mFinalDb.findAll(PromptItem.class));
				mPromptAdapter.notifyDataSetChanged();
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
