/*
 * Shows a Bitmap already held in memory in the zoomable view. setBitMap stores the bitmap and
 * starts a load task whose background step just returns it.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 *这个类是集成的UrlTouchImageView，也就是本地图片类集成了网络图片类，实现了本地图片缩放
 */

public class BitMapTouchImageView extends UrlTouchImageView {
	
	
	private Bitmap mBitmap;

	public BitMapTouchImageView(Context ctx) {
		super(ctx);
	}

	public BitMapTouchImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void setBitMap(Bitmap bitmap){
		mBitmap = bitmap;
		new ImageLoadTask().execute(); 
	}
	
	public class ImageLoadTask extends UrlTouchImageView.ImageLoadTask {
		@Override
		protected void onPreExecute() {
			// The bitmap needs no download, so the image is shown and the progress bar hidden up
			// front.
			mImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... args) {

			// The args are ignored; the stored bitmap is the task's result.
			return mBitmap;

		}
	}

}
