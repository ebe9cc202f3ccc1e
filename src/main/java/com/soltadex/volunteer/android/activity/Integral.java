/*
 * Builds the volunteer-points panel shown inside a parent SlidingLayer. The constructor inflates
 * the layout, wires its controls, shows a loading dialog and starts GetPointsTask to fill in the
 * current point count. The rules and details entries start separate activities. The get-points
 * button runs GetIntergralTask, which on success starts GetPointsTask again to refresh the total.
 * Both tasks share the mDialog and point fields, and each dismisses whichever dialog mDialog holds
 * at the time it finishes.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class Integral implements SlidingLayer.OnInteractListener {

	private ImageView title_left;
	private SlidingLayer mSlidingLayer;
	private Context mContext;
	private LoadingDialog mDialog;
	private View mView;
	private FinalDb fdb;
	private SharePreferenceUtil mSpUtil;
	private SlidingLayer mSlidingLayer7;
	private LinearLayout integral_jfgz;
	private LinearLayout integral_jfmx;
	private TextView integral_point;
	/**
	 * Shown until the first successful GetPointsTask replaces it with the server's "points" value.
	 */
	private String point = "0";
	/**
	 * Filled from the server's "errormsg" field when its status is "error", then shown as a toast.
	 */
	private String errorMessage;
	private Button bt_getIntergral;
	private TextView title;

	protected Integral(Context context, SlidingLayer slidingLayer) {
		mSlidingLayer = slidingLayer;
		mContext = context;
		// This first dialog is shown before the initial fetch and is dismissed in
		// GetPointsTask.onPostExecute.
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		mSpUtil = AppContext.getInstance().getSpUtil();
		fdb = AppContext.getInstance().getfDb();
		mView = LayoutInflater.from(context).inflate(R.layout.integral, null);

		findviewbyid();
		setlistener();
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		// 获取积分
		GetPointsTask mGetPointsTask = new GetPointsTask();
		mGetPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		integral_point = (TextView) mView.findViewById(R.id.integral_point);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText("志愿者积分");
		bt_getIntergral = (Button) mView.findViewById(R.id.bt_getIntergral);
		integral_jfgz = (LinearLayout) mView.findViewById(R.id.integral_jfgz);
		integral_jfmx = (LinearLayout) mView.findViewById(R.id.integral_jfmx);
		mSlidingLayer7 = (SlidingLayer) mView
				.findViewById(R.id.right_sliding_layer7);
		mSlidingLayer7.setOnInteractListener(this);

	}

	public void setlistener() {
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button only closes the parent layer; if that layer is already closed, the
				// click does nothing.
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
					return;
				}
			}

		});
		integral_jfgz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Html5Activity receives no "value" extra here, so any points request it sends
				// carries a null value.
				intent.putExtra("url", "file:///android_asset/zyzjfgz.htm");
				intent.putExtra("title", "积分规则");
				intent.setClass(mContext, Html5Activity.class);
				mContext.startActivity(intent);
			}
		});
		integral_jfmx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, IntergralDetailedActivity.class);
				mContext.startActivity(intent);
			}
		});
		bt_getIntergral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new dialog and replaces the field. Later onPostExecute calls
				// dismiss the dialog the field refers to at that moment.
				mDialog = new LoadingDialog(mContext, R.style.dialog);
				mDialog.show();
				// 签到
				GetIntergralTask mGetIntergralTask = new GetIntergralTask();
				// execute() runs on AsyncTask's default serial executor, unlike the thread-pool
				// executor used for GetPointsTask.
				mGetIntergralTask.execute();
			}
		});
	}

	public View getView() {
		return mView;
	}

	@Override
	public void onOpen() {

	}

	@Override
	public void onClose() {

	}

	@Override
	public void onOpened() {

	}

	@Override
	public void onClosed() {

	}

	private class GetIntergralTask extends AsyncTask<Void, Void, String> {
		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Void... params) {
			// Same result codes as GetPointsTask: "0" success, "3" server error, "2" for anything
			// else.
			String resultCode = "2";
			Map<String, String> param = new HashMap<String, String>();
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getIntergral";
			// "type" is the only parameter sent with this request.
			param.put("type", "002");
			String result = new PostRequest(null,false).newDoReq(mUrl, param);
			if (!result.equals("2")) {
				JSONObject objectAll;
				try {
					objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						resultCode = "0";

					} else if (objectAll.getString("status").equals("error")) {
						resultCode = "3";
					}
				} catch (Exception e) {
					resultCode = "2";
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
			if (mDialog.isShowing() && mDialog != null) {
				mDialog.dismiss();
			}
			// On success a fresh GetPointsTask reloads the total, so the displayed count updates
			// only after that second request returns.
			if (result.equals("0")) {
				GetPointsTask mGetPointsTask = new GetPointsTask();
				mGetPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				ToastUtil.showToastView(mContext,"签到成功",0);
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext,"请勿重复签到",0);
			} else {
				// The failure toasts here pass 2000 as ToastUtil's third argument, where the other
				// toasts pass 0.
				ToastUtil.showToastView(mContext,"与服务器链接失败",2000);
			}
			super.onPostExecute(result);
		}
	}

	private class GetPointsTask extends AsyncTask<Void, Void, String> {
		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Void... params) {
			String resultCode = "2";
			Map<String, String> param = new HashMap<String, String>();
			// Posts an empty parameter map.
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getPoints";
			String result = new PostRequest(null,false).newDoReq(mUrl, param);
			if (!result.equals("2")) {
				JSONObject objectAll;
				try {
					objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						resultCode = "0";
						JSONObject mJSONObject = objectAll
								.getJSONObject("content");
						// Written on the worker thread and read in onPostExecute; AsyncTask makes
						// fields set in doInBackground visible there.
						point = mJSONObject.getString("points");
					} else if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						// A "status" other than success or error leaves the code at "2", so the
						// connection-failure toast is shown.
						resultCode = "3";
					}
				} catch (Exception e) {
					resultCode = "2";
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
			if (mDialog.isShowing() && mDialog != null) {
				mDialog.dismiss();
			}
			if (result.equals("0")) {
				integral_point.setText(point);
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext,errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext,"与服务器链接失败", 2000);
			}
			super.onPostExecute(result);
		}

	}
}
