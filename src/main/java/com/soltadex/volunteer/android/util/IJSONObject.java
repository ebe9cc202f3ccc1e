package com.soltadex.volunteer.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject类 可重写部分方法
 */
public class IJSONObject extends JSONObject {
	public IJSONObject(String json) throws JSONException {
		super(json);
	}

	/**
	 * 获得JSON元素的值
	 * 
	 * @param name
	 * @return String类型
	 * @throws JSONException
	 */
	public String getString(String name) throws JSONException {
		try {
			String str = super.getString(name);
			return null == str ? "" : str;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 获得指定名字下的对象
	 * 
	 * @param name
	 *            名字
	 * @return IJSONObject 对象实例
	 * @throws JSONException
	 */

	public IJSONObject getIJSONObject(String name) throws JSONException {
		return null == name ? null : new IJSONObject(super.getJSONObject(name)
				.toString());
	}

	/**
	 * 获得指定名字下的JSONArray
	 * 
	 * @param name
	 *            名字
	 * @return IJSONArray 对象实例
	 * @throws JSONException
	 */

	public IJSONArray getIJSONArray(String name) throws JSONException {
		return null == name ? null : new IJSONArray(super.getJSONArray(name)
				.toString());
	}

}
