/*
 * Builds the volunteer registration panel shown in a SlidingLayer, with phone, code and password
 * fields. The get-code button runs GetVerifyCodeTask, which posts the phone number. On success the
 * task keeps the returned code in getCode and starts a worker thread that counts time_second down
 * once per second; that thread posts messages to handler, which rewrites the button label. The
 * register button checks that all three fields are filled and runs RegisterVolunteerTask. On
 * success that task saves the phone number and password through SharePreferenceUtil and closes the
 * layer. Both tasks return string codes: "0" for success, "3" for a server error with
 * errorMessage, and other values for a connection failure.
 */
package com.soltadex.volunteer.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Registration implements SlidingLayer.OnInteractListener {
	private ImageView title_left;
	private TextView title;
	private TextView regist_chengnuoshu;
	private TextView regist_guanli;
	private Button regist_get_code;
	private View regist_get_code_v;
	private Button regist_registration;
	private Context mContext;
	private View mView;
	private SlidingLayer mSlidingLayer;
	private EditText regist_user; // 手机号
	private EditText regist_code; // 验证码
	private EditText regist_pwd; // 个人密码
	private Users users;
	private SharePreferenceUtil mSpUtil;
	private FinalDb mFinalDb;
	private LoadingDialog mDialog;
	private String errorMessage;

	private String getCode = ""; // 获取到的验证码
	/**
	 * Seconds left in the resend countdown. Each accepted get-code click resets it to 60, and the
	 * worker thread decrements it; the thread's messages carry each change to the thread that owns
	 * handler.
	 */
	private int time_second = 60;
	/**
	 * Panel mode: when it is 1, findviewbyid hides the get-code controls and the code field asks
	 * for an invitation code instead.
	 */
	private int mtype = 0;

	/**
	 * A no-argument Handler is bound to the looper of the thread that builds this object, so label
	 * changes from the countdown thread run there. what 1 shows the remaining seconds. what -1
	 * shows the resend label, which has no "秒", so the get-code click handler will start a new
	 * request again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					regist_get_code.setText(time_second + "秒后，可重新发送");
					break;
				case -1:
					regist_get_code.setText("重新发送");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * mtype is assigned before findviewbyid because that method reads it to pick the layout mode.
	 */
	protected Registration(Context context, SlidingLayer slidingLayer, int type) {
		mContext = context;
		mSlidingLayer = slidingLayer;
		mSlidingLayer.setSlidingEnabled(true);
		mView = LayoutInflater.from(context).inflate(
				R.layout.user_registration, null);
		mtype = type;
		mSpUtil = AppContext.getInstance().getSpUtil();
		mFinalDb = AppContext.getInstance().getfDb();
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		findviewbyid();
		setlistener();
	}

	public void findviewbyid() {
		regist_registration = (Button) mView
				.findViewById(R.id.regist_registration);
		regist_chengnuoshu = (TextView) mView
				.findViewById(R.id.regist_chengnuoshu);
		regist_guanli = (TextView) mView.findViewById(R.id.regist_guanli);
		regist_user = (EditText) mView.findViewById(R.id.regist_user);
		regist_code = (EditText) mView.findViewById(R.id.regist_code);
		regist_pwd = (EditText) mView.findViewById(R.id.regist_pwd);

		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText("志愿者信息");
		regist_get_code = (Button) mView.findViewById(R.id.regist_get_code);
		regist_get_code_v = mView.findViewById(R.id.regist_get_code_v);

		// In invitation mode no SMS code is requested. RegisterVolunteerTask still sends whatever
		// is typed into regist_code as verifyCode.
		if (mtype == 1) {
			regist_get_code.setVisibility(View.GONE);
			regist_code.setHint("输入邀请码");
			regist_get_code_v.setVisibility(View.GONE);
		}
	}

	public void setlistener() {
		regist_get_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("".equals(regist_user.getText().toString())) {
					ToastUtil.showToastView(mContext, "手机不能为空", 2000);
				} else {
					// The label contains "秒" only while the countdown runs, so clicks during the
					// countdown do nothing. The dialog shown here is dismissed in the task's
					// onPostExecute.
					if (regist_get_code.getText().toString().indexOf("秒") < 0) {
						if (!mDialog.isShowing()) {
							mDialog.show();
						}
						time_second = 60;

						GetVerifyCodeTask mGetVerifyCodeTask = new GetVerifyCodeTask();
						mGetVerifyCodeTask.execute(new Void[] {});
					}
				}
			}
		});

		regist_guanli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Both links open a bundled HTML page in Html5Activity, passing its asset path as
				// the "url" extra.
				intent.putExtra("url", "file:///android_asset/zyzglbf.htm");
				intent.setClass(mContext, Html5Activity.class);
				mContext.startActivity(intent);
			}
		});

		regist_chengnuoshu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("url", "file:///android_asset/zyzcns.htm");
				intent.setClass(mContext, Html5Activity.class);
				mContext.startActivity(intent);
			}
		});

		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}
			}
		});

		regist_registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = regist_user.getText().toString();
				String code = regist_code.getText().toString();
				String password = regist_pwd.getText().toString();

				// Fields are checked in the order phone, code, password, and only the first empty
				// one is reported. Text made only of spaces counts as filled.
				if ("".equals(phone)) {
					ToastUtil.showToastView(mContext, "手机不能为空", 2000);
				} else if ("".equals(code)) {
					ToastUtil.showToastView(mContext, "验证码不能为空", 2000);
				} else if ("".equals(password)) {
					ToastUtil.showToastView(mContext, "密码不能为空", 2000);
				} else {
					if (!mDialog.isShowing()) {
						mDialog.show();
					}

					RegisterVolunteerTask mRegisterVolunteerTask = new RegisterVolunteerTask();
					mRegisterVolunteerTask.execute(new Void[] {});

				}

			}
		});

	}

	public View getView() {
		return mView;
	}

	private class GetVerifyCodeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", regist_user.getText().toString());

			String mUrl = "http://api.example:8080/volunteer/mobile/getVerifyCode";
			String result = new PostRequest(null, false).newDoReq(mUrl, param);

			String resultCode = "2";
			// A response of exactly "2" keeps the default code, which onPostExecute treats as a
			// connection failure.
			if (result.equals("2")) {

			} else {
				JSONObject objectAll;
				try {
					objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						resultCode = "0";
						getCode = objectAll.getString("content");
					} else if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						resultCode = "3";
					}
				} catch (Exception e) {
					// Unparseable JSON or a missing field is reported as a connection failure, not
					// as a server error.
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

			if ("0".equals(result)) {
				// Countdown trace starting from time_second 60: each second the value drops by one
				// and the thread sends what 1 (59, 58, ... 1). When it reaches 0 the thread sends
				// what -1 and the loop ends, so the label returns to the resend text after 60
				// seconds.
				new Thread() {
					public void run() {
						try {
							while (true) {
								Thread.sleep(1000);
								time_second--;
								Message msg = new Message();
								if (time_second == 0) {
									msg.what = -1;
								} else {
									msg.what = 1;
								}
								msg.arg1 = 0;
								handler.sendMessage(msg);
								if (time_second == 0) {
									break;
								}
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();

				// Shows the starting value at once, since the thread's first message arrives only
				// after one second.
				regist_get_code.setText(time_second + "秒后，可重新发送");
				ToastUtil.showToastView(mContext, "短信已发送", 0);

			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}

			super.onPostExecute(result);
		}
	}

	/***************************************************************************** 注册志愿者 *******************************************************************/

	private class RegisterVolunteerTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", regist_user.getText().toString());
			param.put("verifyCode", regist_code.getText().toString());
			param.put("password", regist_pwd.getText().toString());

			String mUrl = "http://api.example:8080/volunteer/mobile/registerVolunteer";
			String result = new PostRequest(null, false).newDoReq(mUrl, param);

			// As in GetVerifyCodeTask, the default "2" also stands for a literal "2" response, an
			// unknown status or a parse exception.
			String resultCode = "2";
			if (result.equals("2")) {

			} else {
				JSONObject objectAll;
				try {
					objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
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
			// The dialog is dismissed before branching, so it closes for every result code.
			if (mDialog.isShowing() && mDialog != null) {
				mDialog.dismiss();
			}

			if ("0".equals(result)) {
				mSpUtil.setUserName(regist_user.getText().toString());
				mSpUtil.setPwd(regist_pwd.getText().toString());
				ToastUtil.showToastView(mContext, "注册成功", 0);
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}

			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * These are the SlidingLayer interaction callbacks required by OnInteractListener; this panel
	 * takes no action on them.
	 */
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
}
