/*
 * Linkify transform filter that turns every matched link's URL into an empty string.
 */
package com.soltadex.volunteer.android.util;

import android.text.util.Linkify;

import java.util.regex.Matcher;

public class MyTransformFilter implements Linkify.TransformFilter {

	/**
	 * 该函数返回时当用户点击时，使用这个超链接的文本来 实际显示
	 */
	public String transformUrl(final Matcher match, String url) {
		return "";
	}

}
