/*
 * Data holder for one points-detail row; InterrgralDetailedAdapter displays its content, time and
 * action.
 */
package com.soltadex.volunteer.android.bean;

public class InterrgralDetailedItem {

	private int id;
	private String content;
	private String time;
	private String action;
	private String spare1;
	/**
	 * InterrgralDetailedAdapter treats "1" here as a deduction and prefixes the action with "-";
	 * any other value gets "+".
	 */
	private String spare2;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getSpare1() {
		return spare1;
	}

	public void setSpare1(String spare1) {
		this.spare1 = spare1;
	}

	public String getSpare2() {
		return spare2;
	}

	public void setSpare2(String spare2) {
		this.spare2 = spare2;
	}

}
