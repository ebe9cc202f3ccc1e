/*
 * Plain data holder for an event-tracking entry: an int id plus nine String fields. Each getter
 * and setter returns or stores the value unchanged, with no checks. The strings stay null and id
 * stays 0 until they are set.
 */
package com.soltadex.volunteer.android.bean;

public class EventTrackingItem {

	/**
	 * 0 on a new instance until setId is called.
	 */
	private int id;
	private String content;
	private String titile;
	private String chatUrl;
	private String submitTime;
	/**
	 * Stored as a String like the other fields, so any numeric meaning is left for the caller to
	 * parse.
	 */
	private String newChatNumber;
	private String appStatus;
	private String eventId;
	private String type1Name;
	private String spare1;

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

	public String getTitile() {
		return titile;
	}

	public void setTitile(String titile) {
		this.titile = titile;
	}

	public String getChatUrl() {
		return chatUrl;
	}

	public void setChatUrl(String chatUrl) {
		this.chatUrl = chatUrl;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getNewChatNumber() {
		return newChatNumber;
	}

	public void setNewChatNumber(String newChatNumber) {
		this.newChatNumber = newChatNumber;
	}

	public String getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getType1Name() {
		return type1Name;
	}

	public void setType1Name(String type1Name) {
		this.type1Name = type1Name;
	}

	public String getSpare1() {
		return spare1;
	}

	public void setSpare1(String spare1) {
		this.spare1 = spare1;
	}

}
