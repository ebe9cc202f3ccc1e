/*
 * Provides a change-password panel shown in a sliding layer. Confirm checks the four fields in
 * order, shows a loading dialog and runs ModifyPasswordTask. The task posts phone, old password,
 * new password and a fixed type to the server and reduces the reply to a code string.
 * onPostExecute then dismisses the dialog and either clears the stored password and closes the
 * layer or shows an error. The server's error text passes from the background thread to the UI
 * thread through the errorMessage field.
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
 * 修改密码
 */
public class UpdatePwd {
	
	protected UpdatePwd(Context context,SlidingLayer mSlidingLayer){
		this.mSlidingLayer = mSlidingLayer;
		this.mContext = context;
		this.mSpUtil = AppContext.getInstance().getSpUtil();
		this.fdb = AppContext.getInstance().getfDb();
		// A single loading dialog is made per panel and reused for every submit.
		this.mDialog = new LoadingDialog(mContext, R.style.dialog);
		this.mView = LayoutInflater.from(context).inflate(R.layout.update_password, null);
		findviewbyid();
		setlistener();
	}
	
	private SlidingLayer mSlidingLayer;
	private Context mContext;
	private View mView ;
	private ImageView title_left;
	private TextView title;
	private Button update_config;
	private SharePreferenceUtil mSpUtil;
	private FinalDb fdb ;
	private LoadingDialog mDialog;
	private String errorMessage;
	private EditText update_phone;
	private EditText update_pwd2;
	private EditText update_pwd3;
	private EditText update_pwd4;
	
	public void findviewbyid(){
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		update_config = (Button) mView.findViewById(R.id.update_config);
		update_phone = (EditText) mView.findViewById(R.id.update_phone);
		update_pwd2 = (EditText) mView.findViewById(R.id.update_pwd2);
		update_pwd3 = (EditText) mView.findViewById(R.id.update_pwd3);
		update_pwd4 = (EditText) mView.findViewById(R.id.update_pwd4);
		title.setText("修改密码");
	}
	
	public void setlistener(){
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSlidingLayer.isOpened()){
					mSlidingLayer.closeLayer(true);
				}
			}
		});
		
		update_config.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and the first failing one shows its message and stops;
				// for example, with all fields filled but new password abc and confirmation abd,
				// only the mismatch message appears and no request is sent.
				if("".equals(update_phone.getText().toString())){
					ToastUtil.showToastView(mContext, "手机不能为空", 2000);
				}else if("".equals(update_pwd2.getText().toString())){
					ToastUtil.showToastView(mContext, "原始密码不能为空", 2000);
				}else if("".equals(update_pwd3.getText().toString())){
					ToastUtil.showToastView(mContext, "新密码不能为空", 2000);
				}else if("".equals(update_pwd4.getText().toString())){
					ToastUtil.showToastView(mContext, "确认密码不能为空", 2000);
				}else if(!(update_pwd3.getText().toString()).equals(update_pwd4.getText().toString())){
					ToastUtil.showToastView(mContext, "两次密码必须相同", 2000);
				}else{
					// The isShowing check keeps a repeated tap from showing the dialog a second
					// time.
					if(!mDialog.isShowing()){
						mDialog.show();
					}
					new ModifyPasswordTask().execute();//请求
				}
			}
			
		});
		
	}
	
	/** 
	 *	修改密码接口
	 */ 
	private class ModifyPasswordTask extends AsyncTask<Void, Void, String> {

		/**
		 * Runs on a worker thread and returns "0" for success, "3" for an error the server
		 * reported, and "2" for everything else.
		 */
		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> param = new HashMap<String, String>();
			
			param.put("username", update_phone.getText().toString());
			param.put("oldPassword", update_pwd2.getText().toString());
			param.put("newPassword", update_pwd3.getText().toString());
			param.put("type", "1");

			String mUrl = "http://volunteer.example:8080/volunteer/mobile/modifyPassword";
			String result = new PostRequest(null, false)
					.newDoReq(mUrl, param);
			// "2" is the default, and it is also the value PostRequest returns when the request
			// fails, so an unknown status leaves the result at "2".
			String returnValue = "2";
			boolean requestFailed = result.equals("2");
			try {
				if (!requestFailed) {
					JSONObject objectAll = new JSONObject(result);
					String status = objectAll.getString("status");
					if (status.equals("success")) {
						returnValue= "0";
					} else if (status.equals("error")) {
						// The message is kept in a field because the result string carries only
						// the code; onPostExecute reads it when the code is "3".
						errorMessage = objectAll.getString("errormsg");
						returnValue = "3";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnValue;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the UI thread, dismisses the loading dialog whatever the outcome, and then picks
		 * the message from the code.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(mDialog.isShowing()&&mDialog!=null){
				mDialog.dismiss();
				}
			if("0".equals(result)){
				// After a successful change the stored password is set to empty, and the panel
				// closes if it is open.
				mSpUtil.setPwd("");
				ToastUtil.showToastView(mContext, "修改成功", 0);
				if(mSlidingLayer.isOpened()){
					mSlidingLayer.closeLayer(true);
				}
			}else if("3".equals(result)){
				// Shows the errormsg text the server sent with an error status.
				ToastUtil.showToastView(mContext, errorMessage, 0);
			}else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			super.onPostExecute(result);
		}
	}
	
	public View getView(){
		return mView;
	}
}
