/*
 * Shows a paged list of point records stored in a local table and refreshed from a server. On
 * start, GetPointDetailTask posts to the server, saves each returned "content" item, and on
 * success calls updateData. updateData filters the stored rows by an optional date range and by
 * the Spare2 value of the selected tab, then fills the list one page at a time. The paging
 * buttons, the three tabs and the date popup all share pageNo, pageSize, pageLength, totalSize and
 * selectMenu, changing them before calling updateData. Dates come from three wheels in one shared
 * popup view, and getYear, getMoon and getDay must run in that order because getDay parses syear
 * and smoon.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.adapter.InterrgralDetailedAdapter;
import com.soltadex.volunteer.android.bean.InterrgralDetailedItem;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.TheDates;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.View_Util;
import com.soltadex.volunteer.android.view.XListView;
import com.soltadex.volunteer.android.widget.wheel.ArrayWheelAdapter;
import com.soltadex.volunteer.android.widget.wheel.NumericWheelAdapter;
import com.soltadex.volunteer.android.widget.wheel.OnWheelChangedListener;
import com.soltadex.volunteer.android.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntergralDetailedActivity extends ABaseActivity {
	private ArrayList<InterrgralDetailedItem> datalist;
	private TextView intergral_start_date, intergral_end_date,
			intergral_all, intergral_out, intergral_in, detailed_page, iv_date;
	private ImageView detailed_last, detailed_first, close, sure;
	private Button detailed_up, detailed_down;

	/**
	 * sday, smoon and syear hold the wheel values as strings and are read by the sure button; cday
	 * is the result of getSday; popWhich names the field that opened the popup, and while it
	 * matches neither field, sure writes no date.
	 */
	private String sday, smoon, syear, cday = "", popWhich = "";
	/**
	 * pageSize is rows per page, replaced from the screen height in initView; totalSize is the
	 * number of rows that match the current filter; selectMenu 2 means no Spare2 filter, while 1
	 * and 0 are written into the Spare2 condition in updateData.
	 */
	private Integer pageSize = 6, totalSize = 1, screenHegih = 400,
			pageNo = 1, pageLength = 1, selectMenu = 2;
	private XListView mlistView;
	private InterrgralDetailedAdapter mInterrgralDetailedAdapter;
	private FinalDb mFinalDb;
	private SharePreferenceUtil mSpUtil;
	private LoadingDialog mDialog;
	private PopupWindow pop;
	private View popview;
	private WheelView yearWheel, monthWheel, dayWheel;
	private ArrayWheelAdapter mArrayWheelAdapter;
	private List<String> years = new ArrayList<String>();
	private List<String> days = new ArrayList<String>();
	private String[] strarr;
	private NumericWheelAdapter nAdapter;
	/** 滚轮监听只在第一次打开时添加 **/
	private boolean wheelListened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		mFinalDb = AppContext.getInstance().getfDb();
		setContentView(R.layout.intergral_detailed);
		mDialog = new LoadingDialog(this, R.style.dialog);
		// The loading dialog stays up until onPostExecute dismisses it, on success and on failure
		// alike.
		mDialog.show();
		initTitle();
		initView();
		// initData starts the network task, whose result calls updateData, so the views and
		// adapter set up in initView must already exist.
		initData();
	}

	private void initTitle() {
		super.initCommonTitle();
		title.setText("积分明细");
	}

	private void initView() {
		mlistView = (XListView) findViewById(R.id.intergral_listView);
		intergral_start_date = (TextView) findViewById(R.id.intergral_start_date);
		intergral_end_date = (TextView) findViewById(R.id.intergral_end_date);
		detailed_up = (Button) findViewById(R.id.detailed_up);
		detailed_down = (Button) findViewById(R.id.detailed_down);
		detailed_last = (ImageView) findViewById(R.id.detailed_last);
		detailed_first = (ImageView) findViewById(R.id.detailed_first);
		intergral_all = (TextView) findViewById(R.id.intergral_all);
		intergral_out = (TextView) findViewById(R.id.intergral_out);
		intergral_in = (TextView) findViewById(R.id.intergral_in);
		detailed_page = (TextView) findViewById(R.id.detailed_page);
		// Pull to refresh and pull to load are off, so only the page buttons below move through
		// the rows.
		mlistView.setPullLoadEnable(false);
		mlistView.setPullRefreshEnable(false);
		// updateData clears and refills this same list, then calls notifyDataSetChanged, so the
		// field must keep pointing at the list given to the adapter.
		datalist = new ArrayList<InterrgralDetailedItem>();
		mInterrgralDetailedAdapter = new InterrgralDetailedAdapter(datalist,
				this);
		mlistView.setAdapter(mInterrgralDetailedAdapter);
		LayoutInflater layoutInflater = LayoutInflater
				.from(IntergralDetailedActivity.this);
		// The popup view is inflated once, and every PopupWindow created by the two date fields
		// shows this same view and its wheels.
		popview = layoutInflater.inflate(R.layout.select_pop_dates,
				null);
		yearWheel = (WheelView) popview.findViewById(R.id.lv_1);
		monthWheel = (WheelView) popview.findViewById(R.id.lv_2);
		dayWheel = (WheelView) popview.findViewById(R.id.lv_3);
		iv_date = (TextView) popview.findViewById(R.id.iv_date);
		sure = (ImageView) popview.findViewById(R.id.iv_sure);
		close = (ImageView) popview.findViewById(R.id.iv_close);
		// The screen height is converted to dp, and each band of about 100 dp gives one row per
		// page: 640 dp gives 6 and 850 dp gives 8. A height between bands, such as 595, or outside
		// 500 to 1290 keeps the initial 6.
		screenHegih = View_Util.px2dip(IntergralDetailedActivity.this,
				View_Util.getScreenHeight(this));
		// page size depends on the screen height in dp
		if (screenHegih >= 600 && screenHegih <= 690) {
			pageSize = 6;
		} else if (screenHegih >= 500 && screenHegih <= 590) {
			pageSize = 5;
		} else if (screenHegih >= 700 && screenHegih <= 790) {
			pageSize = 7;
		} else if (screenHegih >= 800 && screenHegih <= 890) {
			pageSize = 8;
		} else if (screenHegih >= 900 && screenHegih <= 990) {
			pageSize = 9;
		} else if (screenHegih >= 1000 && screenHegih <= 1090) {
			pageSize = 10;
		} else if (screenHegih >= 1100 && screenHegih <= 1190) {
			pageSize = 11;
		} else if (screenHegih >= 1200 && screenHegih <= 1290) {
			pageSize = 12;
		}
		detailed_up.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Going back from page 1 gives 0, which wraps to pageLength. With 3 pages, page 1
				// goes to 3.
				pageNo = pageNo - 1;
				if (pageNo > pageLength) {
					pageNo = 1;
				}
				if (pageNo < 1) {
					pageNo = pageLength;
				}
				updateData(selectMenu);
			}
		});
		detailed_down.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Going forward past the last page wraps to 1. With 3 pages, page 3 goes to 4 and
				// then to 1.
				pageNo = pageNo + 1;
				if (pageNo > pageLength) {
					pageNo = 1;
				}
				if (pageNo < 1) {
					pageNo = pageLength;
				}
				updateData(selectMenu);
			}
		});
		detailed_last.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pageNo = pageLength;
				updateData(selectMenu);
			}
		});
		detailed_first.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pageNo = 1;
				updateData(selectMenu);
			}
		});
		sure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(smoon=="1" || smoon=="2" || smoon=="3" || smoon=="4" || smoon=="5" || smoon=="6" || smoon=="7" || smoon=="8" || smoon=="9"){
					smoon = "0"+smoon;
				}
				if(sday=="1" || sday=="2" || sday=="3" || sday=="4" || sday=="5" || sday=="6" || sday=="7" || sday=="8" || sday=="9"){
					sday = "0"+sday;
				}
				// The chosen date is written as year-month-day into whichever field opened the
				// popup.
				if (popWhich.equals("intergral_start_date")) {
					intergral_start_date
							.setText(syear + "-" + smoon + "-" + sday);
				} else if (popWhich.equals("intergral_end_date")) {
					intergral_end_date
							.setText(syear + "-" + smoon + "-" + sday);
				}
				
				// The list is reloaded from page 1 only once both start and end dates are set;
				// otherwise the popup just closes.
				if (!"".equals(intergral_end_date.getText().toString())
						&& !"".equals(intergral_start_date.getText().toString())) {
					pageNo = 1;
					updateData(selectMenu);
				}
				pop.dismiss();
			}
		});
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		intergral_start_date.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any popup already showing is closed first. The new PopupWindow reuses the same
				// popview, so the wheels are the ones created in initView, and their listeners the
				// ones added at the first opening.
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				iv_date.setText("请选择开始日期");
				pop = new PopupWindow(popview, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				pop.setBackgroundDrawable(new PaintDrawable());
				pop.setOutsideTouchable(true);
				pop.setFocusable(true);
				pop.showAtLocation((View)
						IntergralDetailedActivity.this
								.findViewById(R.id.intergral_start_date),
						Gravity.BOTTOM, 0, 0);
				// Each opening resets the year wheel, reads the month wheel as it stands, and
				// rebuilds the day wheel for that year and month.
				getYear();
				getMoon();
				getDay(syear, smoon);
				// popWhich is set here so that the sure button knows which field to fill.
				popWhich = "intergral_start_date";
			}
		});

		intergral_end_date.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				iv_date.setText("请选择结束日期");
				pop = new PopupWindow(popview, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				pop.setBackgroundDrawable(new PaintDrawable());
				pop.setOutsideTouchable(true);
				pop.setFocusable(true);
				pop.showAtLocation((View)
						IntergralDetailedActivity.this
								.findViewById(R.id.intergral_end_date),
						Gravity.BOTTOM, 0, 0);
				getYear();
				getMoon();
				getDay(syear, smoon);
				popWhich = "intergral_end_date";
			}
		});

		intergral_all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// setColorBackground resets all three tabs to the plain look, then the tapped tab
				// alone is highlighted.
				setColorBackground();
				intergral_all.setBackgroundResource(R.color.appcolor);
				intergral_all.setTextColor(0xffffffff);
				selectMenu = 2;
				pageNo = 1;
				updateData(selectMenu);
			}
		});
		intergral_out.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setColorBackground();
				intergral_out.setBackgroundResource(R.color.appcolor);
				intergral_out.setTextColor(0xffffffff);
				// Tab value 1 keeps only rows whose Spare2 is '1' and goes back to page 1.
				selectMenu = 1;
				pageNo = 1;
				updateData(selectMenu);
			}
		});
		intergral_in.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setColorBackground();
				intergral_in.setBackgroundResource(R.color.appcolor);
				intergral_in.setTextColor(0xffffffff);
				// Tab value 0 keeps only rows whose Spare2 is '0'.
				selectMenu = 0;
				pageNo = 1;
				updateData(selectMenu);
			}
		});
	}

	@SuppressLint("NewApi")
	private void initData() {
		setColorBackground();
		// The tab highlighted at start matches the initial selectMenu of 2, which means all rows.
		intergral_all.setBackgroundResource(R.color.appcolor);
		intergral_all.setTextColor(0xffffffff);
		GetPointDetailTask mGetPointDetailTask = new GetPointDetailTask();
		// executeOnExecutor with the thread pool runs the task in parallel rather than on the
		// serial default; this call needs API 11, which the NewApi suppression covers.
		mGetPointDetailTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void setColorBackground() {
		intergral_all.setBackgroundResource(R.drawable.edittext_bg);
		intergral_out.setBackgroundResource(R.drawable.edittext_bg);
		intergral_in.setBackgroundResource(R.drawable.edittext_bg);
		intergral_all.setTextColor(getResources().getColor(R.color.appcolor));
		intergral_out.setTextColor(getResources().getColor(R.color.appcolor));
		intergral_in.setTextColor(getResources().getColor(R.color.appcolor));
	}

	/**
	 * 获取积分明细
	 * 
	 */
	private class GetPointDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String mUrl = "http://server.example:8080/app/mobile/getPointDetail";
			// The request is sent with an empty parameter map.
			Map<String, String> param = new HashMap<String, String>();
			String result = new PostRequest(null, false).newDoReq(mUrl, param);
			String resultCode = null;
			try {
				// An empty response gives "1". A response of "2", or any parse or field error,
				// gives "2". "0" comes only when every item is saved, and onPostExecute treats
				// every other code as failure.
				if ("".equals(result)) {
					resultCode = "1";
				} else if ("2".equals(result)) {
					resultCode = "2";
				} else {
					resultCode = "2";
					try {
						JSONObject objectAll = new JSONObject(result);
						if (objectAll.getString("status").equals("success")) {
							// resultCode becomes "0" only after the loop, so a missing "content" or an
							// exception on an item leaves "2". A missing "status", or a status
							// other than "success", leaves "2" too. The stored rows are deleted
							// only once "content" is read.
							JSONArray mJSONArray = objectAll
									.getJSONArray("content");
							mFinalDb.deleteByWhere(
									InterrgralDetailedItem.class, "");
							// totalSize is set from the download here, but updateData replaces it
							// with the count that matches the current filter.
							totalSize = mJSONArray.length();

							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject mJSONObject = mJSONArray
										.getJSONObject(i);
								InterrgralDetailedItem mInterrgralDetailedItem = new InterrgralDetailedItem();
								// Each item maps reason to content, createdAt to time, point to
								// action, type to Spare1 and isDeduct to Spare2. The tabs filter
								// on Spare2.
								mInterrgralDetailedItem
										.setContent(mJSONObject
												.getString("reason"));
								mInterrgralDetailedItem
										.setTime(mJSONObject.getString("createdAt"));
								mInterrgralDetailedItem.setAction(mJSONObject
										.getString("point"));
								mInterrgralDetailedItem.setSpare1(mJSONObject.getString("type"));
								mInterrgralDetailedItem.setSpare2(mJSONObject.getString("isDeduct"));
								// Items are saved one at a time, so an error partway through keeps
								// the rows already saved while the result stays "2".
								mFinalDb.save(mInterrgralDetailedItem);
							}
							resultCode = "0";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable e) {
			}
			return resultCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				// datalist is cleared here on the UI thread, and updateData refills it.
				datalist.clear();
				// After a successful download the view goes back to page 1, keeping the tab
				// selected by then.
				pageNo = 1;
				updateData(selectMenu);
			} else {
				ToastUtil.showToastView(IntergralDetailedActivity.this,
						"与服务器连接请求失败", 0);
			}
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a where clause from the filters in effect, counts the matching rows into totalSize,
	 * loads one page into datalist and updates the page label. ifnum counts the conditions added
	 * so far.
	 */
	public void updateData(int type) {
		datalist.clear();
		StringBuffer sql1 = new StringBuffer();
		int ifnum = 0;
		if (!"".equals(intergral_end_date.getText().toString())
				&& !"".equals(intergral_start_date.getText().toString())) {
			// Times are compared as text from the start date at 00:00 to the end date at 24:00, so
			// the stored time strings must sort in the same year-month-day order.
			sql1.append(" time  >='"
					+ intergral_start_date.getText().toString()
					+ " 00:00' and time <= '"
					+ intergral_end_date.getText().toString() + " 24:00'");
			ifnum++;
		}
		// For tabs 0 and 1 the Spare2 condition is added, joined with " and " when a date range is
		// already present.
		if (type == 0 || type == 1) {
			if (ifnum == 1) {
				sql1.append(" and ");
			}
			sql1.append(" Spare2='" + type + "'");
			List<InterrgralDetailedItem> totalSizeList = mFinalDb.findAllByWhere(InterrgralDetailedItem.class, sql1.toString());
			totalSize = totalSizeList.size();
			// The offset is (pageNo - 1) * pageSize: page 3 with 6 rows gives "limit 12,6", which
			// means rows 13 to 18 in id order.
			datalist.addAll(mFinalDb.findTable(
					InterrgralDetailedItem.class,
					"com_soltadex_volunteer_android_bean_InterrgralDetailedItem where"
							+ sql1.toString() + " order by id limit "
							+ (pageNo - 1) * pageSize + "," + pageSize));
			// Raising ifnum here stops the unfiltered query below from also running and adding a
			// second page.
			ifnum++;
		} else if (ifnum == 1) {
			List<InterrgralDetailedItem> totalSizeList = mFinalDb.findAllByWhere(InterrgralDetailedItem.class, sql1.toString());
			totalSize = totalSizeList.size();
			datalist.addAll(mFinalDb.findTable(
					InterrgralDetailedItem.class,
					"com_soltadex_volunteer_android_bean_InterrgralDetailedItem where"
							+ sql1.toString() + " order by id limit "
							+ (pageNo - 1) * pageSize + "," + pageSize));
		}
		// With no date range and the all tab, the page query has no where clause.
		if (ifnum == 0) {
			List<InterrgralDetailedItem> totalSizeList = mFinalDb.findAllByWhere(InterrgralDetailedItem.class, sql1.toString());
			totalSize = totalSizeList.size();
			datalist.addAll(mFinalDb.findTable(
					InterrgralDetailedItem.class,
					"com_soltadex_volunteer_android_bean_InterrgralDetailedItem order by id limit "
							+ (pageNo - 1) * pageSize + "," + pageSize));
		}
		mInterrgralDetailedAdapter.notifyDataSetChanged();
		// pageLength is totalSize divided by pageSize, rounded up, and never less than 1. With 6
		// rows per page: 13 rows gives 2 and then 3; 12 gives 2; 6 gives 1; 0 or 4 gives 0, which
		// becomes 1.
		pageLength = totalSize / pageSize;
		if (pageLength == 0 || totalSize == pageSize) {
			pageLength = 1;
		}
		if (totalSize > pageSize && totalSize % pageSize > 0) {
			pageLength += 1;
		}
		detailed_page.setText("当前第" + pageNo + "/" + pageLength + "页");
	}

	// 返回监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key finishes the activity, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);

	}
	public void getYear() {
		// The year wheel is rebuilt from TheDates.getYear on each opening, and index 83 is
		// selected each time before syear is read from it.
		years = TheDates.getYear();
		strarr = new String[years.size()];
		mArrayWheelAdapter = new ArrayWheelAdapter<String>(
				years.toArray(strarr), years.size());
		yearWheel.setAdapter(mArrayWheelAdapter);
		yearWheel.setCurrentItem(83);
		syear = yearWheel.getAdapter().getItem(yearWheel.getCurrentItem());

		// Listeners are added only while wheelListened is false. getDay sets it at the end of the
		// first opening, so all three wheels get exactly one listener each.
		if (!wheelListened) {
			yearWheel.addChangingListener(new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// Changing the year rebuilds the day wheel, because the number of days in
					// February depends on the year.
					syear = yearWheel.getAdapter().getItem(newValue);
					days.clear();
					getDay(syear, smoon);
				}
			});
		}
	}

	public void getMoon() {
		// Months run 1 to 12 in "%02d" form, so smoon is "01" to "12", and Integer.parseInt still
		// reads that form in getDay.
		nAdapter = new NumericWheelAdapter(1, 12, "%02d");
		monthWheel.setAdapter(nAdapter);
		monthWheel.setCyclic(true);
		smoon = monthWheel.getAdapter().getItem(monthWheel.getCurrentItem());
		if (!wheelListened) {
			monthWheel.addChangingListener(new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					smoon = monthWheel.getAdapter().getItem(newValue);
					getDay(syear, smoon);
				}
			});
		}
	}

	/**
	 * Stores the given year and month in the fields, then rebuilds the day wheel from 1 to the
	 * month's length from getSday. The month listener calls this whenever the month changes.
	 */
	public void getDay(String syear, String smoon) {
		this.syear = syear;
		this.smoon = smoon;
		nAdapter = new NumericWheelAdapter(1, Integer.parseInt(getSday(
				Integer.parseInt(syear), Integer.parseInt(smoon))), "%02d");
		dayWheel.setAdapter(nAdapter);
		dayWheel.setCyclic(true);
		// sday is read again from the new adapter, so it always names a day that exists in the
		// chosen month.
		sday = dayWheel.getAdapter().getItem(dayWheel.getCurrentItem());
		if (!wheelListened) {
			wheelListened = true;
			dayWheel.addChangingListener(new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					sday = dayWheel.getAdapter().getItem(newValue);
				}
			});
		}
	}

	/**
	 * Returns the number of days in the month as text. February has 29 days in a year divisible by
	 * 400, or divisible by 4 but not by 100; a year divisible by 100 but not by 400 gives 28. A
	 * month outside 1 to 12 returns whatever cday held before.
	 */
	public String getSday(int syear, int smoon) {
		if (smoon == 1 || smoon == 3 || smoon == 5 || smoon == 7 || smoon == 8
				|| smoon == 10 || smoon == 12) {
			cday = "31";
		} else if (smoon == 4 || smoon == 6 || smoon == 9 || smoon == 11) {
			for (int i = 1; i <= 30; i++) {
				cday = "30";
			}
		} else if ((smoon == 2) && ((syear % 400 == 0)
				|| ((syear % 4 == 0) && (syear % 100 != 0)))) {
			for (int i = 1; i <= 29; i++) {
				cday = "29";
			}
		} else if ((smoon == 2) && (syear % 400 != 0)) {
			for (int i = 1; i <= 28; i++) {
				cday = "28";
			}
		}
		return cday;
	}
}
