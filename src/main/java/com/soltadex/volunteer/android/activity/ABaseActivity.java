/*
 * Base activity that gives subclasses fields for a shared title bar and a preference wrapper.
 * initCommonTitle wires the title views and makes the left button finish the activity. mSpUtil is
 * declared here but not assigned in this class.
 */
package com.soltadex.volunteer.android.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;

public class ABaseActivity extends Activity {
	protected TextView title;
	protected ImageView title_left;
	protected View title_right;
	protected SharePreferenceUtil mSpUtil;

	/**
	 * 绑定公共标题栏，须在setContentView之后调用；左侧按钮默认关闭页面
	 */
	protected void initCommonTitle() {
		title = (TextView) findViewById(R.id.title);
		title_left = (ImageView) findViewById(R.id.title_left);
		title_right = findViewById(R.id.title_right);
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
