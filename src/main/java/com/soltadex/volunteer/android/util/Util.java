/*
 * Converts gallery Uris to file paths and formats the current time as text.
 */
package com.soltadex.volunteer.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	/**
	 * 相册返回的Uri转成文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		// file Uris already hold the path; any other scheme is resolved through the content
		// resolver.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Returns null if the query returns no cursor or no row.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 当前时间，格式与服务器createdAt相同
	 */
	public static String getSystemDatess() {
		// Uses the device's default time zone and a 24-hour clock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
