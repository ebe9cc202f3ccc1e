/*
 * Holds a picture's remote and local paths and an int progress value; progress defaults to 0 and
 * the setter accepts any value.
 */
package com.soltadex.volunteer.android.bean;

public class PicItem {

	private String picUrl;
	private String localUrl;
	private int progress;

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

}
