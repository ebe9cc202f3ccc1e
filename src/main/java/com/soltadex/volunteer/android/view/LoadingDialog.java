/*
 * Dialog in the given theme whose only content is an indeterminate ProgressBar; touching outside
 * does not dismiss it.
 */
package com.soltadex.volunteer.android.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(new ProgressBar(context));
		setCanceledOnTouchOutside(false);
	}
}
