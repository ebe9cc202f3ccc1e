/*
 * Builds the panel shown while the user's volunteer application is under review, choosing one of
 * three layouts from the stored examine value. The constructor disables sliding on the parent
 * layer and registers this instance as MyReceiver's static message handler. Receiver callbacks are
 * sent through a Handler, which closes the parent layer, stores a new examine value and opens the
 * login screen. Depending on the layout, the controls open asset pages in Html5Activity, swap the
 * parent layer's content for an ApplicationForm, or open Notice or Setting in the inner layer
 * mSlidingLayer4.
 */
package com.soltadex.volunteer.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.receiver.MyReceiver;
import com.soltadex.volunteer.android.view.SlidingLayer;

public class Isexamine implements SlidingLayer.OnInteractListener,MyReceiver.GetNewMessageHandler{
	
	private ImageView title_left;
	private SlidingLayer mSlidingLayer;
	private Context mContext;
	private View mView;
	private FinalDb fdb;
	private SharePreferenceUtil mSpUtil;
	private SlidingLayer mSlidingLayer4;
	private ImageView examine_notice;
	private ImageView examine_setting;
	private TextView title;
	private Button examine_registration;
	private Button add_form;
	private TextView examine_shenqing;
	private TextView examine_guanli;
	private TextView examine_chengnuoshu;
	private Users users;
	protected Isexamine(Context context,SlidingLayer slidingLayer){
		mContext=context;
		mSlidingLayer= slidingLayer;
		// Sliding on the parent layer stays off while this panel is shown; the settings button
		// switches it off again.
		mSlidingLayer.setSlidingEnabled(false);
		mSpUtil = AppContext.getInstance().getSpUtil();
		fdb = AppContext.getInstance().getfDb();
		// The reference is static, so the most recently built instance replaces any earlier one as
		// the receiver's callback target.
		MyReceiver.mGetNewMessageHandler=this;
		// The examine value must be "001", "003" or "004". With any other value mView stays null
		// and the first findViewById in findviewbyid throws.
		if(mSpUtil.getExamine().equals("001")){
		mView =LayoutInflater.from(context).inflate(R.layout.examine, null);
		}else if(mSpUtil.getExamine().equals("003")){
		mView =LayoutInflater.from(context).inflate(R.layout.examine2, null);
		}else if(mSpUtil.getExamine().equals("004")){
			mView =LayoutInflater.from(context).inflate(R.layout.examine3, null);
		}
		findviewbyid();
		setlistener();
	}
	public void findviewbyid(){
		title_left=(ImageView) mView.findViewById(R.id.title_left);
		// The back arrow is hidden, so this panel has no close control of its own.
		title_left.setVisibility(View.INVISIBLE);
		mSlidingLayer4= (SlidingLayer) mView.findViewById(R.id.right_sliding_layer4);
		mSlidingLayer4.setOnInteractListener(this);
		title=(TextView) mView.findViewById(R.id.title);
		examine_notice=(ImageView) mView.findViewById(R.id.examine_notice);
		examine_setting=(ImageView) mView.findViewById(R.id.examine_setting);
		// Re-reads the same value with the same three branches as the constructor, so each branch
		// looks up only the ids present in the layout it inflated.
		if(mSpUtil.getExamine().equals("001")){
			title.setText("等待审核");
			examine_shenqing=(TextView) mView.findViewById(R.id.examine_shenqing);
			examine_guanli=(TextView) mView.findViewById(R.id.examine_guanli);
			examine_chengnuoshu=(TextView) mView.findViewById(R.id.examine_chengnuoshu);
			examine_shenqing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Only a url is passed, so Html5Activity gets no title or value extra.
					intent.putExtra("url", "file:///android_asset/zhaomujianzhang.htm");
					intent.setClass(mContext, Html5Activity.class);
					mContext.startActivity(intent);
				}
			});
			examine_guanli.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("url", "file:///android_asset/zyzglbf.htm");
					intent.setClass(mContext, Html5Activity.class);
					mContext.startActivity(intent);
				}
			});
			examine_chengnuoshu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("url", "file:///android_asset/zyzcns.htm");
					intent.setClass(mContext, Html5Activity.class);
					mContext.startActivity(intent);
				}
			});
		}else if(mSpUtil.getExamine().equals("003")){
		    title.setText("审核未通过");
			examine_registration=(Button) mView.findViewById(R.id.examine_registration);
			examine_registration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces whatever the parent layer holds with a new ApplicationForm (third
					// argument 0) and opens the layer animated.
					mSlidingLayer.removeAllViews();
					ApplicationForm  mApplicationForm = new ApplicationForm(mContext,mSlidingLayer,0);
					mSlidingLayer.addView(mApplicationForm.getView());
					mSlidingLayer.openLayer(true);
				}
			});
		}else if(mSpUtil.getExamine().equals("004")){
			title.setText("完善申请表");
			add_form=(Button) mView.findViewById(R.id.add_form);
			add_form.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSlidingLayer.removeAllViews();
					ApplicationForm  mApplicationForm = new ApplicationForm(mContext,mSlidingLayer,0);
					mSlidingLayer.addView(mApplicationForm.getView());
					mSlidingLayer.openLayer(true);
				}
			});
		}
	}
	public void setlistener(){
		examine_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inner layer is cleared before the open check. A new Notice is added only
				// while the layer is closed.
				mSlidingLayer4.removeAllViews();
				if(!mSlidingLayer4.isOpened()){
					Notice mNotice= new Notice(mContext,mSlidingLayer4);
					mSlidingLayer4.addView(mNotice.getView());
					mSlidingLayer4.openLayer(true);
				}
			}
		});
		examine_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingLayer4.removeAllViews();
				if(!mSlidingLayer4.isOpened()){
					mSlidingLayer.setSlidingEnabled(false);
					// Setting receives both the inner and the parent layer, plus null as its last
					// argument.
					Setting  mSetting = new Setting(mContext,mSlidingLayer4,mSlidingLayer, null);
					mSlidingLayer4.addView(mSetting.getView());
					mSlidingLayer4.openLayer(true);
				}
			}
		});
	}
	
	public View getView(){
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
	}
	@Override
	public void isNewMessage(boolean isNewMessage) {
		// true posts message 1 and false posts message 2, so every call reaches the handler.
		if(isNewMessage){
		Message handlerMsg = handler.obtainMessage(1);
		handler.sendMessage(handlerMsg);
		}else if(!isNewMessage){
		Message handlerMsg = handler.obtainMessage(2);
		handler.sendMessage(handlerMsg);
		}
	}
	/**
	 * Created by a field initializer, which runs before the constructor body. The handler
	 * therefore exists before registration with MyReceiver, and it is bound to the constructing
	 * thread's looper, so the callback's UI work runs there.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
			if (mSlidingLayer.isOpened()) {
				mSlidingLayer.closeLayer(true);
			}
				// Stores "002" before opening the login screen.
				mSpUtil.setExamine("002");
				Intent intent = new Intent();
				intent.setClass(mContext,UserLoginActivity.class);
				mContext.startActivity(intent);
				break;
			case 2:
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}
				// Stores "003", the same value that selects the examine2 layout the next time this
				// panel is built.
				mSpUtil.setExamine("003");
				Intent intent1 = new Intent();
				intent1.setClass(mContext,UserLoginActivity.class);
				mContext.startActivity(intent1);
				break;
			}
		}
	};
}
