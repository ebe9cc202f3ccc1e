/*
 * Builds a sliding-layer panel for resetting a password with a phone number and a verification
 * code. The panel has two buttons, each guarded by empty-field checks. One starts
 * GetVerifyCodeTask, which posts the phone number. The other starts ModifyPasswordTask, which
 * posts the phone, the code and the new password. Both tasks share the loading dialog and
 * errorMessage. In doInBackground each task turns the response into "0", "2" or "3", and each
 * onPostExecute dismisses the dialog and reacts to that code. After a successful change the stored
 * password in SharePreferenceUtil is reset and the layer is closed.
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

/**
 * 忘记密码
 *  
 */
public class ForgetPwd{
	private Context mContext;
	private View mView;
	private TextView title;
	private ImageView title_left;
	private Button forget_config;
	private Button get_code;
	
	private EditText forget_phone;
	private EditText forget_code;
	/**
	 * Holds the new password, which is the value that is sent to the server.
	 */
	private EditText forget_pwd3;
	/**
	 * Confirmation field. It is only compared against forget_pwd3 and is never sent.
	 */
	private EditText forget_pwd4;
	
	/**
	 * Set from the response content when the verification-code request succeeds.
	 */
	private String getCode = "";
	
	private SlidingLayer mSlidingLayer;
	
	private LoadingDialog mDialog;
	
	/**
	 * Shared by both tasks. It holds the errormsg of whichever task last got an "error" status.
	 */
	private String errorMessage;
	
	private SharePreferenceUtil mSpUtil;
	private FinalDb fdb;

	protected ForgetPwd(Context context , SlidingLayer slidingLayer) {
		this.mSlidingLayer = slidingLayer;
		this.mContext = context;
		mSpUtil = AppContext.getInstance().getSpUtil();
		fdb = AppContext.getInstance().getfDb();
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		mView = LayoutInflater.from(context).inflate(R.layout.forget_password, null);
		findviewbyid();
		setlistener();
	}

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		
		forget_config = (Button) mView.findViewById(R.id.forget_config);
		get_code = (Button) mView.findViewById(R.id.get_code);
		
		forget_phone = (EditText) mView.findViewById(R.id.forget_phone);
		forget_code = (EditText) mView.findViewById(R.id.forget_code);
		forget_pwd3 = (EditText) mView.findViewById(R.id.forget_pwd3);
		forget_pwd4 = (EditText) mView.findViewById(R.id.forget_pwd4);
		
		title.setText("忘记密码");
	}

	public void setlistener() {
		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mSlidingLayer.isOpened())
					mSlidingLayer.closeLayer(true);
			}
		});
		
		get_code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty field is rejected. Any other text, including spaces, is sent as
				// the username.
				if("".equals(forget_phone.getText().toString())){
					ToastUtil.showToastView(mContext, "手机不能为空", 2000);
				}else{
					if (!mDialog.isShowing()) {
						mDialog.show();
					}
					GetVerifyCodeTask mGetVerifyCodeTask = new GetVerifyCodeTask();
					mGetVerifyCodeTask.execute();
				}
			}
		});

		forget_config.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure, so only one toast
				// appears. The two passwords are compared only after all four fields are
				// non-empty.
				if("".equals(forget_phone.getText().toString())){
					ToastUtil.showToastView(mContext, "手机不能为空", 2000);
				}else if("".equals(forget_code.getText().toString())){
					ToastUtil.showToastView(mContext, "验证码不能为空", 2000);
				}else if("".equals(forget_pwd3.getText().toString())){
					ToastUtil.showToastView(mContext, "新密码不能为空", 2000);
				}else if("".equals(forget_pwd4.getText().toString())){
					ToastUtil.showToastView(mContext, "确认密码不能为空", 2000);
				}else if(!forget_pwd3.getText().toString().equals(forget_pwd4.getText().toString())){
					ToastUtil.showToastView(mContext, "两次密码必须相同", 2000);
				}else {
					if (!mDialog.isShowing()) {
						mDialog.show();
					}
					ModifyPasswordTask mModifyPasswordTask = new ModifyPasswordTask();
					mModifyPasswordTask.execute();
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
			param.put("username", forget_phone.getText().toString());// 用户名

			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getVerifyCode";
			String result = new PostRequest(null, false).newDoReq(mUrl,
					param);
			// There is no separate check for an empty response. It goes to the JSON parser, and if
			// parsing throws, the catch returns "2".
			if (result.equals("2")) {
				return "2";
			}
			try {
				JSONObject objectAll = new JSONObject(result);
				if (objectAll.getString("status").equals("success")) {
					// The server's content value is kept in getCode. The button text then changes
					// on the UI thread in onPostExecute.
					getCode = objectAll.getString("content");
					return "0";
				} else if (objectAll.getString("status").equals("error")) {
					errorMessage = objectAll.getString("errormsg");
					return "3";
				}

			} catch (Exception e) {
				return "2";
			}
			return "2";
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
				// On success the button label changes to a sent notice instead of showing a toast.
				// The button stays clickable, so a later tap sends another request.
				get_code.setText("已发送");
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			super.onPostExecute(result);
		}
	}
	
	private class ModifyPasswordTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> param = new HashMap<String, String>();
			// The verification code and new password are read from the fields when the task runs,
			// not when the button was clicked.
			param.put("username", forget_phone.getText().toString());// 用户名
			param.put("verifyCode", forget_code.getText().toString());// 验证码
			param.put("newPassword", forget_pwd3.getText().toString());// 新密码
			param.put("type", "2");
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/modifyPassword";
			String result = new PostRequest(null, false).newDoReq(mUrl,
					param);
			// Any parse failure, or a status other than "success" or "error", also ends as "2"
			// after the catch.
			if (result.equals("2")) {
				return "2";
			}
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
			return "2";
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
			// Only "0" resets the saved password and closes the layer. On "3" or any other code
			// the panel stays open so the user can retry.
			if ("0".equals(result)) {
				//修改密码成功
				mSpUtil.setPwd("");
				ToastUtil.showToastView(mContext, "修改成功", 0);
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
}
