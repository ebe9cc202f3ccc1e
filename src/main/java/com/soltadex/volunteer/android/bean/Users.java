/*
 * Data holder for the volunteer's profile as stored through FinalDb. ApplicationForm reads the
 * first stored row to prefill its form, copies the submitted values into it, and saves it back
 * after a successful request.
 */
package com.soltadex.volunteer.android.bean;

public class Users {

	/**
	 * 0 on a new instance, such as the one ApplicationForm creates when no row is stored.
	 */
	private int id;
	private String uuid;
	private String nickName;
	private String username;
	private String line;
	private String lineStart;
	private String lineEnd;
	/**
	 * ApplicationForm sets this to "001" after a successful new application and leaves it
	 * unchanged on a modification.
	 */
	private String status;
	private String email;
	private String headPhoto;
	/**
	 * Holds the text entered in the form as it is; no date format is checked.
	 */
	private String birthday;
	private String sex;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getLineStart() {
		return lineStart;
	}

	public void setLineStart(String lineStart) {
		this.lineStart = lineStart;
	}

	public String getLineEnd() {
		return lineEnd;
	}

	public void setLineEnd(String lineEnd) {
		this.lineEnd = lineEnd;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
