/*
 * Builds the volunteer application form that is shown inside a SlidingLayer, prefills it from the
 * first Users row in FinalDb, and posts it to the server. Type 0 calls submitVerify and marks the
 * user as pending review; any other type calls modifyVolunteer. Tapping the line or station fields
 * opens a StationSelect list on an inner sliding layer, and the chosen title comes back through
 * AppContext.SELECTSTATION, which is read in onClosed. A successful submit saves the updated Users
 * row, copies name and nickname into preferences, and closes the outer layer.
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
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.config.IWebParams;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.IJSONObject;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请表 type 0:提交审核 1:修改资料
 */
public class ApplicationForm implements SlidingLayer.OnInteractListener {

	/**
	 * mView is inflated first because findviewbyid looks up every widget in it. setlistener and
	 * initData both use those widgets, so the three calls must run in this order.
	 */
	protected ApplicationForm(Context context, SlidingLayer mSlidingLayer, int type) {
		this.mSlidingLayer = mSlidingLayer;
		this.mContext = context;
		this.mtype = type;
		this.mSpUtil = AppContext.getInstance().getSpUtil();
		this.mFinalDb = AppContext.getInstance().getfDb();
		this.mDialog = new LoadingDialog(mContext, R.style.dialog);
		this.mView = LayoutInflater.from(context).inflate(R.layout.application_form, null);
		findviewbyid();
		setlistener();
		initData();
	}

