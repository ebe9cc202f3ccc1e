/*
 * Reuses the network image view's spinner and result display but loads from a local path: setUrl
 * starts a task whose background step decodes the file with BitmapFactory, and the parent task's
 * onPostExecute then shows the bitmap, or the placeholder when decoding yields null.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 本地图片：setUrl 传入本地文件路径
 */
public class FileTouchImageView extends UrlTouchImageView {

	public FileTouchImageView(Context ctx) {
		super(ctx);
	}

	public FileTouchImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/**
	 * 1: 图片铺满整个视图（帮助图片）
	 */
	public void setHeightAndWidth(int type) {
		// Any other type leaves the scale type as it was.
		if (type == 1) {
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	public void setUrl(String localFilePath) {
		new ImageLoadTask().execute(localFilePath);
	}

	public class ImageLoadTask extends UrlTouchImageView.ImageLoadTask {
		@Override
		protected Bitmap doInBackground(String... args) {
			return BitmapFactory.decodeFile(args[0]);
		}
	}
}
