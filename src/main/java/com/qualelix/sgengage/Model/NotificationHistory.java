/*
 * Mutable record of one message's fields, with Parcelable support so it can travel in intents and
 * bundles. writeToParcel and the Parcel constructor must handle fields in the same order, eleven
 * strings and then the approved flag as a byte, because a Parcel is read by position. Any new
 * field has to be added at the same place in both. userId is written and read like the others but
 * has only a setter.
 */
package com.qualelix.sgengage.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of GetNotificationList; Parcelable so the list can hand it to the detail screen.
 */
public class NotificationHistory implements Parcelable {
    private String userId;
    private String messageId;
    private String universityName;
    private String batchName;
    private String courseName;
    private String status;
    private String message;
    private String url;
    private String fileName;
    private String sentBy;
    private String postedOn;
    private boolean approved;

    /**
     * Used to build an instance field by field through the setters.
     */
    public NotificationHistory() {
    }

    /**
     * Reads back in exactly the order writeToParcel writes. A null string survives the round trip
     * as null.
     */
    protected NotificationHistory(Parcel in) {
        userId = in.readString();
        messageId = in.readString();
        universityName = in.readString();
        batchName = in.readString();
        courseName = in.readString();
        status = in.readString();
        message = in.readString();
        url = in.readString();
        fileName = in.readString();
        sentBy = in.readString();
        postedOn = in.readString();
        // Any non-zero byte reads back as true; writeToParcel writes 1 for true and 0 for false.
        approved = in.readByte() != 0;
    }

    /**
     * Android looks up a static field with this exact name to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<NotificationHistory> CREATOR = new Creator<NotificationHistory>() {
        @Override
        public NotificationHistory createFromParcel(Parcel in) {
            return new NotificationHistory(in);
        }

        @Override
        public NotificationHistory[] newArray(int size) {
            return new NotificationHistory[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parceled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(messageId);
        dest.writeString(universityName);
        dest.writeString(batchName);
        dest.writeString(courseName);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(sentBy);
        dest.writeString(postedOn);
        // Must stay last to match the constructor's final readByte.
        dest.writeByte((byte) (approved ? 1 : 0));
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUniversityName() {
        return universityName;
    }

    public void setUniversityName(String universityName) {
        this.universityName = universityName;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSentBy() {
        return sentBy;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = sentBy;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }
}
