/*
 * Plain data holder with three string properties, title, content and value, each read and written
 * only through its getter and setter and never validated.
 */
package com.soltadex.volunteer.android.bean;

public class XuexiziliaoItem {

	private String title;
	private String content;
	private String value;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
