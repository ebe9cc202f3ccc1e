/*
 * Starts the system camera or the gallery picker for a result, and the caller's onActivityResult
 * gets the given requestCode back.
 */
package com.soltadex.volunteer.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CameraUtil {
	/**
	 * The argument is ignored and no state is kept; each method takes its own activity.
	 */
	public CameraUtil(Activity activity) {
	}

	/**
	 * 拍照，照片保存到output
	 */
	public void openCamera(Activity activity, int requestCode, File output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file Uri tells the camera app where to write the full image, so the photo is read
		// from output afterwards.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从相册选择图片
	 */
	public void openPhotos(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
