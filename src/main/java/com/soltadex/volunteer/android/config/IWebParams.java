/*
 * Holds the base service address and the endpoint paths of the mobile API as string constants. The
 * paths carry no host.
 */
package com.soltadex.volunteer.android.config;

public interface IWebParams {

	/**
	 * PostRequest.newDoReq drops the first and last character of a reply only when the request URL
	 * contains this base string, so changing it changes how replies are unwrapped.
	 */
	public static final String NEW_URL = "http://service.example:8080/app/";

	
	 String login = "mobile/login";

	String getEventList = "mobile/getEventList";
	String getEventType = "mobile/getEventType";
	String getIntergral = "mobile/getIntergral";
	String getLearningMaterial = "mobile/getLearningMaterial";
	String getVerifyCode = "mobile/getVerifyCode";
	String getNoticeList = "mobile/getNoticeList";
	String getPointDetail = "mobile/getPointDetail";
	String getPoints = "mobile/getPoints";
	String getUnreadChatlogList = "mobile/getUnreadChatlogList";
	String getVolunteerDetail = "/mobile/getVolunteerDetail";
	String getlineStation = "mobile/getlineStation";
	String modifyPassword = "mobile/modifyPassword";
	String modifyVolunteer = "mobile/modifyVolunteer";
	String registerVolunteer = "mobile/registerVolunteer";
	String submitContactUs = "mobile/submitContactUs";
	String submitEvent = "mobile/submitEvent";
	String submitPostion = "mobile/submitPostion";
	String submitVerify = "mobile/submitVerify";
	String upload = "mobile/upload";
	String uploadChatImageForAndroid = "mobile/uploadChatImage";
	String versionDetection = "mobile/versionDetection";
}
