/*
 * Runs the volunteer home screen: it shows the stored nickname, avatar and points, opens feature
 * panels inside one shared sliding layer, and runs background requests for check-in, points,
 * account status, position upload and avatar upload. Each request is an AsyncTask on the thread
 * pool whose doInBackground returns a short string code that onPostExecute turns into view updates
 * or toasts; most use 0 for success, 2 for connection or parse failure and 3 for a server error
 * with a message. Shared fields carry data between steps: tempFile links the photo picker,
 * onActivityResult and UpLoadTask; latitude and longitude link the location listener to
 * SubmitPostionTask; mDialog is shown by callers and dismissed by tasks. onResume rechecks account
 * status and points on every visit, but starts location and the update check at most once per half
 * hour.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.CameraUtil;
import com.soltadex.volunteer.android.util.FinalBitmap;
import com.soltadex.volunteer.android.util.PictureUtil;
import com.soltadex.volunteer.android.util.SystemUtils;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.util.UpdateManager;
import com.soltadex.volunteer.android.util.UploadFile;
import com.soltadex.volunteer.android.util.Util;
import com.soltadex.volunteer.android.view.CircleImageView2;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class HomeActivity2 extends ABaseActivity implements SlidingLayer.OnInteractListener {

	private Context mContext;
	/** 未读消息 **/
	private TextView homepage_unreadmsg;
	/** 学习资料 积分 事件上报 志愿通知 **/
	private ImageView home_xuexiziliao, home_jifen, home_shijian, home_notice;
	/** 头像 **/
	private CircleImageView2 home_detil_iv;
	/** 侧滑 **/
	private SlidingLayer mSlidingLayer6;

	/** 昵称 积分 签到 **/
	private TextView home_nickname, home_integral;
	private ImageView home_getintergral, home_ruru;
	/**
	 * Points text parsed by GetPointsTask on a worker thread and shown by its onPostExecute after
	 * the task finishes; starts at "0".
	 */
	private String point = "0";
	private FinalDb fdb;
	/**
	 * Photo source picker, built on the first avatar tap and reused afterwards.
	 */
	private AlertDialog dialog;
	/**
	 * Image to upload: set to the camera target before the camera opens, or to the picked gallery
	 * file in onActivityResult; UpLoadTask then points it at the compressed copy.
	 */
	private File tempFile;

	private CameraUtil mCameraUtil;
	/** 加载进度 **/
	private LoadingDialog mDialog;
	/**
	 * errorMessage is written by whichever task last got an error reply and read in that task's
	 * onPostExecute, so tasks that finish close together can show each other's text.
	 */
	private String errorMessage, nickName;

	private SharePreferenceUtil mSpUtil;
	private FinalBitmap mFinalbitmap;
	/**
	 * App-wide bitmap cache from AppContext; the key "head" holds the current avatar so initData
	 * can skip decoding the file.
	 */
	private Map<String, Bitmap> mBitmapMap;

	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private String latitude, longitude, address;
	public GeofenceClient mGeofenceClient;
	/**
	 * Location mode and coordinate type applied by InitLocation before the client starts.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	private float hRadius = 10.0F;
	private float vRadius = 10.0F;
	private int iterations = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_detil);
		AppContext.getInstance().addActivity(this);
		mContext = this;
		// Shared services must be fetched before findviewbyid, which reads mSpUtil, and before
		// initData, which uses fdb, mFinalbitmap and mBitmapMap.
		mBitmapMap = AppContext.getInstance().getmBitmapMap();

		mSpUtil = AppContext.getInstance().getSpUtil();
		fdb = AppContext.getInstance().getfDb();
		mFinalbitmap = AppContext.getInstance().getFinalbitmap();
		mCameraUtil = new CameraUtil(this);

		mDialog = new LoadingDialog(mContext, R.style.dialog);
		// initCommonTitle must run before findviewbyid, which sets text and visibility on the
		// title views it prepares.
		initCommonTitle();
		findviewbyid();
		setlistener();
		initData();

	}

	@Override
	protected void onStop() {
		// mLocationClient is created in initData during onCreate, so it exists here; stopping it
		// ends periodic fixes while the screen is hidden, and onResume restarts it only when the
		// half-hour gap has passed.
		mLocationClient.stop();
		super.onStop();
	}

	public void initData() {

		mLocationClient = new LocationClient(mContext.getApplicationContext()); // 声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		// The listener is registered once here, but fixes only arrive after onResume sets the
		// options and calls start.
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数

		// Only the first stored user is read; if birthday, name or sex is an empty string, the
		// application form is opened in the sliding layer at once.
		List<Users> lm = fdb.findAll(Users.class);
		if (lm.size() > 0) {
			Users users = lm.get(0);
			if ("".equals(users.getBirthday()) || "".equals(users.getName())
					|| "".equals(users.getSex())) {
				mSlidingLayer6.removeAllViews();
				ApplicationForm mApplicationForm = new ApplicationForm(
						mContext, mSlidingLayer6, 1);
				mSlidingLayer6.addView(mApplicationForm.getView());
				mSlidingLayer6.openLayer(true);
			}
			nickName = users.getNickName();

		}
		home_nickname.setText(nickName);
		// Avatar source: with no remote photo path the default picture is decoded; with a remote
		// path but no local copy LoadImageTask downloads it; otherwise the local copy is shown.
		if ("".equals(mSpUtil.getHeadPhoto())) {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.form_pic, new BitmapFactory.Options());
		} else {
			if ("".equals(mSpUtil.getHeadPhotoLocal())) {
				LoadImageTask mLoadImageTask = new LoadImageTask();
				mLoadImageTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				// 在该系统版本范围内改用软件绘制
				if (SystemUtils.getSystemVersion() >= 14
						&& SystemUtils.getSystemVersion() <= 19) {
					home_detil_iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}

				// 优先使用缓存的头像
				Bitmap bmiv;
				// A cached bitmap under "head" wins over re-decoding the local file.
				if (mBitmapMap.containsKey("head")) {
					bmiv = mBitmapMap.get("head");
				} else {
					bmiv = PictureUtil.getSmallBitmapHead(mSpUtil
							.getHeadPhotoLocal());
				}
				home_detil_iv.setImageBitmap(bmiv);
			}
		}

		// Points are fetched here and again in onResume, so a fresh launch sends two points
		// requests.
		GetPointsTask mGetPointsTask = new GetPointsTask();
		mGetPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[] {});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler has no explicit Looper, so it binds to the main thread that runs onResume;
		// the update check posts what 0 to refresh the unread badge from the saved flag.
		Handler exhandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (mSpUtil.getIsUpdated()) {
						homepage_unreadmsg.setVisibility(View.VISIBLE);
					} else {
						homepage_unreadmsg.setVisibility(View.GONE);
					}
				}
			};
		};

		// 定位更新
		if (System.currentTimeMillis() - AppContext.systime >= 30 * 60 * 1000) {
			// 检查更新
			UpdateManager.getUpdateManager().checkAppUpdate(this, false,
					exhandler);
			// Reached only when at least 30*60*1000 = 1,800,000 ms have passed since
			// AppContext.systime; a resume 20 minutes after the last run skips the update check
			// and location. Options are set before start so the 1000 ms scan span applies.
			InitLocation();
			mLocationClient.start();
			// systime is static on AppContext and updated only here, so the half-hour gap is
			// shared by every instance of this screen.
			AppContext.systime =  System.currentTimeMillis() ; 
		}
		// Runs on every resume; an error reply logs the user out and finishes this activity.
		GetVolunteerDetailTask mGetVolunteerDetailTask = new GetVolunteerDetailTask();
		mGetVolunteerDetailTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		GetPointsTask mGetPointsTask = new GetPointsTask();
		mGetPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[] {});
		// Restores push delivery if it was stopped, such as by the forced logout in
		// GetVolunteerDetailTask.
		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(getApplicationContext());

		}
	}

	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 坐标类型 gcj02
		// With a 1000 ms span the client reports a fix about once per second, and each fix starts
		// a submission until one succeeds and stops the client.
		int span = 1000;
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
		// Needed so getAddrStr returns an address in MyLocationListener.
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	public void findviewbyid() {
		home_xuexiziliao = (ImageView) findViewById(R.id.home_xuexiziliao);
		home_jifen = (ImageView) findViewById(R.id.home_jifen);
		home_shijian = (ImageView) findViewById(R.id.home_shijian);
		home_ruru = (ImageView) findViewById(R.id.home_ruru);
		home_notice = (ImageView) findViewById(R.id.home_notice);
		home_detil_iv = (CircleImageView2) findViewById(R.id.home_detil_iv);
		mSlidingLayer6 = (SlidingLayer) findViewById(R.id.right_sliding_layer6);
		homepage_unreadmsg = (TextView) findViewById(R.id.homepage_unreadmsg);
		home_nickname = (TextView) findViewById(R.id.home_nickname);
		home_integral = (TextView) findViewById(R.id.home_integral);
		home_getintergral = (ImageView) findViewById(R.id.home_getintergral);

		// Initial badge state from the saved flag; the update check in onResume may change it
		// later.
		if (mSpUtil.getIsUpdated()) {
			homepage_unreadmsg.setVisibility(View.VISIBLE);
		} else {
			homepage_unreadmsg.setVisibility(View.GONE);
		}

		// This activity is the layer's interaction listener, but its four callbacks do nothing.
		mSlidingLayer6.setOnInteractListener(this);// 监听侧滑事件
		title.setText("上海地铁平安信息员志愿者");
		title_left.setVisibility(View.INVISIBLE);
		title_right.setVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	public void setlistener() {
		home_detil_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built once, so repeated taps reuse the same picker and the isShowing check
				// prevents a second copy.
				if (dialog == null) {
					dialog = new AlertDialog.Builder(mContext)
							.setItems(
									new String[] { "相机", "相册" },
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Item 0 is the camera: tempFile is chosen before
											// launch so request 101 can find the photo; item 1
											// opens the gallery with request 100, and tempFile is
											// set from the returned Uri.
											if (which == 0) {
												tempFile = new File(
														AppContext.VOLUNTEER_PATH,
														PictureUtil
																.getPhotoFileName());
												mCameraUtil.openCamera(
														HomeActivity2.this, 101,
														tempFile);
											} else {
												mCameraUtil.openPhotos(
														HomeActivity2.this, 100);
											}

										}
									}).create();
				}

				if (!dialog.isShowing()) {
					dialog.show();
				}

			}
		});
		title_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each panel button follows the same pattern: clear the layer's children, then, if
				// the layer is closed, add a new panel view and open the layer.
				mSlidingLayer6.removeAllViews();
				if (!mSlidingLayer6.isOpened()) {
					Setting mSetting = new Setting(HomeActivity2.this,
							mSlidingLayer6, null, HomeActivity2.this);
					mSlidingLayer6.addView(mSetting.getView());
					mSlidingLayer6.openLayer(true);
				}

			}
		});
		home_xuexiziliao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer6.removeAllViews();
				if (!mSlidingLayer6.isOpened()) {
					Xuexiziliao mXuexiziliao = new Xuexiziliao(
							HomeActivity2.this, mSlidingLayer6);
					mSlidingLayer6.addView(mXuexiziliao.getView());
					mSlidingLayer6.openLayer(true);
				}

			}
		});

		home_jifen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer6.removeAllViews();
				if (!mSlidingLayer6.isOpened()) {
					Integral mIntegral = new Integral(HomeActivity2.this,
							mSlidingLayer6);
					mSlidingLayer6.addView(mIntegral.getView());
					mSlidingLayer6.openLayer(true);
				}
			}
		});

		home_shijian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer6.removeAllViews();
				if (!mSlidingLayer6.isOpened()) {
					EventTracking mEventTracking = new EventTracking(
							HomeActivity2.this, mSlidingLayer6);
					mSlidingLayer6.addView(mEventTracking.getView());
					mSlidingLayer6.openLayer(true);
				}
			}
		});

		home_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer6.removeAllViews();
				if (!mSlidingLayer6.isOpened()) {
					Notice mNotice = new Notice(HomeActivity2.this,
							mSlidingLayer6);
					mSlidingLayer6.addView(mNotice.getView());
					mSlidingLayer6.openLayer(true);
				}
			}
		});

		home_getintergral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog replaces the field each tap, and GetIntergralTask dismisses
				// whatever mDialog holds when it finishes.
				mDialog = new LoadingDialog(mContext, R.style.dialog);
				mDialog.show();
				GetIntergralTask mGetIntergralTask = new GetIntergralTask();
				mGetIntergralTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}
		});

		// 事件提交入口
		home_ruru.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both calendars keep today's date and the current milliseconds; only hour, minute
				// and second are set, and the window is strict on both ends. At 14:30 the entry
				// screen opens; at 05:59 or 23:05 the toast is shown instead.
				Calendar calendar1 = Calendar.getInstance();
				// 设置为6点0分0秒
				calendar1.set(Calendar.HOUR_OF_DAY, 6);
				calendar1.set(Calendar.MINUTE, 0);
				calendar1.set(Calendar.SECOND, 0);

				Calendar calendar2 = Calendar.getInstance();
				// 设置为23点0分0秒
				calendar2.set(Calendar.HOUR_OF_DAY, 23);
				calendar2.set(Calendar.MINUTE, 0);
				calendar2.set(Calendar.SECOND, 0);

				Date mDate = new Date();
				if (calendar1.getTime().before(mDate)
						&& calendar2.getTime().after(mDate)) {
					Intent intent = new Intent();
					intent.setClass(mContext, EventEntryActivity.class);
					mContext.startActivity(intent);
				} else {
					ToastUtil.showToastView(mContext, "只能在6点23点间提交事件",
							Toast.LENGTH_SHORT);
				}

			}
		});

	}

	/**
	 * The layer is driven entirely by the button handlers and onKeyDown, so these callbacks need
	 * no action.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open panel; a second Back with the layer closed exits the app. Both
		// cases consume the key, and other keys fall through.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSlidingLayer6.isOpened()) {
				mSlidingLayer6.closeLayer(true);
			} else {
				AppContext.getInstance().exit();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 签到
	 */
	private class GetIntergralTask extends AsyncTask<Void, Void, String> {

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Void... params) {
			// Stays "2" unless a parsed reply sets it, so a non-JSON reply or an unknown status
			// counts as a connection failure.
			String resultCode = "2";
			Map<String, String> param = new HashMap<String, String>();
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getIntergral";
			param.put("type", "002");
			String result = new PostRequest(null, false).newDoReq(mUrl, param);

			// A reply of exactly "2" from PostRequest is handled as a failed connection without
			// parsing.
			if (result.equals("2")) {
				resultCode = "2";
			} else {
				try {
					JSONObject objectAll = new JSONObject(result);
					// Status "success" means checked in (code 0); status "error" means already
					// checked in today (code 3).
					if (objectAll.getString("status").equals("success")) {
						// 签到成功
						resultCode = "0";
					} else if (objectAll.getString("status").equals("error")) {
						// 今日已签到
						resultCode = "3";
					}
				} catch (Exception e) {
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
			// Dismisses the dialog shown by the check-in button before any toast.
			if (mDialog != null && mDialog.isShowing()) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
			if (result.equals("0")) {

				// After a successful check-in the points are reloaded so the new total appears.
				GetPointsTask mGetPointsTask = new GetPointsTask();
				mGetPointsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				ToastUtil.showToastView(mContext, "签到成功", Toast.LENGTH_SHORT);
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, "请勿重复签到",
						Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败",
						Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取积分
	 */
	private class GetPointsTask extends AsyncTask<Void, Void, String> {

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Void... params) {
			String resultCode = "2";
			// No parameters are sent; the request relies on whatever PostRequest supplies.
			Map<String, String> param = new HashMap<String, String>();
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/getPoints";
			String result = new PostRequest(null, false).newDoReq(mUrl, param);
			// 初步检测服务器连检
			if (result.equals("2")) {
				resultCode = "2";
			} else {
				try {
					JSONObject objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						resultCode = "0";
						JSONObject mJSONObject = objectAll
								.getJSONObject("content");
						// point is written here on the worker thread and only read in
						// onPostExecute, which runs after doInBackground completes.
						point = mJSONObject.getString("points");
					} else if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						resultCode = "3";
					}
				} catch (Exception e) {
					// Parse failures, such as a missing content object or points key, are reported
					// as code 2.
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
			// Dismisses any dialog currently held in mDialog, whichever caller showed it.
			if (mDialog != null && mDialog.isShowing()) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
			// Code 2 is silent, so failures leave the previous points value displayed.
			if (result.equals("0")) {
				home_integral.setText(point);
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage,
						Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 校验志愿者状态，失败时退出登录
	 */
	private class GetVolunteerDetailTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://volunteer.example:8080/volunteer//mobile/getVolunteerDetail";
			Map<String, String> param = new HashMap<String, String>();
			String result = new PostRequest(null, false).newDoReq(mUrl, param);
			String resultCode = "2";

			// An empty reply becomes code 1, which onPostExecute ignores.
			if ("".equals(result)) {
				// 返回为空
				resultCode = "1";
			} else {
				if ("2".equals(result)) {
					// 连接失败
					resultCode = "2";
				} else {
					try {
						JSONObject objectAll = new JSONObject(result);
						if (objectAll.getString("status").equals("success")) {
							// 成功
							resultCode = "0";
						} else if (objectAll.getString("status")
								.equals("error")) {
							errorMessage = objectAll.getString("errormsg");
							resultCode = "3";
						}
					} catch (Exception e) {
						// On a parse failure the code stays "2" and the screen is left as it is.
						e.printStackTrace();
					}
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
			// Success needs no action; an error reply forces logout: saved examine state and
			// password are cleared, push is stopped, stored users are deleted and the activity
			// finishes.
			if ("0".equals(result)) {

			} else if ("3".equals(result)) {

				ToastUtil.showToastView(mContext, errorMessage, Toast.LENGTH_SHORT);
				
				mSpUtil.setExamine("");
				mSpUtil.setPwd("");
				// 停止推送
				JPushInterface.stopPush(mContext);
				fdb.deleteByWhere(Users.class, "");
				finish();
			}
			super.onPostExecute(result);
		}
	}

	private class SubmitPostionTask extends AsyncTask<Void, Void, String> {

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(Void... params) {
			String resultCode = "2";
			Map<String, String> param = new HashMap<String, String>();
			// Reads the latest fix from the shared fields at the time the task runs.
			param.put("latitude", latitude);
			param.put("longitude", longitude);
			String mUrl = "http://volunteer.example:8080/volunteer/mobile/submitPostion";
			String result = new PostRequest(null, false).newDoReq(mUrl, param);
			// 初步检测服务器连检
			if (result.equals("2")) {
				resultCode = "2";
			} else {
				try {
					JSONObject objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						resultCode = "0";
					} else if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						resultCode = "3";
					}
				} catch (Exception e) {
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

			// Only success stops the client; on codes 2 and 3 location keeps running, so the next
			// fix about a second later sends another attempt.
			if (result.equals("0")) {
				// 上传位置后关闭定位
				mLocationClient.stop();
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage,
						Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 定位回调，收到位置后上传
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Each fix overwrites the shared fields and starts its own submission, so fixes that
			// arrive before a submission succeeds each produce a request.
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
			address = String.valueOf(location.getAddrStr()); // 获取地址信息
			// 上传位置信息
			SubmitPostionTask mSubmitPostionTask = new SubmitPostionTask();
			mSubmitPostionTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		}
	}

	/**
	 * 上传头像
	 */
	private class UpLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String resultCode = "";
			// tempFile must already be set by the caller; it is read before being replaced on the
			// next line.
			Bitmap bm = PictureUtil.getSmallBitmap(tempFile.getAbsolutePath());
			// 压缩后的图片存入应用目录，不覆盖相册原图
			tempFile = new File(AppContext.VOLUNTEER_PATH, tempFile.getName());
			boolean isSaved = PictureUtil.saveBitmap2file(bm, tempFile.toString());
			if (isSaved) {
				// The upload result is passed through unchanged, and onPostExecute accepts only
				// the quoted string "\"success\"".
				resultCode = UploadFile.upLoadFile(tempFile);
			} else {
				resultCode = "2";
			}

			return resultCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {
			// mDialog is shown in onActivityResult before this task starts, so it is non-null
			// here.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			if ("\"success\"".equals(result)) {
				try {
					// Saving the local path and the "head" cache lets initData show this avatar
					// later without downloading it.
					mSpUtil.setHeadPhotoLocal(tempFile.toString());
					Bitmap bm = PictureUtil.getSmallBitmapHead(mSpUtil
							.getHeadPhotoLocal());
					mBitmapMap.put("head", bm);
					home_detil_iv.setImageBitmap(bm);
					ToastUtil.showToastView(mContext, "上传成功", Toast.LENGTH_SHORT);
				} catch (Exception e) {
					ToastUtil.showToastView(mContext, "上传失败", Toast.LENGTH_SHORT);
				}
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败",
						Toast.LENGTH_SHORT);
			}

			super.onPostExecute(result);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 is a cancel, so cancelled camera or gallery screens upload nothing.
		if (resultCode != 0) {
			try {
				if (requestCode == 100) {

					// A null intent or a Uri that Util.getPath cannot resolve throws, and the
					// catch below dismisses the dialog and reports failure.
					Uri uri = data.getData();
					String path = Util.getPath(mContext, uri);
					tempFile = new File(path);
					mDialog = new LoadingDialog(mContext, R.style.dialog);
					mDialog.show();
					ToastUtil.showToastView(mContext,
							"正在上传头像" + tempFile.getName(), Toast.LENGTH_SHORT);

					UpLoadTask mUpLoadTask = new UpLoadTask();
					mUpLoadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

				} else if (requestCode == 101) {
					mDialog = new LoadingDialog(mContext, R.style.dialog);
					mDialog.show();
					// Adding the photo to the gallery runs on its own thread and the upload starts
					// without waiting for it.
					new Thread(new Runnable() {
						public void run() {
							PictureUtil.galleryAddPic(HomeActivity2.this,
									tempFile.toString());
						};
					}).start();
					ToastUtil.showToastView(mContext,
							"正在上传头像" + tempFile.getName(), Toast.LENGTH_SHORT);
					UpLoadTask mUpLoadTask = new UpLoadTask();
					mUpLoadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

				}
			} catch (Exception e) {
				// The dialog is only shown once a request code branch runs, so isShowing guards
				// the dismiss.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				ToastUtil.showToastView(mContext, "上传失败", Toast.LENGTH_SHORT);
			}

		}
	}

	/*
	 * 加载头像的异步处理
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, String> {
		/**
		 * Carries the downloaded bitmap from doInBackground to onPostExecute.
		 */
		private Bitmap bitmap;

		@Override
		protected String doInBackground(Void... params) {
			String resultCode = "2";
			// 全路径 地址
			bitmap = mFinalbitmap.processBitmap2(
					"http://volunteer.example:8080/volunteer/" + mSpUtil.getHeadPhoto(), null);
			// 图片获取成功
			if (bitmap != null) {
				// Code "1" marks a downloaded bitmap; anything else leaves the avatar view
				// unchanged.
				resultCode = "1";
			}
			return resultCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if ("1".equals(result)) {
				// 在该系统版本范围内改用软件绘制
				if (SystemUtils.getSystemVersion() >= 14
						&& SystemUtils.getSystemVersion() <= 19) {
					home_detil_iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}

				// The download is saved under a fixed name so later launches take the local-file
				// branch in initData.
				File mFile = new File(AppContext.VOLUNTEER_PATH,
						"img_head.jpg");
				boolean isSaved = PictureUtil.saveBitmap2file(bitmap,
						mFile.toString());
				if (isSaved) {
					// If saving fails the previous local path stays stored, and the next line
					// decodes from that path.
					mSpUtil.setHeadPhotoLocal(mFile.toString());
				}
				// The view and the "head" cache get the version decoded from the stored local
				// path, not the raw download.
				Bitmap bm = PictureUtil.getSmallBitmapHead(mSpUtil
						.getHeadPhotoLocal());
				home_detil_iv.setImageBitmap(bm);
				mBitmapMap.put("head", bm);
			}
			super.onPostExecute(result);
		}
	}
}
