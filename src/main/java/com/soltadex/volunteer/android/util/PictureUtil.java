/*
 * Static helpers for decoding image files and resources at reduced size, saving bitmaps as JPEG,
 * asking the media scanner to index a file, and building unique time-based file names. The sampled
 * decoders all use the same two-pass approach. The first pass reads the bounds,
 * calculateInSampleSize picks a power-of-two factor, and the second pass decodes.
 */
package com.soltadex.volunteer.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片处理：压缩、缩放、保存
 */
public class PictureUtil {
	/**
	 * Last timestamp handed out by getTimeName; only read or written inside that synchronized
	 * method.
	 */
	private static long lastTime = 0;

	public PictureUtil() {
	}

	/**
	 * Doubles the factor while halving once more would still leave both sides at or above the
	 * request; for example, 1000x600 with 480x800 stays at 1 because 600/2 is below 800.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded, as BitmapFactory.decodeFile
	 * does.
	 */
	private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * 通知相册有新图片
	 */
	public static void galleryAddPic(Context context, String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}

	private static synchronized String getTimeName() {
		// Moves at least one millisecond past the last value, so two calls in the same millisecond
		// still get different names.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		// Local time down to milliseconds, so names sort in time order.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(lastTime));
	}

	/**
	 * 以时间命名的图片文件名
	 */
	public static String getPhotoFileName() {
		return "IMG_" + getTimeName() + ".jpg";
	}

	/**
	 * 下载用的临时文件名
	 */
	public static String getPhotoFileTemp() {
		return "TMP_" + getTimeName() + ".tmp";
	}

	/**
	 * 压缩图片用于上传
	 */
	public static Bitmap getSmallBitmap(String path) {
		// Upload version: the sample size keeps both sides at or above 480x800, so the result is
		// only roughly that size.
		return decodeSampledBitmap(path, 480, 800);
	}

	/**
	 * 聊天及事件图片，宽度不超过maxWidth；文件不存在返回null
	 */
	public Bitmap getSmallBitmapChat(String path, int maxWidth) {
		if (!new File(path).exists()) {
			return null;
		}
		// A required height of 1 lets only the width limit sampling; for example, a 2000x1500 file
		// with maxWidth 600 decodes at factor 2 to 1000x750.
		Bitmap bm = decodeSampledBitmap(path, maxWidth, 1);
		if (bm != null && bm.getWidth() > maxWidth) {
			// Then scales to exactly maxWidth with integer height math, so 1000x750 becomes
			// 600x450.
			bm = Bitmap.createScaledBitmap(bm, maxWidth, bm.getHeight() * maxWidth / bm.getWidth(), true);
		}
		return bm;
	}

	/**
	 * 头像
	 */
	public static Bitmap getSmallBitmapHead(String path) {
		// Avatar size: sampled so both sides stay at or above 160.
		return decodeSampledBitmap(path, 160, 160);
	}

	public static Bitmap loadBitmap(String path) {
		// No sampling: decodes at full size.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 保存为jpg，覆盖原文件
	 */
	public static boolean saveBitmap2file(Bitmap bmp, String path) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Compresses to memory first at quality 80, so the file is opened only after
			// compression has worked; any failure returns false.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
			FileOutputStream out = new FileOutputStream(path);
			bytes.writeTo(out);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
