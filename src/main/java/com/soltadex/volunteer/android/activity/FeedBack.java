/*
 * Builds a sliding-layer panel where the user types feedback and sends it to the server. Tapping
 * the submit button shows the loading dialog and starts SubmitContactUsTask. That task posts the
 * text as the "content" parameter and turns the response into a status code. onPostExecute
 * dismisses the dialog, shows a toast for the outcome and closes the layer on success. The back
 * icon closes the layer only while it is open.
 */
package com.soltadex.volunteer.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class FeedBack {
	private Context mContext;
	private View mView;
	private TextView title;
	private ImageView title_left;
	
	private FinalDb fdb;
	
	private EditText feedback_us_content;
	private Button feedback_us_bt;
	
	/**
	 * Shown by the submit click and dismissed in onPostExecute.
	 */
	private LoadingDialog mDialog;
	
	/**
	 * Filled in doInBackground only when the server status is "error", and shown in the "3" toast.
	 */
	private String errorMessage;
	
	private SlidingLayer mSlidingLayer;
	/**
	 * findviewbyid must run before setlistener, because setlistener attaches listeners to the
	 * views it looks up.
	 */
	protected FeedBack(Context context,SlidingLayer slidingLayer) {
		this.mSlidingLayer = slidingLayer;
		this.mContext = context;
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		mSpUtil = AppContext.getInstance().getSpUtil();
		fdb = AppContext.getInstance().getfDb();
		mView = LayoutInflater.from(context).inflate(R.layout.feedback, null);
		findviewbyid();
		setlistener();
	}

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		
		feedback_us_content = (EditText) mView.findViewById(R.id.feedback_us_content);
		feedback_us_bt = (Button) mView.findViewById(R.id.feedback_us_bt);
	
	}

	public void setlistener() {
		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mSlidingLayer.isOpened())
					mSlidingLayer.closeLayer(true);
			}
		});

		feedback_us_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
				// A new task is created on every tap, because an AsyncTask instance can be
				// executed only once.
				SubmitContactUsTask mSubmitContactUsTask = new SubmitContactUsTask();
				mSubmitContactUsTask.execute();
			}
		});
	}

	public View getView() {
		return mView;
	}
	
	private class SubmitContactUsTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/submitContactUs";
			Map<String, String> param = new HashMap<String, String>();
			param.put("content", feedback_us_content.getText().toString());
			String result = new PostRequest(null, false).newDoReq(mUrl,
					param);

			// An empty response maps to "1" and a "2" response is passed through. Neither is "0"
			// or "3", so both end in the generic failure toast.
			if ("".equals(result)) {
				return "1";
			} else if ("2".equals(result)) {
				return "2";
			} else {
				try {
					JSONObject objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						
						return "0";
					} else if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						return "3";
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reached when JSON parsing throws, or when the status is neither "success" nor
			// "error".
			return "2";
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The dialog is dismissed before the result is examined, so it closes for every
			// outcome.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if ("0".equals(result)) {
				
				ToastUtil.showToastView(mContext, "提交成功", 0);
				// The layer closes only after a successful submit. On failure the panel stays open
				// with the typed text intact.
				if(mSlidingLayer.isOpened())
					mSlidingLayer.closeLayer(true);
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			super.onPostExecute(result);
		}
	}
	
	
	private SharePreferenceUtil mSpUtil;

	

}
