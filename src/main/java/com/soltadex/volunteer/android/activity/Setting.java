/*
 * Builds the settings panel from a layout and wires it up, and the constructor must fill the view
 * fields before it attaches listeners to them. A stored update flag decides whether the badge
 * shows. The About Us and Feedback rows open their screens in a nested sliding layer, the
 * application form row replaces the contents of the host layer, and Help starts a separate image
 * activity. Logout asks for confirmation, then stops push, clears the stored examine value and the
 * cached users, and closes the layers or finishes the activity. The class listens to the nested
 * layer so that it can re-enable sliding on the host layer when that layer closes.
 */
package com.soltadex.volunteer.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.util.UpdateManager;
import com.soltadex.volunteer.android.view.SlidingLayer;

/**
 * 设置
 */
public class Setting implements SlidingLayer.OnInteractListener{
	
	/**
	 * mSlidingLayer hosts this panel, and mSlidingLayer0 may be null; the logout handler depends
	 * on that null. The shared preferences and the database come from the application singleton,
	 * so they exist before any click handler runs.
	 */
	protected Setting(Context context,SlidingLayer mSlidingLayer,SlidingLayer mSlidingLayer0,Activity activity){
		this.mActivity = activity;
		this.mContext = context;
		this.mSlidingLayer = mSlidingLayer;
		this.mSlidingLayer0 = mSlidingLayer0;
		this.mSpUtil = AppContext.getInstance().getSpUtil();
		this.mFinalDb = AppContext.getInstance().getfDb();
		this.mView = LayoutInflater.from(context).inflate(R.layout.setting_home_detil, null);
		findviewbyid();
		setlistener();
	}
	
	private Activity mActivity;
	private Context mContext;
	private View mView ;
	private ImageView title_left;
	private TextView title;
	private Button bt_logout;
	private TextView homepage_unreadmsg;
	
	private SharePreferenceUtil mSpUtil;
	private FinalDb mFinalDb ;
	private SlidingLayer mSlidingLayer;
	private SlidingLayer mSlidingLayer0;
	/**
	 * Nested layer taken from this panel's own layout, which holds the About Us and Feedback
	 * screens; this object is registered as its interaction listener.
	 */
	private SlidingLayer mSlidingLayer5;
	/**列表控件**/
	private LinearLayout setting_update;
	private LinearLayout setting_me_message;
	private LinearLayout setting_with_us;
	private LinearLayout setting_help;
	private LinearLayout setting_feedback;
	private Users users;
	
	public void findviewbyid(){
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		mSlidingLayer5 = (SlidingLayer) mView.findViewById(R.id.right_sliding_layer5);  
    	// Registering here lets onClosed restore sliding on the host layer after a nested screen
    	// is dismissed.
    	mSlidingLayer5.setOnInteractListener(this);
		title = (TextView) mView.findViewById(R.id.title);
		bt_logout = (Button) mView.findViewById(R.id.bt_logout);
		title.setText("设置");
		setting_update = (LinearLayout) mView.findViewById(R.id.setting_update);
		setting_me_message = (LinearLayout) mView.findViewById(R.id.setting_me_message);
		setting_with_us = (LinearLayout) mView.findViewById(R.id.setting_with_us);
		setting_help = (LinearLayout) mView.findViewById(R.id.setting_help);
		setting_feedback = (LinearLayout) mView.findViewById(R.id.setting_feedback);
		homepage_unreadmsg = (TextView) mView.findViewById(R.id.homepage_unreadmsg2);
		// The flag is read once, when the view is built, so the badge doesn't change until a new
		// Setting is created; GONE also frees the badge's space in the layout.
		if(mSpUtil.getIsUpdated()){
			homepage_unreadmsg.setVisibility(View.VISIBLE);
		}else{
			homepage_unreadmsg.setVisibility(View.GONE);
		}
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
		
		bt_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog();
			}
		});
		/**软件更新**/
		setting_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a fresh update check through the shared UpdateManager.
				UpdateManager.getUpdateManager().checkAppUpdate(mContext,true,null);
			}
		});
		
		/**关于我们**/
		setting_with_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer5.removeAllViews();
				if(!mSlidingLayer5.isOpened()){
					// Host sliding is turned off while a nested screen is open, so that swipes
					// don't drag the settings panel underneath; onClosed turns it back on.
					mSlidingLayer.setSlidingEnabled(false);
					WithUs mWithUs = new WithUs(mContext,mSlidingLayer5);
					mSlidingLayer5.addView(mWithUs.getView());
					mSlidingLayer5.openLayer(true);
				}
			}
		});
		/**反馈**/
		setting_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer5.removeAllViews();
				if(!mSlidingLayer5.isOpened()){
					mSlidingLayer.setSlidingEnabled(false);
					FeedBack mFeedBack = new FeedBack(mContext,mSlidingLayer5);
					mSlidingLayer5.addView(mFeedBack.getView());
					mSlidingLayer5.openLayer(true);
				}
			}
		});
		/**申请表**/
		setting_me_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						// The application form, built with type 1, takes the place of this
						// settings view inside the host layer instead of stacking in the nested
						// layer.
						mSlidingLayer.removeAllViews();
						ApplicationForm mApplicationForm = new ApplicationForm(mContext,mSlidingLayer,1);
						mSlidingLayer.addView(mApplicationForm.getView());
						mSlidingLayer.openLayer(true);
			}
		});
		/**帮助**/
		setting_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help shows a help image from under VOLUNTEER_PATH in its own activity with a
				// fade transition; the cast below requires the constructor's context to be an
				// Activity.
				Intent intent = new Intent();
				intent.setClass(mContext, ImageViewActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("url", AppContext.VOLUNTEER_PATH+"/help.png");
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
	}
	
	/**
	 * Shows the logout confirmation; cancelling only closes the dialog and changes no state.
	 */
	private void dialog() {     
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);     
        builder.setMessage("您确定要退出吗?");     
        builder.setPositiveButton("确定",     
                new DialogInterface.OnClickListener() {     
                    @Override    
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    	// Logout first stops push delivery, then empties the stored examine value,
                    	// then removes the cached Users records, and only after that closes the
                    	// views.
                    	JPushInterface.stopPush(mContext);//极光停止推送服务
                    	mSpUtil.setExamine("");//登出设置是否审核通过的值为空
                    	mFinalDb.deleteByWhere(Users.class, "");//删除用户缓存
                    	if(mSlidingLayer.isOpened()){
                			mSlidingLayer.closeLayer(true);
                		}
        				// When an outer layer was supplied, logging out closes it to uncover the
        				// screen below it; with no outer layer this panel belongs directly to the
        				// activity, so the activity is finished.
        				if(mSlidingLayer0 != null){
        					if(mSlidingLayer0.isOpened()){
        						mSlidingLayer0.closeLayer(true);
        					}
        				}else{
        					mActivity.finish();
        				}
                    }    
                });     
           
        builder.setNegativeButton("取消",    
                new DialogInterface.OnClickListener() {     
                    @Override    
                    public void onClick(DialogInterface dialog, int which) {     
                    	dialog.cancel();     
                  }     
                });     
        builder.create().show();
    }

	public View getView(){
		return mView;
	}

	/**
	 * The open and opened callbacks of the nested layer do nothing; only closing needs handling.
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

	/**
	 * Runs when the nested layer has finished closing, and undoes the disable done by the About Us
	 * and Feedback handlers.
	 */
	@Override
	public void onClosed() {
		mSlidingLayer.setSlidingEnabled(true);
	}
}
