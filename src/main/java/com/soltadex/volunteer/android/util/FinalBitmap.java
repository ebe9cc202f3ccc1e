/*
 * Downloads images over HTTP, downsamples them to fit maxWidth by maxHeight, and keeps them in a
 * memory cache keyed by URL. display shows a cached bitmap at once, or shows the loading image
 * while an AsyncTask on the thread pool downloads. It then sets the result only if the view still
 * wants that URL. processBitmap2 does the download and decode in the calling thread and fills the
 * cache.
 */
package com.soltadex.volunteer.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 网络图片下载、解码并缓存在内存中
 */
public class FinalBitmap {
	/**
	 * Default bounds, used only when processBitmap2 gets a null config; the config methods return
	 * this so they can be chained.
	 */
	private int maxWidth = 800;
	private int maxHeight = 800;
	private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	// 每个ImageView当前要显示的地址，列表复用时旧的下载结果不再显示
	private Map<ImageView, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public FinalBitmap configBitmapMaxHeight(int bitmapHeight) {
		this.maxHeight = bitmapHeight;
		return this;
	}

	public FinalBitmap configBitmapMaxWidth(int bitmapWidth) {
		this.maxWidth = bitmapWidth;
		return this;
	}

	public void display(final ImageView imageView, final String url, Bitmap loadingBitmap,
			final Bitmap loadFailBitmap) {
		// Recorded before the cache check, so a download still running for a URL this view used
		// before is dropped when it finishes.
		mViewUrls.put(imageView, url);
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(loadingBitmap);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// A null config applies the bounds-based downsampling below.
				return processBitmap2(url, null);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the main thread; if the view was given another URL since this task
				// started, the result is not shown, though it is still cached.
				if (url.equals(mViewUrls.get(imageView))) {
					imageView.setImageBitmap(result != null ? result : loadFailBitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 同步下载并解码图片，config为空时按最大宽高压缩
	 */
	public Bitmap processBitmap2(String url, BitmapFactory.Options config) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 20 s to connect and 30 s between reads; a timeout lands in the catch and
			// yields null.
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(30 * 1000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			conn.disconnect();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = config;
			if (options == null) {
				options = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so no pixel memory is used.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// For example, a 3200x2400 image with 800x800 bounds gets a sample size of 2 and
				// decodes to 1600x1200.
				options.inSampleSize = PictureUtil.calculateInSampleSize(options, maxWidth, maxHeight);
				options.inJustDecodeBounds = false;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap != null) {
				// Cached under the URL even when the caller passed its own config, so a later
				// display of that URL reuses this decode.
				mCache.put(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from network to decode, returns null; display then shows
			// loadFailBitmap.
			return null;
		}
	}
}
