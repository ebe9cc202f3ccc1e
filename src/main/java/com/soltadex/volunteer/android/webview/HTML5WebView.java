/*
 * WebView with JavaScript turned on that places itself inside an inflated layout and reports its
 * scroll changes to an optional listener. Callers add the view returned by getLayout, not this
 * WebView, to their view hierarchy.
 */
package com.soltadex.volunteer.android.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.soltadex.volunteer.android.R;

/**
 * 带标题栏的网页视图，链接在本视图内打开
 */
public class HTML5WebView extends WebView {
	private View mLayout;
	private ScrollInterface mScrollInterface;

	public interface ScrollInterface {
		void onSChanged(int l, int t, int oldl, int oldt);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public HTML5WebView(Context context) {
		super(context);
		// Inflated with no parent; the WebView is then put into the html5_content frame of that
		// layout and fills it.
		mLayout = LayoutInflater.from(context).inflate(R.layout.html5_webview, null);
		FrameLayout content = (FrameLayout) mLayout.findViewById(R.id.html5_content);
		content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		getSettings().setJavaScriptEnabled(true);
		// Having any WebViewClient makes link taps load in this view instead of being handed to
		// another app.
		setWebViewClient(new WebViewClient());
	}

	public View getLayout() {
		return mLayout;
	}

	public void setOnCustomScroolChangeListener(ScrollInterface scrollInterface) {
		mScrollInterface = scrollInterface;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Forwards each scroll change after the WebView has handled it; a null listener skips
		// this.
		if (mScrollInterface != null) {
			mScrollInterface.onSChanged(l, t, oldl, oldt);
		}
	}
}
