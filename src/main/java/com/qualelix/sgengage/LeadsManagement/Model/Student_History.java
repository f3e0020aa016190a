/*
 * Plain record of one past follow-up: stage, strength, remarks, next call schedule, call type,
 * creator and creation time.
 */
package com.qualelix.sgengage.LeadsManagement.Model;

public class Student_History {
    public String Stage;
    public String Strength;
    public String Remark;
    public String NextCallRemark;
    public String NextCallDate;
    public String NextCallTime;
    public String CallType;
    public String CreatedBy;
    public String CreatedOn;
}
