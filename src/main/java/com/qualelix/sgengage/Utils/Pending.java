/*
 * Mutable holder for a user id, a partner id, an organization name and a data string, each with a
 * plain getter and setter and no checks. The ids start at 0 and the strings at null until set.
 */
package com.qualelix.sgengage.Utils;

/**
 * A partner report kept in SQLite until it is uploaded; data is the report's JSON.
 */
public class Pending {
    private int userId;
    private int partnerId;
    private String organization;
    private String data;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(int partnerId) {
        this.partnerId = partnerId;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
