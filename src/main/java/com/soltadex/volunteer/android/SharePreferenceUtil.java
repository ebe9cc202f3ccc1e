/*
 * Wraps one private SharedPreferences file (AppContext opens it as "volunteer") with typed getters
 * and setters for the signed-in user's fields. String values go through get and set. get defaults
 * to "" when a key is absent, and set commits each write synchronously. The update flag and the
 * face effect use boolean and int accessors instead. One Editor is created in the constructor and
 * reused for every write.
 */
package com.soltadex.volunteer.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor editor;

	public SharePreferenceUtil(Context context, String file) {
		mSharedPreferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = mSharedPreferences.edit();
	}

	/**
	 * A missing key reads as "", never null.
	 */
	private String get(String key) {
		return mSharedPreferences.getString(key, "");
	}

	/**
	 * commit writes synchronously before returning; its boolean result is ignored.
	 */
	private void set(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public String getmUuid() {
		return get("uuid");
	}

	public void setmUuid(String uuid) {
		set("uuid", uuid);
	}

	public String getUserName() {
		return get("userName");
	}

	public void setUserName(String userName) {
		set("userName", userName);
	}

	public String getPwd() {
		return get("pwd");
	}

	public void setPwd(String pwd) {
		set("pwd", pwd);
	}

	public String getName() {
		return get("name");
	}

	public void setName(String name) {
		set("name", name);
	}

	public void setNickName(String nickName) {
		set("nickName", nickName);
	}

	// 审核状态 001 待审核 002 通过 003 未通过 004 资料未完善
	public String getExamine() {
		return get("examine");
	}

	public void setExamine(String examine) {
		set("examine", examine);
	}

	public String getHeadPhoto() {
		return get("headPhoto");
	}

	public void setHeadPhoto(String headPhoto) {
		set("headPhoto", headPhoto);
	}

	public String getHeadPhotoLocal() {
		return get("headPhotoLocal");
	}

	public void setHeadPhotoLocal(String headPhotoLocal) {
		set("headPhotoLocal", headPhotoLocal);
	}

	// 是否有新版本
	public boolean getIsUpdated() {
		// Defaults to false when the flag was never set.
		return mSharedPreferences.getBoolean("isUpdated", false);
	}

	public void setIsUpdated(boolean isUpdated) {
		editor.putBoolean("isUpdated", isUpdated);
		editor.commit();
	}

	// 表情翻页效果
	public int getFaceEffect() {
		// Defaults to 0; this class has no setter for it.
		return mSharedPreferences.getInt("faceEffect", 0);
	}
}
