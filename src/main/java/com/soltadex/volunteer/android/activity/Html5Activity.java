/*
 * Shows a web page in an HTML5 web view and, when the user leaves after reading it, asks the
 * server to award points for it. Two flags control the award. A scroll listener sets isBottom once
 * the page is scrolled to its end. A background thread sets isTimeUp 30 seconds after onCreate.
 * When both are true, the title's back button or the Back key starts GetIntergralTask before
 * finish(), and that task posts the "value" extra to the server and shows a toast for its result.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.CameraUtil;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.webview.HTML5WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Html5Activity extends ABaseActivity{
	private String mTitle = "";
	private HTML5WebView mWebView;
	private File tempFile;
	private CameraUtil mCameraUtil;// 照相
	private String eventId = "";

	/*
	 * 学习积分获取
	 */
	private boolean isBottom=false;
	/**
	 * Set to true by the timer thread started in initData. Together with isBottom, it gates the
	 * points request when the page is left.
	 */
	private boolean isTimeUp = false ;
	/**
	 * Copied from the "value" extra and sent unchanged as the request's "value" parameter.
	 * Bundle.getString returns null when the caller did not supply that extra.
	 */
	private String value = "";

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		// getExtras() must be non-null here, so every caller has to start this activity with
		// extras.
		String url = getIntent().getExtras().getString("url");
		value = getIntent().getExtras().getString("value");
		mWebView = new HTML5WebView(this);
		mWebView.loadUrl(url);
		setContentView(mWebView.getLayout());
		initTitle();
		initView();
		initData();
	}

	private void initTitle() {
		super.initCommonTitle();
		mTitle = getIntent().getExtras().getString("title");
		title.setText(mTitle);
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both conditions must hold, but finish() runs either way. Leaving early therefore
				// only skips the request.
				if(isBottom&&isTimeUp){
					GetIntergralTask mGetIntergralTask = new GetIntergralTask();
					mGetIntergralTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				finish();
			}

		});
	}

	private void initView() {

	}

	private void initData() {
		webViewScroolChangeListener();
		new Thread(){
			@Override
			public void run() {
				try {
					// 30 000 ms counted from onCreate, not from when the page finishes loading. An
					// interruption skips setting the flag, so no points can be earned afterwards.
					Thread.sleep(1000*30);
					isTimeUp = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}}.start();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
		} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Every value reaches the default branch, so this behaves exactly like the superclass
		// method.
		switch (requestedOrientation) {
		default:
			super.setRequestedOrientation(requestedOrientation);
		}
	}

	public int getRequestedOrientation() {
		// 获取旋转值
		return super.getRequestedOrientation();
	}


	/**
	 * 发出 Toast消息
	 * 
	 * @param msg
	 */
	public void mMakeTextToast(String msg, boolean isLong) {
		if (isLong) {
			// isLong selects 1 as ToastUtil's third argument; otherwise 0 is passed.
			ToastUtil.showToastView(this,msg,1);
		} else {
			ToastUtil.showToastView(this,msg,0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Applies the same gate and finish() as the title button. The event is still passed on to
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isBottom&&isTimeUp){
				GetIntergralTask mGetIntergralTask = new GetIntergralTask();
				mGetIntergralTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			finish();
		}


		return super.onKeyDown(keyCode, event);
	}

	private void webViewScroolChangeListener() {
		mWebView.setOnCustomScroolChangeListener(new HTML5WebView.ScrollInterface() {

			@Override
			public void onSChanged(int l, int t, int oldl, int oldt) {
				// Compares the scaled content height with the bottom edge of the visible area. For
				// example, with contentHeight 1000 and scale 1.5 the content is 1500; with height
				// 800 and scrollY 700 the bottom edge is also 1500, so this counts as the bottom.
				float webViewContentHeight = mWebView.getContentHeight()
						* mWebView.getScale();
				float webViewCurrentHeight = (mWebView.getHeight() + mWebView
						.getScrollY());
				// Within one pixel counts as the bottom, since the scaled height may be fractional.
				// Once set, isBottom stays true.
				if (Math.abs(webViewContentHeight - webViewCurrentHeight) < 1) {
					isBottom = true;
					System.out.println("滑倒了底部");
				} 
			}
		});

	}

	private class GetIntergralTask extends AsyncTask<Void, Void, String> {
		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Void... params) {
			// Result codes: "0" means the server reported success, "3" means it reported error,
			// and "2" covers a failed request, an unparsable body or any other status.
			String resultCode = "2";
			Map<String, String> param = new HashMap<String, String>();
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getIntergral";
			param.put("type", "005");
			param.put("value", value);
			String result = new PostRequest(null,false).newDoReq(mUrl, param);
			// newDoReq returning "2" skips parsing entirely. A body without a "status" key throws
			// and also ends as "2".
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
			// "3" shows nothing, while "2" shows the connection-failure toast.
			if (result.equals("0")) {
				ToastUtil.showToastView(Html5Activity.this,"学习完成",0);
			} else if (!"3".equals(result)) {
				ToastUtil.showToastView(Html5Activity.this,"与服务器连接失败",0);
			}
			super.onPostExecute(result);
		}
		
		
	}
}
