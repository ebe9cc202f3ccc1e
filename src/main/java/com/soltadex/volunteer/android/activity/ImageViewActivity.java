/*
 * Shows one image from the file path in the "url" extra in a zoomable view, and closes with a
 * fade-out on Back or on any error while loading.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.util.PictureUtil;
import com.soltadex.volunteer.android.util.SystemUtils;

import ru.truba.touchgallery.TouchView.FileTouchImageView;

@SuppressLint("NewApi")
public class ImageViewActivity extends Activity {
	private FileTouchImageView iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		initView();
		// Any exception from initData closes the viewer with the same fade-out transition that
		// Back uses.
		try {
			initData();
		} catch (Exception e) {
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
	}

	private void initView() {
		iv = (FileTouchImageView) findViewById(R.id.viewer);
	}

	private void initData() {
		String fileUrl = getIntent().getStringExtra("url");
		Bitmap bitmap = PictureUtil.loadBitmap(fileUrl);
		// Switches to software rendering when either side exceeds 2600 px on system version 14 to
		// 19 inclusive. A 3000×1000 bitmap on version 19 qualifies; the same bitmap on version 21
		// does not.
		if (bitmap.getWidth() > 2600 || bitmap.getHeight() > 2600) {
			if (SystemUtils.getSystemVersion() >= 14
					&& SystemUtils.getSystemVersion() <= 19) {
				iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		// Matches "help.png" anywhere in the path, not only as the file name.
		if(fileUrl.indexOf("help.png")>=0){
			iv.setHeightAndWidth(1);
		}
		iv.setUrl(fileUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.fade_out);
			// Returning true consumes the key, so the default Back handling does not run a second
			// time.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
