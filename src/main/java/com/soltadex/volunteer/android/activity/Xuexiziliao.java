/*
 * Builds a list of learning-material items shown in a SlidingLayer and fills it once from the
 * server. The constructor inflates the layout, connects the list to an adapter backed by datalist,
 * shows a loading dialog and starts GetLearningMaterialTask. The task posts an empty parameter map
 * to getLearningMaterial and parses the "content" array into XuexiziliaoItem objects off the UI
 * thread. On success it copies them into datalist and refreshes the adapter; otherwise it shows a
 * toast.
 */
package com.soltadex.volunteer.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.adapter.XuexiziliaoAdapter;
import com.soltadex.volunteer.android.bean.XuexiziliaoItem;
import com.soltadex.volunteer.android.config.IWebParams;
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
 * 学习资料
 */
public class Xuexiziliao {

	private ImageView title_left;
	private TextView title;
	private Context mContext;
	private View mView;
	private SlidingLayer mSlidingLayer;
	private XListView mlistView;
	/**
	 * Shared with mXuexiziliaoAdapter. It is cleared and refilled in place rather than replaced,
	 * so the adapter keeps seeing the same list.
	 */
	private ArrayList<XuexiziliaoItem> datalist;
	private XuexiziliaoAdapter mXuexiziliaoAdapter;
	private LoadingDialog mDialog;
	/**
	 * Set by the task when the status is "error", and shown for result code "3".
	 */
	private String errorMessage;

	protected Xuexiziliao(Context context, SlidingLayer slidingLayer) {
		mSlidingLayer = slidingLayer;
		mContext = context;
		mView = LayoutInflater.from(context).inflate(R.layout.xuexiziliao, null);
		findviewbyid();
		setlistener();
		// The dialog is created before the task starts because onPostExecute dismisses it.
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		mDialog.show();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
		// behind them on the default serial executor.
		new GetLearningMaterialTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText("学习资料");
		mlistView = (XListView) mView.findViewById(R.id.notice_listView);
		// Both pull gestures are turned off, so the list only ever shows the single load started
		// in the constructor.
		mlistView.setPullLoadEnable(false);
		mlistView.setPullRefreshEnable(false);
		datalist = new ArrayList<XuexiziliaoItem>();
		mXuexiziliaoAdapter = new XuexiziliaoAdapter(datalist, mContext);
		mlistView.setAdapter(mXuexiziliaoAdapter);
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

	private class GetLearningMaterialTask extends AsyncTask<Void, Void, String> {
		/**
		 * Filled in doInBackground and copied into datalist only in onPostExecute, so the
		 * adapter's list is changed only on the UI thread.
		 */
		private ArrayList<XuexiziliaoItem> items = new ArrayList<XuexiziliaoItem>();

		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://volunteer.example:8080/volunteer/" + IWebParams.getLearningMaterial;
			Map<String, String> param = new HashMap<String, String>();
			String result = new PostRequest(null, false).newDoReq(mUrl, param);

			// The codes match ApplicationForm: "0" parsed, "1" empty response, "3" server error,
			// and "2" for a "2" response, an unknown status or a parse exception.
			String resultCode = "2";
			if ("".equals(result)) {
				resultCode = "1";
			} else if (!"2".equals(result)) {
				try {
					IJSONObject objectAll = new IJSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						IJSONArray mJSONArray = objectAll.getIJSONArray("content");
						// An exception while reading any element leaves the code at "2", so
						// onPostExecute discards the partly filled items.
						for (int i = 0; i < mJSONArray.length(); i++) {
							IJSONObject mJSONObject = mJSONArray.getIJSONObject(i);
							XuexiziliaoItem mItem = new XuexiziliaoItem();
							mItem.setTitle(mJSONObject.getString("title"));
							mItem.setContent(mJSONObject.getString("content"));
							mItem.setValue(mJSONObject.getString("value"));
							items.add(mItem);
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
		protected void onPostExecute(String result) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if ("0".equals(result)) {
				// Clearing first makes the list match the response exactly, including when the
				// response holds no items.
				datalist.clear();
				datalist.addAll(items);
				mXuexiziliaoAdapter.notifyDataSetChanged();
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			super.onPostExecute(result);
		}
	}
}
