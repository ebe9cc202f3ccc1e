/*
 * Builds the "about" view shown in a SlidingLayer. It shows a fixed title, the application label
 * and the versionName that PackageManager reports for this package, and a back button that closes
 * the layer if it is open.
 */
package com.soltadex.volunteer.android.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.view.SlidingLayer;

/**
 * 关于我们
 */
public class WithUs {

	protected WithUs(Context context, SlidingLayer mSlidingLayer) {
		this.mSlidingLayer = mSlidingLayer;
		this.mContext = context;
		this.mView = LayoutInflater.from(context).inflate(R.layout.with_us, null);
		findviewbyid();
		setlistener();
	}

	private SlidingLayer mSlidingLayer;
	private Context mContext;
	private View mView;
	private ImageView title_left;
	private TextView title;
	private TextView withus_name;
	private TextView withus_version;

	public void findviewbyid() {
		title_left = (ImageView) mView.findViewById(R.id.title_left);
		title = (TextView) mView.findViewById(R.id.title);
		title.setText("关于我们");
		withus_name = (TextView) mView.findViewById(R.id.withus_name);
		withus_version = (TextView) mView.findViewById(R.id.withus_version);
		// If the package lookup throws, the exception is only logged and both text views keep
		// whatever the layout gave them.
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
			withus_name.setText(pm.getApplicationLabel(info.applicationInfo));
			// The version text is the fixed prefix followed by versionName as reported for the
			// installed package.
			withus_version.setText("版本 " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void setlistener() {
		// The layer is closed only after checking isOpened, so a tap while it is already closed
		// does nothing.
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSlidingLayer.isOpened()) {
					mSlidingLayer.closeLayer(true);
				}
			}
		});
	}

	public View getView() {
		return mView;
	}
}
