package com.soltadex.volunteer.android.util;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSONArray类 可重写部分方法
 */
public class IJSONArray extends JSONArray {
	public IJSONArray(String json) throws JSONException {
		super(json);
	}

	/**
	 * 获得指定索引下的对象
	 * 
	 * @param index
	 *            索引
	 * @return IJSONObject 对象实例
	 * @throws JSONException
	 */
	public IJSONObject getIJSONObject(int index) throws JSONException {
		String json = super.getJSONObject(index).toString();
		return new IJSONObject(json);
	}

}
