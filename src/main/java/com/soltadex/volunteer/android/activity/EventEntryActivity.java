/*
 * Runs an event-entry form: the user picks a line and station, a top-level and second-level event
 * type, types a title, a description and an optional carriage number, attaches up to 9 photos, and
 * submits everything to the server. At startup two background tasks fill the line and top-type
 * spinners, either from the local FinalDb tables or, when those are empty, from the server, saving
 * the reply there first. Choosing a line or a top type queries the database to rebuild the
 * dependent spinner. Photos are compressed in place and their file names collected in
 * upLoadFileName, which SubmitEventTask sends as one comma-joined field.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.EventTypeItem;
import com.soltadex.volunteer.android.bean.StationItem;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.CameraUtil;
import com.soltadex.volunteer.android.util.PictureUtil;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.util.UploadFile;
import com.soltadex.volunteer.android.util.Util;
import com.soltadex.volunteer.android.view.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description:事件录入
 */
@SuppressLint("NewApi")
public class EventEntryActivity extends ABaseActivity {
	private SharePreferenceUtil mSpUtil;
	private FinalDb mFinalDb;
	private Context mContext;
	private ArrayList<String > spinnerList1;// spinner1的数据源
	private ArrayList<String > spinnerList2;// spinner2的数据源
	private ArrayList<String> spinnerList3;// spinner3的数据源
	private ArrayList<String> spinnerList4;// spinner4的数据源
	private ArrayAdapter<String> spinnerAdapter1;
	private ArrayAdapter<String> spinnerAdapter2;
	private ArrayAdapter<String> spinnerAdapter3;
	private ArrayAdapter<String> spinnerAdapter4;
	/**
	 * Each idListN holds ids at the same positions as the display text in spinnerListN, so one
	 * spinner position indexes both lists; SubmitEventTask reads each pair with the same selectId.
	 */
	private List<String > idList1;//存储spinner1的值
	private List<String > idList2;//存储spinner2的值
	private List<String> idList3;//存储spinner3的值
	private List<String> idList4;//存储spinner4的值

	private String errorMessage;
	private Spinner event_classify_1;
	private Spinner event_classify_2;
	private Spinner event_classify_3;
	private Spinner event_classify_4;
	private EditText event_title;
	private EditText event_content;
	private ImageView image_update;// 相机图标
	private ImageView image_update2;// 相机图标2,多于4张图片时启用
	private LinearLayout ll_horizontal;
	private LinearLayout ll_horizontal2;
	/**
	 * Set only by the spinners' onItemSelected callbacks, so each stays null until its spinner
	 * first reports a selection.
	 */
	private Integer selectId;// 下拉框spinner记录
	private Integer selectId2;// 下拉框spinner记录
	private Integer selectId3;// 下拉框spinner记录
	private Integer selectId4;// 下拉框spinner记录
	private Button bt_commit;
	private EditText carriage_number;// 车厢号
	private TextView event_name;
	private CameraUtil mCameraUtil;

	/**
	 * mDialog covers the event-type load and mDialog2 the station load. mDialog3 is replaced on
	 * every submit and dismissed when the submit ends. mDialog4 is only dismissed, by UpLoadTask.
	 */
	private LoadingDialog mDialog;
	private LoadingDialog mDialog2;
	private LoadingDialog mDialog3;
	private LoadingDialog mDialog4;
	/**
	 * The photo-source chooser, built on the first click of either camera icon and then shared by
	 * both.
	 */
	private AlertDialog dialog;
	/**
	 * The most recent photo file: set before the camera opens or from the gallery result, then
	 * read by updateLayout and the upload code.
	 */
	private File tempFile;
	/**
	 * Set to true when a submit starts and back to false in SubmitEventTask.onPostExecute.
	 */
	private boolean isSubmiting = false;
	/**
	 * True means no camera upload is running. An upload thread claims it with compareAndSet(true,
	 * false) and sets it back to true after either outcome.
	 */
	private AtomicBoolean isUpload = new AtomicBoolean(true);//上传图片时用,要在前一次执行后才能再执行
	