	private SlidingLayer mSlidingLayer;
	/**
	 * Inner layer that hosts StationSelect; this class listens to it so it can pick up the chosen
	 * station when the layer closes.
	 */
	private SlidingLayer mSlidingLayer8;
	private Context mContext;
	private View mView;
	private ImageView title_left;
	private TextView title;
	private Button form_submit;
	private EditText form_name, form_sex, form_birthday, form_email, form_nickname;
	private TextView form_line, form_line_start, form_line_end;
	private SharePreferenceUtil mSpUtil;
	private FinalDb mFinalDb;
	private LoadingDialog mDialog;
	/**
	 * Set by SubmitTask when the status is "error", and shown when the result code is "3".
	 */
	private String errorMessage;
	/**
	 * Loaded or newly created in initData and later filled by SubmitTask, so it is never null
	 * after construction.
	 */
	private Users users;
	private int mtype = 0;
	/** 0:路线 1:起始站 2:终点站 **/
	private int selectType = 0;

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText(mtype == 0 ? "志愿者申请表" : "修改申请表");
		mSlidingLayer8 = (SlidingLayer) mView.findViewById(R.id.right_sliding_layer8);
		mSlidingLayer8.setOnInteractListener(this);
		form_name = (EditText) mView.findViewById(R.id.form_name);
		form_sex = (EditText) mView.findViewById(R.id.form_sex);
		form_birthday = (EditText) mView.findViewById(R.id.form_birthday);
		form_email = (EditText) mView.findViewById(R.id.form_email);
		form_nickname = (EditText) mView.findViewById(R.id.form_nickname);
		form_line = (TextView) mView.findViewById(R.id.form_line);
		form_line_start = (TextView) mView.findViewById(R.id.form_line_start);
		form_line_end = (TextView) mView.findViewById(R.id.form_line_end);
		form_submit = (Button) mView.findViewById(R.id.form_submit);
	}

	public void initData() {
		// Uses the first stored row if there is one. With none, a blank Users is created so
		// SubmitTask always has an object to fill.
		List<Users> lm = mFinalDb.findAll(Users.class);
		if (lm.size() > 0) {
			users = lm.get(0);
			form_name.setText(users.getName());
			form_sex.setText(users.getSex());
			form_birthday.setText(users.getBirthday());
			form_email.setText(users.getEmail());
			form_nickname.setText(users.getNickName());
			form_line.setText(users.getLine());
			form_line_start.setText(users.getLineStart());
			form_line_end.setText(users.getLineEnd());
		} else {
			users = new Users();
		}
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
		form_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStationSelect(0);
			}
		});
		form_line_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStationSelect(1);
			}
		});
		form_line_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStationSelect(2);
			}
		});
		form_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Name, sex and birthday are required; email, nickname and the line fields may be
				// submitted empty.
				if ("".equals(form_name.getText().toString())) {
					ToastUtil.showToastView(mContext, "姓名不能为空", 2000);
				} else if ("".equals(form_sex.getText().toString())) {
					ToastUtil.showToastView(mContext, "性别不能为空", 2000);
				} else if ("".equals(form_birthday.getText().toString())) {
					ToastUtil.showToastView(mContext, "出生日期不能为空", 2000);
				} else {
					// SubmitTask.onPostExecute dismisses this dialog.
					if (!mDialog.isShowing()) {
						mDialog.show();
					}
					new SubmitTask().execute();
				}
			}
		});
	}

	/** 选择路线(0)或车站(1,2) **/
	private void openStationSelect(int type) {
		selectType = type;
		// Cleared before opening so that a stale pick from an earlier selection is not applied in
		// onClosed.
		AppContext.SELECTSTATION = "";
		mSlidingLayer8.removeAllViews();
		// If the layer is already open, nothing new is added, although its old views have already
		// been removed above.
		if (!mSlidingLayer8.isOpened()) {
			// Line selection uses StationSelect type 0, and both start and end station use type 1.
			StationSelect mStationSelect = new StationSelect(mContext, mSlidingLayer8, type == 0 ? 0 : 1);
			mSlidingLayer8.addView(mStationSelect.getView());
			mSlidingLayer8.openLayer(true);
		}
	}

	/**
	 * 提交申请表(submitVerify)或修改资料(modifyVolunteer)
	 */
	private class SubmitTask extends AsyncTask<Void, Void, String> {
		private Map<String, String> param = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			// The form values are read here on the UI thread, so doInBackground works only from
			// this map and never touches the views.
			param.put("name", form_name.getText().toString());
			param.put("sex", form_sex.getText().toString());
			param.put("birthday", form_birthday.getText().toString());
			param.put("email", form_email.getText().toString());
			param.put("nickname", form_nickname.getText().toString());
			param.put("line", form_line.getText().toString());
			param.put("lineStart", form_line_start.getText().toString());
			param.put("lineEnd", form_line_end.getText().toString());
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://volunteer.example:8080/volunteer/"
					+ (mtype == 0 ? IWebParams.submitVerify : IWebParams.modifyVolunteer);
			String result = new PostRequest(null, false).newDoReq(mUrl, param);
			// Result codes: "0" means saved, "1" means an empty response and "3" means a server
			// error carrying errormsg. "2" is the default and is kept when the request returns
			// "2", when the status is neither success nor error, or when parsing throws.
			String resultCode = "2";
			if ("".equals(result)) {
				resultCode = "1";
			} else if (!"2".equals(result)) {
				try {
					IJSONObject objectAll = new IJSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						users.setName(param.get("name"));
						users.setSex(param.get("sex"));
						users.setBirthday(param.get("birthday"));
						users.setEmail(param.get("email"));
						users.setNickName(param.get("nickname"));
						users.setLine(param.get("line"));
						users.setLineStart(param.get("lineStart"));
						users.setLineEnd(param.get("lineEnd"));
						// Only a new application sets status "001"; a modification keeps the
						// stored status.
						if (mtype == 0) {
							users.setStatus("001");
						}
						// The delete runs before the save so that the freshly saved row is not
						// removed.
						mFinalDb.deleteByWhere(Users.class, "");
						mFinalDb.save(users);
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
			// Preferences are updated only after a successful save, so a failed submit leaves them
			// unchanged.
			if ("0".equals(result)) {
				mSpUtil.setName(users.getName());
				mSpUtil.setNickName(users.getNickName());
				if (mtype == 0) {
					mSpUtil.setExamine("001");
					ToastUtil.showToastView(mContext, "提交成功，请等待审核", 0);
				} else {
					ToastUtil.showToastView(mContext, "修改成功", 0);
				}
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
		// StationSelectAdapter sets SELECTSTATION when an item is clicked. selectType, recorded in
		// openStationSelect, decides which field receives it; for example, selectType 2 writes
		// into form_line_end. Resetting it to "" afterwards stops a later close without a pick
		// from overwriting a field.
		if (!"".equals(AppContext.SELECTSTATION)) {
			if (selectType == 0) {
				form_line.setText(AppContext.SELECTSTATION);
			} else if (selectType == 1) {
				form_line_start.setText(AppContext.SELECTSTATION);
			} else {
				form_line_end.setText(AppContext.SELECTSTATION);
			}
			AppContext.SELECTSTATION = "";
		}
	}
}
