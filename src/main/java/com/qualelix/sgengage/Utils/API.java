/*
 * Base addresses and endpoint URLs for the enquiry, portal and field services, built by string
 * concatenation from a few base constants.
 */
package com.qualelix.sgengage.Utils;

public class API {

    public static final String QR = "https://crm-api.example/Enquiry/EnquiryService.svc/";
    public static final String DIGIVARSITY="https://portal-api.example/api/general/";
    /**
     * Constants ending in = or ? expect the caller to append the parameter value or query string
     * directly, for example a university id after BATCHLIST.
     */
    public static final String BATCHLIST="https://portal-api.example/api/ums/GetBatch?unvid=";
    public static final String COURSELIST="https://portal-api.example/api/ums/GetCourse?unvid=";
    /**
     * Endpoints built on QR end in a slash because callers append values as path segments.
     * Model.submitDetails, for example, follows SAVE_ENQUIRY with the enquiry id and the other
     * follow-up fields.
     */
    public static final String GET_LEADS=QR+"GetEnquiryActiveNewByHandleBy/";
    public static final String SUBMIT_LEAD = "https://lead-intake.example/api/HandlerTest.ashx?";
    /**
     * LOGIN is a complete method URL, while ENGAGE is the base that the other field-service
     * constants extend.
     */
    public static final String LOGIN="https://field-api.example/SGEngageService/SGEngage/SGEngageService.svc/ValidateUser";
    public static final String ENGAGE="https://field-api.example/SGEngageService/SGEngage/SGEngageService.svc/";
    public static final String POST_MESSAGE_DATA_BY_ID="https://portal-api.example/api/ums/ApproveMessage";
    public static final String UMS="https://portal-api.example/api/ums/";
    public static final String GET_NOTIFICATION_LIST=UMS+"GetNotificationList?UserId=";
    public static final String GET_HISTORY = QR+"GetEnquiryHistoryByEnquiryId/";
    public static final String GET_DROPDOWN = QR+"GetFollowupPageList/";
    public static final String SAVE_ENQUIRY = QR+"SaveEnquiryFollowUp/";
    public static final String PUNCH_IN_OUT = ENGAGE +"UpdateAttendance";
    public static final String SENDMESSAGE = UMS + "PostMessage";
    public static final String UNIVERSITIES = UMS + "getuniversity?userid=";
    public static final String REFERENCE_LIST = DIGIVARSITY + "Reference";
    public static final String COURSES_LIST = DIGIVARSITY + "Course?";
    public static final String UNIVERSITY_LIST = DIGIVARSITY + "Univerisity?userid=";
    public static final String CATEGORY_LIST = DIGIVARSITY + "CourseCategory?unvid=";
    public static final String PARTNERS_LIST = ENGAGE+"ManagePartner";
    public static final String ADD_NEW_PARTNER = ENGAGE+"InsertNewPartner";
    public static final String PROSPECT_LIST=ENGAGE+"ProspectTempList";
    public static final String ORGANIZATION_LIST=ENGAGE+"OrganizationList";
    public static final String STATE_LIST=ENGAGE+"StateListByCountryId";
    public static final String CITY_LIST=ENGAGE+"CityListByStateID";
    public static final String GET_LATEST_REPORT=ENGAGE+"LatestReport";
    public static final String UPLOAD_USER_DETAILS=ENGAGE+"UpdateUserDetail";
    public static final String STAGE_LIST = ENGAGE + "StageList";
    public static final String CALL_TYPE_LIST = ENGAGE + "CallType";
    public static final String COLLEAGUES_LIST = ENGAGE + "WorkedWith";
    public static final String DROP_REASON_LIST = ENGAGE + "DropReasonList";
    public static final String UPLOAD_REPORT = ENGAGE + "PartnerReport";

    public static final String CHARSET = "UTF-8";
}
