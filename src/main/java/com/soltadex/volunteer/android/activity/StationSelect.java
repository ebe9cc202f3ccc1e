package com.soltadex.volunteer.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.adapter.StationSelectAdapter;
import com.soltadex.volunteer.android.bean.StationSelectItem;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;
import com.soltadex.volunteer.android.view.XListView;

import java.util.ArrayList;

/**
 * 选择地铁
 */
public class StationSelect{
	
	/**
	 * type 0:选择路线  其他:选择车站
	 */
	protected StationSelect(Context context,SlidingLayer mSlidingLayer,int type){
		// mtype has to be set before findviewbyid runs, because that method reads it to pick the
		// title and the list contents.
		this.mSlidingLayer = mSlidingLayer;
		this.mContext = context;
		this.mtype = type;
		this.mSpUtil = AppContext.getInstance().getSpUtil();
		this.mFinalDb = AppContext.getInstance().getfDb();
		this.mView = LayoutInflater.from(context).inflate(R.layout.station_select, null);
		findviewbyid();
		setlistener();
	}

	private SlidingLayer mSlidingLayer;
	private Context mContext;
	private View mView ;
	private ImageView title_left;
	private TextView title;
	private LoadingDialog mDialog;
	/**列表相关**/
	private XListView mlistView;
	private StationSelectAdapter mStationSelectAdapter;
	private ArrayList<StationSelectItem> datalist;
	
	private SharePreferenceUtil mSpUtil;
	private FinalDb mFinalDb ;
	/**
	 * The default of 0 is always replaced by the constructor argument.
	 */
	private int mtype = 0;
	
	public void findviewbyid(){
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		mlistView = (XListView) mView.findViewById(R.id.notice_listView);
		// The entries are built in memory and never fetched, so both pull gestures are turned off.
		mlistView.setPullLoadEnable(false);
		mlistView.setPullRefreshEnable(false);
		datalist = new ArrayList<StationSelectItem>();
		// Only 0 selects routes; any other value, for example 1 or -1, gives the station list.
		if(mtype == 0){
			title.setText("选择路线");
			StationSelectItem mStationSelectItem = new StationSelectItem();
			mStationSelectItem.setTitle("13号线");
			datalist.add(mStationSelectItem);
		}else{
			title.setText("选择车站");
			StationSelectItem mStationSelectItem = new StationSelectItem();
			mStationSelectItem.setTitle("金运路");
			StationSelectItem mStationSelectItem1 = new StationSelectItem();
			mStationSelectItem1.setTitle("金沙江西路");
			StationSelectItem mStationSelectItem2 = new StationSelectItem();
			mStationSelectItem2.setTitle("丰庄");
			StationSelectItem mStationSelectItem3 = new StationSelectItem();
			mStationSelectItem3.setTitle("祁连山南路");
			StationSelectItem mStationSelectItem4 = new StationSelectItem();
			mStationSelectItem4.setTitle("真北路");
			StationSelectItem mStationSelectItem5 = new StationSelectItem();
			mStationSelectItem5.setTitle("大渡河路");
			StationSelectItem mStationSelectItem6 = new StationSelectItem();
			mStationSelectItem6.setTitle("金沙江路");
			// The order in which entries are added is the order they appear in the list.
			datalist.add(mStationSelectItem);
			datalist.add(mStationSelectItem1);
			datalist.add(mStationSelectItem2);
			datalist.add(mStationSelectItem3);
			datalist.add(mStationSelectItem4);
			datalist.add(mStationSelectItem5);
			datalist.add(mStationSelectItem6);
		}
		// The adapter gets the host sliding layer as well as the data, so item handling can act on
		// this panel's layer.
		mStationSelectAdapter = new StationSelectAdapter(datalist, mContext, mSlidingLayer);
		mlistView.setAdapter(mStationSelectAdapter);
	}
	
	public void setlistener(){
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSlidingLayer.isOpened()){
					mSlidingLayer.closeLayer(true);
				}
				// The shared selected-station value is set to an empty string on every back tap,
				// even when the layer was already closed.
				AppContext.SELECTSTATION = "";
			}
		});
	}

	public View getView(){
		return mView;
	}
}
