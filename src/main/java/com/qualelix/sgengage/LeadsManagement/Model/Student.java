/*
 * Serializable record for one enquiry lead, so it can travel in Intent extras or bundles. It mixes
 * fields from the lead listing with follow-up values gathered locally. EnquiryId and most of the
 * follow-up fields below EP go, as stored, into the upload URL built in Model.submitDetails.
 */
package com.qualelix.sgengage.LeadsManagement.Model;

import java.io.Serializable;

public class Student implements Serializable {
    public String University;
    public String Course;
    public String Reference;
    public String Status;
    public int UserId;
    public String  LastHandleBy;
    public String  Pool;
    public int PoolId;
    public int DaysOld;
    public String  StateName;
    public String  CityName;
    public String  CourseName;
    public int EnquiryId;
    public String  Candidate;
    public String  MobileNo;
    public String  Category;
    public String  CreatedOn;
    public String DOB;

    public int EP;

    public String remark;
    public String followupTime;
    public String followUpDate;
    public String Duration;
    public String strenghtId;
    public String stageId;
    public int Uploaded;
    public String DropReviveRmk;
    public String nextFollowupDate;
    public String dropReason;
    public String dropComment;
    public String nextFollowupRemark;
    public String NextFUDate;

}
