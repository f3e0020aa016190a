/*
 * Mutable partner record: a numeric id plus contact number, email, organization, partner name and
 * city as strings. Each field has a plain getter and setter with no checks, so a new instance has
 * id 0 and null strings until set.
 */
package com.qualelix.sgengage.Utils;

public class Partners {
    /**
     * A plain int, so an unset id reads as 0.
     */
    private int id;
    private String contactNumber;
    private String emailId;
    private String organizationName;
    private String partnerName;
    private String city;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
