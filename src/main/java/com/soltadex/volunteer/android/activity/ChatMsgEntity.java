/*
 * Mutable bean for one chat message row, filled by callers and read by the chat list adapter. The
 * adapter picks the layout side from isMe and the rendering mode from isPic. For picture messages
 * the text field holds the local image path, which also serves as the cache and upload key. The
 * progress field records whether that picture's upload has finished.
 */
package com.soltadex.volunteer.android.activity;

/** 消息｜实体类 */
public class ChatMsgEntity {
    private int id;
    private String date;
    private String text;
    /**
     * The adapter draws a row on the own-side layout when this is 0 and on the other side for any
     * other value.
     */
    private int isMe = 0;
    /**
     * Reset to 0 by the adapter's upload task just before a picture upload starts.
     */
    private int isNewMessage = 0;
    private int tvnum = 0;
    /**
     * The adapter loads the other side's avatar from this value; it defaults to empty rather than
     * null.
     */
    private String HeadUrl = "";

    private int chatType = 0;

    private String consultId;
    /**
     * Sent as the eventId query parameter when a picture is uploaded.
     */
    private String contactsId;

    /**
     * 0 means text; any other value means the text field is a picture path.
     */
    private int isPic = 0;
    private String picUrl = "";

    /**
     * 1 marks an own picture as uploaded; any other value makes the adapter show the progress
     * overlay and start an upload if none is running.
     */
    private int progress = 0;
    private String picLocal = "";

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getPicLocal() {
        return picLocal;
    }

    public void setPicLocal(String picLocal) {
        this.picLocal = picLocal;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getIsPic() {
        return isPic;
    }

    public void setIsPic(int isPic) {
        this.isPic = isPic;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getConsultId() {
        return consultId;
    }

    public void setConsultId(String consultId) {
        this.consultId = consultId;
    }

    public int getTvnum() {
        return tvnum;
    }

    public void setTvnum(int tvnum) {
        this.tvnum = tvnum;
    }

    public int getIsNewMessage() {
        return isNewMessage;
    }

    public void setIsNewMessage(int isNewMessage) {
        this.isNewMessage = isNewMessage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContactsId() {
        return contactsId;
    }

    public void setContactsId(String contactsId) {
        this.contactsId = contactsId;
    }

    public int getIsMe() {
        return isMe;
    }

    public void setIsMe(int isMe) {
        this.isMe = isMe;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public String getHeadUrl() {
        return HeadUrl;
    }

    public void setHeadUrl(String headUrl) {
        HeadUrl = headUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

}