	/**
	 * File names, without directory, of the attached photos in the order they were added. Its size
	 * caps the count at 9 and decides which thumbnail row is used, and clicking a thumbnail
	 * removes that photo's name.
	 */
	private List<String> upLoadFileName = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		mContext = this;
		mSpUtil = AppContext.getInstance().getSpUtil();
		mFinalDb = AppContext.getInstance().getfDb();
		mDialog = new LoadingDialog(mContext, R.style.dialog);
		mDialog2 = new LoadingDialog(mContext, R.style.dialog);
		mDialog3 = new LoadingDialog(mContext, R.style.dialog);
		mDialog4 = new LoadingDialog(mContext, R.style.dialog);

		mCameraUtil = new CameraUtil(this);
		// The layout must be set before findviewbyid looks up views, and initData needs those
		// views plus the dialogs created above.
		setContentView(R.layout.event_entry);
		findviewbyid();
		initData();
		setlistener();
	}

	/**
	 * @Description: 初始化数据并获取事件类型和线路站点
	 */
	public void initData() {
		// The adapters wrap these exact list instances, so the tasks and listeners change the
		// lists in place and then call notifyDataSetChanged rather than creating new adapters.
		spinnerList2 = new ArrayList<String>();
		spinnerList1 = new ArrayList<String>();
		spinnerList3 = new ArrayList<String>();
		spinnerList4 = new ArrayList<String >();
		idList1=new ArrayList<String>();
		idList3=new ArrayList<String>();
		idList4=new ArrayList<String>();
		idList2=new ArrayList<String>();
		spinnerAdapter1 = new ArrayAdapter<String >(mContext, R.layout.spinner_item1,
				spinnerList1);
		spinnerAdapter2 = new ArrayAdapter<String >(mContext, R.layout.spinner_item1,
				spinnerList2);
		spinnerAdapter3 = new ArrayAdapter<String>(mContext,
				R.layout.spinner_item1, spinnerList3);
		spinnerAdapter4 = new ArrayAdapter<String>(mContext,
				R.layout.spinner_item1, spinnerList4);

		event_classify_1.setAdapter(spinnerAdapter1);
		event_classify_2.setAdapter(spinnerAdapter2);
		event_classify_3.setAdapter(spinnerAdapter3);
		event_classify_4.setAdapter(spinnerAdapter4);
		event_name.setText(mSpUtil.getName());
		// Each dialog is dismissed by its own task's onPostExecute, so the form stays covered
		// until both loads finish.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		GetEventType mGetEventType = new GetEventType();
		// THREAD_POOL_EXECUTOR lets the event-type and station tasks run at the same time instead
		// of one after the other on AsyncTask's default serial executor.
		mGetEventType.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (!mDialog2.isShowing()) {
			mDialog2.show();
		}
		GetlineStationTask mGetlineStationTask = new GetlineStationTask();
		mGetlineStationTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * @Description: 初始化控件
	 */
	public void findviewbyid() {
		super.initCommonTitle();
		event_classify_1 = (Spinner) findViewById(R.id.event_classify_1);
		event_classify_2 = (Spinner) findViewById(R.id.event_classify_2);
		event_classify_3 = (Spinner) findViewById(R.id.event_classify_3);
		event_classify_4 = (Spinner) findViewById(R.id.event_classify_4);
		image_update = (ImageView) findViewById(R.id.image_update);
		ll_horizontal = (LinearLayout) findViewById(R.id.ll_horizontal);
		image_update2 = (ImageView) findViewById(R.id.image_update2);
		ll_horizontal2 = (LinearLayout) findViewById(R.id.ll_horizontal2);

		carriage_number = (EditText) findViewById(R.id.carriage_number);
		event_title = (EditText) findViewById(R.id.event_title);
		event_content = (EditText) findViewById(R.id.event_content);

		event_name = (TextView) findViewById(R.id.event_name);
		bt_commit = (Button) findViewById(R.id.bt_commit);
		title.setText("事件录入");
	}

	/**
	 * @Description: 控件监听
	 */
	public void setlistener() {

		event_classify_1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The lineId at this position selects that line's stations from the StationItem
				// table. For example, if idList1 is [L1, L2], position 1 queries lineId='L2', and
				// spinnerList2 and idList2 are rebuilt together from the rows.
				selectId = position;
				List<StationItem> mStationItemList2 = mFinalDb.findAllByWhere(StationItem.class, "lineId=" + sqlLiteral(idList1.get(selectId)));
				if(mStationItemList2!=null){
					spinnerList2.clear();
					idList2.clear();
					for(int j=0;j< mStationItemList2.size();j++){
						StationItem mStationItem2= mStationItemList2.get(j);	
						idList2.add(mStationItem2.getStationCode());
						spinnerList2.add(mStationItem2.getStationName());
					}
					spinnerAdapter2.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		event_classify_2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only records the position; submit reads stationName and stationCode at this
				// index.
				selectId2 = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		event_classify_3.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int index, long id) {
				// Works like the line listener. The top-type id at this position selects the rows
				// whose typeId matches, and each row's typeId2 and typeName2 become one entry of
				// idList4 and spinnerList4.
				selectId3 = index;
				List<EventTypeItem> mEventTypeItemList2 = mFinalDb.findAllByWhere(EventTypeItem.class, "typeId=" + sqlLiteral(idList3.get(selectId3)));
				if(mEventTypeItemList2 !=null){
					spinnerList4.clear();
					idList4.clear();
					for(int j=0;j< mEventTypeItemList2.size();j++){
						EventTypeItem mEventTypeItem2= mEventTypeItemList2.get(j);	
						idList4.add(mEventTypeItem2.getTypeId2());
						spinnerList4.add(mEventTypeItem2.getTypeName2());
					}
					spinnerAdapter4.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		event_classify_4.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectId4 = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		// 上传图片点击监听
		image_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// tempFile is named before the camera opens because onActivityResult's 101 branch
				// compresses and uploads that same file. Request codes 101 (camera) and 100
				// (gallery) must match the branches there.
				if (dialog == null) {
					dialog = new AlertDialog.Builder(mContext).setItems(
							new String[] { "相机" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (which == 0) {
										tempFile = new File(
												AppContext.VOLUNTEER_PATH,
												PictureUtil
														.getPhotoFileName());
										mCameraUtil
												.openCamera(
														EventEntryActivity.this,
														101, tempFile);

									} else {
										mCameraUtil.openPhotos(
												EventEntryActivity.this, 100);
									}

								}
							}).create();
				}
				if (!dialog.isShowing())
					dialog.show();
			}
		});
		// 上传图片点击监听
		image_update2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same chooser logic as the first icon. Both icons share the dialog field, so the
				// icon clicked first builds it.
				if (dialog == null) {
					dialog = new AlertDialog.Builder(mContext).setItems(
							new String[] { "相机" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (which == 0) {
										tempFile = new File(
												AppContext.VOLUNTEER_PATH,
												PictureUtil
														.getPhotoFileName());
										mCameraUtil
												.openCamera(
														EventEntryActivity.this,
														101, tempFile);

									} else {
										mCameraUtil.openPhotos(
												EventEntryActivity.this, 100);
									}

								}
							}).create();
				}
				if (!dialog.isShowing())
					dialog.show();
			}
		});
		// 提交按钮
		bt_commit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure, whose toast is the only
				// feedback. Only exactly empty text fails, so a title of spaces passes.
				if ("".equals(event_title.getText().toString())){
					ToastUtil.showToastView(mContext, "事件标题不能为空",
							Toast.LENGTH_SHORT);
				}else if ("".equals(event_content.getText().toString())) {
						ToastUtil.showToastView(mContext, "事件描述不能为空",
								Toast.LENGTH_SHORT);
					}
				 else if(idList2.isEmpty()){
					ToastUtil.showToastView(mContext, "站点不能为空",
							Toast.LENGTH_SHORT);
				} else if(idList4.isEmpty()){
					ToastUtil.showToastView(mContext, "事件类型不能为空",
							Toast.LENGTH_SHORT);
				} else if(idList2.get(selectId2).equals("0000")&&"".equals(carriage_number.getText().toString())){
					ToastUtil.showToastView(mContext, "选择列车车厢时，车厢号不能为空",
							Toast.LENGTH_SHORT);
				} else {
					// A new dialog replaces the one made in onCreate, so SubmitEventTask always
					// dismisses the instance shown for this submit.
					mDialog3 = new LoadingDialog(mContext, R.style.dialog);
					mDialog3.show();
					isSubmiting = true;
					SubmitEventTask mSubmitEventTask = new SubmitEventTask();
					// execute() uses the default serial executor.
					mSubmitEventTask.execute();
				}
 			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// 0 is Activity.RESULT_CANCELED, so a cancelled camera or gallery returns nothing.
		if (resultCode != 0) {
			try {
				// The cap is checked before any add, so the list never holds more than 9 names.
				if (upLoadFileName.size() >= 9) {
					ToastUtil.showToastView(EventEntryActivity.this, "最多上传9张",
							Toast.LENGTH_SHORT);
					return;
				}
				// The gallery file's own path is resolved and overwritten with the compressed
				// bitmap. This branch only lists the file; it starts no upload.
				if (requestCode == 100) {//从相册返回
					Uri uri = data.getData();
					String path = Util.getPath(EventEntryActivity.this, uri);
					tempFile = new File(path);
					ToastUtil.showToastView(EventEntryActivity.this, "正在上传文件"
							+ tempFile.getName() , Toast.LENGTH_SHORT);
					
					//将图片压缩后覆盖保存，用于上传
					Bitmap bm=PictureUtil.getSmallBitmap(tempFile.getAbsolutePath());
					boolean isSaved=PictureUtil.saveBitmap2file(bm,tempFile.toString());
					if(isSaved){
						//添加到列表中
						upLoadFileName.add(tempFile.getName());
						//相机图标下添加图片的缩略图
						updateLayout();
					}
				} else if (requestCode == 101) {//打开相机返回
					// tempFile here is the file chosen in the chooser before the camera opened.
					ToastUtil.showToastView(EventEntryActivity.this, "正在上传文件"
							+ tempFile.getName(), Toast.LENGTH_SHORT);
					//将图片压缩后覆盖保存，用于上传
					Bitmap bm=PictureUtil.getSmallBitmap(tempFile.getAbsolutePath());
					boolean isSaved=PictureUtil.saveBitmap2file(bm,tempFile.toString());
					if(isSaved){
						//开启子线程上传
						Runnable mRunnable=new Runnable() {

							@Override
							public void run() {
								// File name and URL are built from tempFile when run starts on the
								// new thread.
								final String fileName = tempFile.getName();
								final String url = "http://server.example:8080/volunteer/mobile/"
										+ "upload?filename=" + fileName
										+ "&uuid=" + mSpUtil.getmUuid() + "&type=Event" ;
								File mFile = new File(tempFile.toString());
								UploadFile mUploadFile = new UploadFile();
								//等待前一次上传完成
								while (!isUpload.compareAndSet(true, false)) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								String resultCode = mUploadFile.upLoadFile(
										mFile, null, url);
								// Success is the exact reply "success" including its double
								// quotes. The flag is released on both paths so the next waiting
								// thread can proceed.
								if ("\"success\"".equals(resultCode)) {
									isUpload.set(true);
								} else {
									isUpload.set(true);
									//上传失败时如同点击缩略图一样去掉这张图片，不提交服务器上没有的附件
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastUtil.showToastView(EventEntryActivity.this, "上传失败", Toast.LENGTH_SHORT);
											// The thumbnail carries the file name as its tag, so
											// clicking it runs the same removal as a user tap: the
											// name leaves upLoadFileName and the view leaves its
											// row.
											View img = getWindow().getDecorView().findViewWithTag(fileName);
											if (img != null) {
												img.performClick();
											}
										}
									});
								}
							}
						};
						// The name and thumbnail are added right away, before the upload finishes;
						// a failed upload removes them later.
						new Thread(mRunnable).start();
						//添加到列表中
						upLoadFileName.add(tempFile.getName());
						//相机图标下添加图片的缩略图
						updateLayout();
					}
				}

			} catch (Exception e) {
				// Any exception in the branches above, such as in path resolution, compression or
				// decoding, ends here with a failure toast.
				ToastUtil.showToastView(EventEntryActivity.this, "上传失败", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * @Description: 动态添加图片
	 */
	private void updateLayout() {
		 
		// 大于四张图片添加到第二行
		if (upLoadFileName.size() >= 5) {
			// The row is chosen from the list size after the add. Photos 1 to 4 go to the first
			// row, and the 5th onward to the second; for example, the 5th add sees size 5 and uses
			// ll_horizontal2. The camera icons are only toggled in the click handlers.
			ll_horizontal2.setVisibility(View.VISIBLE);
			ImageView img = new ImageView(mContext);
			ViewGroup.LayoutParams params = image_update2.getLayoutParams();
			img.setLayoutParams(params);
			try {
				FileInputStream f;
				f = new FileInputStream(tempFile.toString());
				Options options = new Options();
				// inSampleSize 8 decodes at 1/8 width and height, 1/64 of the pixels, which is
				// enough for a thumbnail.
				options.inSampleSize = 8;
				Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(
						f), null, options);
				f.close();
				img.setImageBitmap(bm);
				// The tag must equal the name stored in upLoadFileName, because removal and the
				// upload-failure lookup both find the photo by it.
				img.setTag(tempFile.getName());
				img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						upLoadFileName.remove((String) v.getTag());
						// The remaining count drives the layout: at 4 or fewer the second row
						// hides and the first camera icon shows; above 4 the second icon shows
						// instead.
						if (upLoadFileName.size() <= 4) {
							ll_horizontal2.setVisibility(View.GONE);
							image_update.setVisibility(View.VISIBLE);
							image_update2.setVisibility(View.GONE);
						} else {
							ll_horizontal2.setVisibility(View.VISIBLE);
							image_update.setVisibility(View.GONE);
							image_update2.setVisibility(View.VISIBLE);
						}
						ll_horizontal2.removeView(v);
					}
				});
				// Index 0 puts the newest thumbnail first in the row.
				ll_horizontal2.addView(img, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			ImageView img = new ImageView(mContext);
			ViewGroup.LayoutParams params = image_update.getLayoutParams();
			img.setLayoutParams(params);
			try {
				FileInputStream f;
				f = new FileInputStream(tempFile.toString());
				Options options = new Options();
				options.inSampleSize = 8;
				Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(
						f), null, options);
				f.close();
				img.setImageBitmap(bm);
				// Added at index 0, so the newest photo is first in the row.
				ll_horizontal.addView(img, 0);
				img.setTag(tempFile.getName());
				img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same removal and layout rule as the second-row handler, but the view is
						// removed from the first row.
						upLoadFileName.remove((String) v.getTag());
						if (upLoadFileName.size() <= 4) {
							ll_horizontal2.setVisibility(View.GONE);
							image_update.setVisibility(View.VISIBLE);
							image_update2.setVisibility(View.GONE);
						} else {
							ll_horizontal2.setVisibility(View.VISIBLE);
							image_update.setVisibility(View.GONE);
							image_update2.setVisibility(View.VISIBLE);
						}
						ll_horizontal.removeView(v);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 将字符串转为SQL字符串字面量，单引号按SQL规则转义
	 */
	private static String sqlLiteral(String value) {
		// Wraps the value in single quotes and doubles any inner quote: O'Neil becomes 'O''Neil'.
		// A null value goes through String.valueOf and becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * 使用当前系统时间作为上传图片的名称
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quotes make IMG literal text, so the result is IMG_ followed by the date and time in
		// yyyyMMdd_HHmmss form plus ".jpg", in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * @Description: 提交事件给后台
	 */
	private class SubmitEventTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> param = new HashMap<String, String>();
			String mUrl = "http://server.example:8080/volunteer/mobile/submitEvent";
			// Each id and display name is read from the parallel lists at the spinner's recorded
			// position.
			param.put("lineId", idList1.get(selectId));
			param.put("lineName", spinnerList1.get(selectId));
			param.put("carriageNumber", carriage_number.getText().toString());
			param.put("stationName", spinnerList2.get(selectId2));
			param.put("stationCode", idList2.get(selectId2));
			param.put("title", event_title.getText().toString());
			param.put("content", event_content.getText().toString());
			param.put("type1Id", idList3.get(selectId3));
			param.put("type2Id", idList4.get(selectId4));
			param.put("type1Name", spinnerList3.get(selectId3));
			param.put("type2Name", spinnerList4.get(selectId4));
			
			// Submitter details come from the first stored Users row. With no row, the four fields
			// are left out of the request.
			List<Users> lm = mFinalDb.findAll(Users.class);
			if (lm.size() > 0) {
				Users users = lm.get(0);
				param.put("name", users.getName());
				param.put("contact", users.getUsername());
				param.put("birthday", users.getBirthday());
				param.put("sex", users.getSex());
			}
			//添加图片文件名列表
			StringBuffer fileName = new StringBuffer();
			// Names are joined with commas and no trailing comma: [a.jpg, b.jpg] gives
			// "a.jpg,b.jpg", and an empty list gives "".
			for (int i = 0; i < upLoadFileName.size(); i++) {
				if (i != 0) {
					fileName.append(",");
				}
				fileName.append(upLoadFileName.get(i));
			}
			param.put("appAttachementAddress", fileName.toString());
			//获取服务等级名称和ID
			List<EventTypeItem> mEventTypeItemList2 = mFinalDb.findAllByWhere(EventTypeItem.class, "typeId2=" + sqlLiteral(idList4.get(selectId4)));
			if(mEventTypeItemList2 !=null &&mEventTypeItemList2.size()!=0){
				param.put("gradeId", mEventTypeItemList2.get(0).getGradeId());
				param.put("gradeName", mEventTypeItemList2.get(0).getGradeName());
			}
			String result = new PostRequest(null,false).newDoReq(mUrl,param);
			// A reply equal to "2" is treated as failure. "success" maps to "0" and "error" to "3"
			// with its errormsg saved. Any other status or parse exception falls through to "2".
			if (!result.equals("2")) { 
				try {
					JSONObject objectAll = new JSONObject(result);
					if (objectAll.getString("status").equals("success")) {
						return "0";
					}
					if (objectAll.getString("status").equals("error")) {
						errorMessage = objectAll.getString("errormsg");
						return "3";
					}
				} catch (Exception e) {

				}

			}
			return "2";
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog3.isShowing()) {
				mDialog3.dismiss();
			}
			isSubmiting = false;
			// "0" closes the form. "3" shows the server's message, and anything else shows a
			// connection failure.
			if ("0".equals(result)) {
				ToastUtil.showToastView(mContext, "提交成功", Toast.LENGTH_SHORT);
				finish();
			} else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage,
						Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败",
						Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * @Description: 获取线路站点
	 */
	private class GetlineStationTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> param = new HashMap<String, String>();
			String mUrl = "http://server.example:8080/volunteer/mobile/getlineStation";
			/**
			 * 先从数据库中读取站点，没有时再请求网络
			 */
			final List<StationItem> mStationItemList = mFinalDb
					.findAll(StationItem.class);
			// The server is asked only when the StationItem table is empty; otherwise the cached
			// rows fill the line list.
			if(mStationItemList==null||mStationItemList.size()==0){
				String result = new PostRequest(null,false).newDoReq(mUrl,param);
				String resultLine = "2";

				if (!result.equals("2")) {
					try {
						JSONObject objectAll = new JSONObject(result);
						if (objectAll.getString("status").equals("success")) {
							resultLine = "0";
							JSONArray mJSONArray = objectAll
									.getJSONArray("content");
							// 清空数据库
							mFinalDb.deleteByWhere(StationItem.class, "");
							// idList1 gets one id per line in reply order. spinnerList1 is filled
							// later in onPostExecute from the saved rows, so positions match when
							// rows come back in save order and each line has its own name.
							spinnerList1.clear();
							spinnerList2.clear();
							idList1.clear();
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject mJSONObject = mJSONArray
										.getJSONObject(i);
								String lineName= mJSONObject
										.getString("lineName");
								String lineId= mJSONObject
										.getString("lineId");
								idList1.add(lineId);
								// Each station is saved with its parent line's id and name, which
								// is what the line listener's lineId query relies on.
								JSONArray mJSONArray2 = mJSONObject.getJSONArray("stations");
								for(int j=0;j<mJSONArray2.length();j++){
									StationItem mStationItem = new StationItem();
									mStationItem.setLineId(lineId);
									mStationItem.setLineName(lineName);
									JSONObject mJSONObject2 = mJSONArray2.getJSONObject(j);
									mStationItem.setStationCode(mJSONObject2
											.getString("stationCode"));
									mStationItem.setStationName(mJSONObject2
											.getString("stationName"));
									mFinalDb.save(mStationItem);
								}
							}
						} else if (objectAll.getString("status").equals("error")) {
							resultLine = "3";
							errorMessage = objectAll.getString("errormsg");
						}
					} catch (Exception e) {
						resultLine = "2";
					}
				}
				// "0" means fetched and saved, "3" a server error, and "2" a connection or parse
				// failure.
				return resultLine;
			}
			// 数据库中已有站点，按线路名去重后填充线路列表（在界面线程，下拉框同时在读它）
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TreeSet<String> mTreeSet = new TreeSet<String>();
					idList1.clear();
					for (int i = 0; i < mStationItemList.size(); i++) {
						StationItem mStationItem = mStationItemList.get(i);
						// The TreeSet only detects the first row for each line name; the lists
						// keep database order. Rows (A,s1), (A,s2), (B,s3) give names [A, B] with
						// the lineId of each first row.
						if (mTreeSet.add(mStationItem.getLineName())) {
							spinnerList1.add(mStationItem.getLineName());
							idList1.add(mStationItem.getLineId());
						}
					}
				}
			});
			return "5";
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog2.isShowing() && mDialog2 != null) {
				mDialog2.dismiss();
			}
			// After a network fetch, line names are read back from the table with the same
			// de-duplication as the cached path. idList1 was already filled in doInBackground.
			if ("0".equals(result)) {
				List<StationItem> mStationItemList = mFinalDb
						.findAll(StationItem.class);
				TreeSet<String> mTreeSet = new TreeSet<String>();
				for (int i = 0; i < mStationItemList.size(); i++) {
					StationItem mStationItem = mStationItemList.get(i);
					if (mTreeSet.add(mStationItem.getLineName())) {
						spinnerList1.add(mStationItem.getLineName());
					}
				}
				spinnerAdapter1.notifyDataSetChanged();
			}else if("5".equals(result)){
				spinnerAdapter1.notifyDataSetChanged();
			}
			else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败",Toast.LENGTH_SHORT);
			}

			super.onPostExecute(result);
		}

	}

	/*
	 * 获取事件类型
	 */
	private class GetEventType extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			final List<EventTypeItem> mEventTypeItemList = mFinalDb
					.findAll(EventTypeItem.class);
			// As with stations, the server is asked only when the EventTypeItem table is empty.
			if(mEventTypeItemList==null||mEventTypeItemList.size()==0){
				Map<String, String> param = new HashMap<String, String>();
				String mUrl = "http://server.example:8080/volunteer/mobile/getEventType";
				String result = new PostRequest(null,false).newDoReq(mUrl,param);
				String resultCode = "2";
				if (!result.equals("2")) {
					try {
						JSONObject objectAll = new JSONObject(result);
						if (objectAll.getString("status").equals("success")) {
							resultCode = "0";
							//解析信息
							JSONArray mJSONArray = objectAll.getJSONArray("content");
							//清空数据
							mFinalDb.deleteByWhere(EventTypeItem.class, "");
							spinnerList3.clear();
							spinnerList4.clear();
							idList3.clear();
							for(int i=0;i<mJSONArray.length();i++){
								JSONObject mJSONObject=mJSONArray.getJSONObject(i);
								String typeName=mJSONObject.getString("typeName");
								String typeId=mJSONObject.getString("typeId");
								idList3.add(typeId);
								// Each entry in a type's "list" becomes one saved row. It carries
								// the parent's typeName and typeId, its own grade, and its own
								// typeName and typeId stored as typeName2 and typeId2.
								JSONArray mJSONArray2=mJSONObject.getJSONArray("list");
								for(int j=0;j<mJSONArray2.length();j++){
									EventTypeItem mEventTypeItem=new EventTypeItem();
									mEventTypeItem.setTypeName(typeName);
									mEventTypeItem.setTypeId(typeId);
									JSONObject mJSONObject2=mJSONArray2.getJSONObject(j);
									mEventTypeItem.setGradeName(mJSONObject2.getString("gradeName"));
									mEventTypeItem.setGradeId(mJSONObject2.getString("gradeId"));
									mEventTypeItem.setTypeName2(mJSONObject2.getString("typeName"));
									mEventTypeItem.setTypeId2(mJSONObject2.getString("typeId"));
									//保存到数据库
									mFinalDb.save(mEventTypeItem);
								}
							}

						} else if (objectAll.getString("status").equals("error")) {
							errorMessage = objectAll.getString("errormsg");
							resultCode = "3";
						}
					} catch (Exception e) {
						resultCode = "2";
					}
				}
				// Same codes as the station task: "0" fetched and saved, "3" server error, "2"
				// failure.
				return resultCode;
			}
			// 数据库中已有事件类型，按类型名去重后填充一级分类列表（在界面线程，下拉框同时在读它）
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TreeSet<String> mTreeSet = new TreeSet<String>();
					idList3.clear();
					for (int i = 0; i < mEventTypeItemList.size(); i++) {
						EventTypeItem mEventTypeItem = mEventTypeItemList.get(i);
						if (mTreeSet.add(mEventTypeItem.getTypeName())) {
							idList3.add(mEventTypeItem.getTypeId());
							spinnerList3.add(mEventTypeItem.getTypeName());
						}
					}
				}
			});
			return "5";
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// After a fetch, names are de-duplicated from the saved rows in the same way; idList3
			// was filled during parsing.
			if ("0".equals(result)) {
				List<EventTypeItem> mEventTypeItemList = mFinalDb.findAll(EventTypeItem.class);
				TreeSet<String> mTreeSet = new TreeSet<String>();
				for (int i = 0; i < mEventTypeItemList.size(); i++) {
					EventTypeItem mEventTypeItem= mEventTypeItemList.get(i);
					if (mTreeSet.add(mEventTypeItem.getTypeName())) {
						spinnerList3.add(mEventTypeItem.getTypeName());
					}
				}
				spinnerAdapter3.notifyDataSetChanged();
			}else if("5".equals(result)){
				spinnerAdapter3.notifyDataSetChanged();
			}
			else if ("3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage,Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败",Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * 上传图片
	 */
	private class UpLoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Uploads tempFile with the same URL form as the camera upload thread, but with no
			// wait on isUpload.
			String fileName = tempFile.getName();
			String url = "http://server.example:8080/volunteer/mobile/upload?"
					+ "filename=" + fileName + "&uuid=" + mSpUtil.getmUuid()
					+ "&type=Event";
			File mFile = new File(tempFile.getAbsolutePath());
			UploadFile mUploadFile = new UploadFile();
			return mUploadFile.upLoadFile(mFile, null, url);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mDialog4.isShowing()) {
				mDialog4.dismiss();
			}
			// The same quoted "success" reply is required here as in the upload thread.
			if ("\"success\"".equals(result)) {
				ToastUtil.showToastView(EventEntryActivity.this, "上传成功",Toast.LENGTH_SHORT);
			} else{
				ToastUtil.showToastView(EventEntryActivity.this, "与服务器连接请求失败",Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}
	}
}
