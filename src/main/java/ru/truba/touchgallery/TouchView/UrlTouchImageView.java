/*
 * Shows a centered progress spinner while an AsyncTask fetches an image over HTTP, then swaps the
 * spinner for the decoded picture. init builds both children in code, the image full size and
 * hidden, so callers only need to call setUrl. The background step yields null on any exception or
 * undecodable data, and onPostExecute, on the main thread, turns that null into a centered
 * placeholder drawable.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.soltadex.volunteer.android.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片：下载时显示进度条，下载完成后显示图片
 */
public class UrlTouchImageView extends RelativeLayout {
	/**
	 * Protected so subclasses, such as the file-based view, can change its scale type.
	 */
	protected ImageView mImageView;
	protected ProgressBar mProgressBar;

	public UrlTouchImageView(Context ctx) {
		super(ctx);
		init();
	}

	public UrlTouchImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	private void init() {
		mImageView = new ImageView(getContext());
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Hidden until the task ends, so only the spinner shows while loading.
		mImageView.setVisibility(View.GONE);
		addView(mImageView);
		mProgressBar = new ProgressBar(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(params);
		addView(mProgressBar);
	}

	public void setUrl(String imageUrl) {
		new ImageLoadTask().execute(imageUrl);
	}

	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... strings) {
			Bitmap bm = null;
			try {
				// The cast holds for http URLs only; any other failure lands in the catch and
				// leaves bm null.
				HttpURLConnection conn = (HttpURLConnection) new URL(strings[0]).openConnection();
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				// CENTER shows the placeholder at its own size instead of stretching it to the
				// view.
				mImageView.setScaleType(ImageView.ScaleType.CENTER);
				mImageView.setImageResource(R.drawable.no_photo);
			} else {
				mImageView.setImageBitmap(bitmap);
			}
			mImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
