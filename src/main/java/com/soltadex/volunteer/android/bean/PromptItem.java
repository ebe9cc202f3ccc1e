/*
 * Serializable bean for one notice entry that stores its number, importance level, int id, time,
 * message and notice id. Every field is a plain value set and read through getters and setters,
 * with no checks.
 */
package com.soltadex.volunteer.android.bean;

import java.io.Serializable;

public class PromptItem implements Serializable {

	private String notice_no;

	/**
	 * The importance level is stored as text, not a number, so no range is enforced.
	 */
	private String Important_Lv;
	private int id;
	private String notice_time;
	private String notice_message;

	private String notice_id;


	public String getNotice_no() {
		return notice_no;
	}

	public void setNotice_no(String notice_no) {
		this.notice_no = notice_no;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNotice_time() {
		return notice_time;
	}

	public void setNotice_time(String notice_time) {
		this.notice_time = notice_time;
	}

	public String getNotice_message() {
		return notice_message;
	}

	public void setNotice_message(String notice_message) {
		this.notice_message = notice_message;
	}

	public String getNotice_id() {
		return notice_id;
	}

	public void setNotice_id(String notice_id) {
		this.notice_id = notice_id;
	}

	public String getImportant_Lv() {
		return Important_Lv;
	}

	public void setImportant_Lv(String important_Lv) {
		Important_Lv = important_Lv;
	}

}
