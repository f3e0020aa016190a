/*
 * Keeps the app's local data in three SQLite tables: partner contacts, report payloads waiting to
 * be sent, and per-enquiry call records with an uploaded flag. Each public method opens the
 * database, runs its statement or query, and closes it again, so no connection is held between
 * calls. Partner queries and the pending count are scoped by the static Util.USERID, which must be
 * set before they run, while call-history rows are looked up by enquiryId alone. Reads map cursor
 * columns by index, so they depend on the column order in the create statements.
 */
package com.qualelix.sgengage.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.Utils.Partners;
import com.qualelix.sgengage.Utils.Pending;
import com.qualelix.sgengage.Utils.Util;

import java.util.ArrayList;

public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sg_engage";
    /**
     * Raising this number makes an existing database run onUpgrade the next time it is opened.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String CALL_HISTORY_TABLE = "call_history";
    /**
     * The column order fixes the cursor indexes used by getCallTable and getRemainingUploads,
     * where 1 is enquiryId and 16 is uploaded. enquiryId is TEXT, so integer ids are stored and
     * compared as text.
     */
    public static final String HISTORY_TABLE = "create table call_history (user_id TEXT,enquiryId TEXT,name TEXT,university TEXT,course TEXT,number TEXT," +
            "followUpDate TEXT,followUpTime TEXT,duration TEXT,strenghtId TEXT,stageId TEXT,remark TEXT,dropReason TEXT,dropComment TEXT," +
            "nextFollowupDate TEXT,nextFollowupRemark TEXT,uploaded INTEGER)";

    public final String DB_REPORT_TABLE = "reports";
    public final String DB_REPORT_DATA = "report_data";
    public final String DB_REPORT_USERID = "user_id";
    public final String DB_REPORT_PARTNERID = "partner_id";
    public final String DB_REPORT_ORGANIZATION = "organization";
    /**
     * getPendingList reads these columns by index in this order: user_id, partner_id,
     * organization, report_data.
     */
    public final String REPORT_TABLE = "create table reports (user_id INTEGER,partner_id INTEGER,organization TEXT,report_data TEXT)";

    public final String DB_PARTNER_TABLE = "partner_managers",DB_PARTNER_ID = "id",DB_NUMBER = "number",DB_EMAIL = "email_id",DB_ORGANIZATION = "organization",
            DB_PARTNER_NAME = "name",DB_CITY = "city",DB_PARTNER_USER_ID ="user_id";
    /**
     * The column order fixes the indexes read back in getPartnerDetails and getPartnerList. Those
     * methods do not read user_id back.
     */
    public final String PARTNER_TABLE = "create table partner_managers (id INTEGER,number TEXT,email_id TEXT,organization TEXT,name TEXT,city TEXT,user_id INTEGER)";

    private Context mContext;

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    public  static SQLiteHandler getInstance(Context context) {
        // Builds a new helper on every call, tied to the application context rather than to the
        // caller's context.
        return new SQLiteHandler(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets all three tables in a single pass.
        db.execSQL(PARTNER_TABLE);
        db.execSQL(REPORT_TABLE);
        db.execSQL(HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creates only call_history, so an upgraded database must already hold the other two
        // tables and must not yet hold call_history, because this plain create statement fails if
        // the table exists.
        db.execSQL(HISTORY_TABLE);
    }

    /**
     * SQLiteStatement.bindString rejects null, so null values are bound as SQL NULL instead.
     */
    public void bindString(SQLiteStatement st, int index, String value) {
        if (value == null) {
            st.bindNull(index);
        } else {
            st.bindString(index, value);
        }
    }

    public void addPartners(Partners partners) {
        // Existence is keyed on the partner id together with the current Util.USERID.
        if(!isExistsInPartnersTable(partners.getId())) {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            String query = "insert into " + DB_PARTNER_TABLE + " (" + DB_PARTNER_ID + "," + DB_NUMBER + "," + DB_EMAIL + "," + DB_ORGANIZATION + "," + DB_PARTNER_NAME + "," + DB_CITY+ "," + DB_PARTNER_USER_ID +
                    ") values(?,?,?,?,?,?,?)";
            SQLiteStatement st = sqLiteDatabase.compileStatement(query);
            st.bindLong(1, partners.getId());
            // String.valueOf turns a null field into the text "null" rather than SQL NULL.
            st.bindString(2, String.valueOf(partners.getContactNumber()));
            st.bindString(3, String.valueOf(partners.getEmailId()));
            st.bindString(4, String.valueOf(partners.getOrganizationName()));
            st.bindString(5, String.valueOf(partners.getPartnerName()));
            st.bindString(6, String.valueOf(partners.getCity()));
            st.bindString(7, String.valueOf(Util.USERID));
            st.executeInsert();
            st.close();
            sqLiteDatabase.close();
        }
        else
        {
             SQLiteDatabase db = this.getReadableDatabase();
             // Only the stored number is compared and refreshed. Email, organization, name and
             // city keep the values from the first insert.
             Cursor cursor = db.rawQuery("select "+DB_NUMBER+" from "+DB_PARTNER_TABLE+" where "+DB_PARTNER_ID+"="+partners.getId()+" and "+DB_PARTNER_USER_ID+"="+Util.USERID,null);
             // Stays empty when no row comes back, so any non-empty incoming number then leads to
             // an update.
             String number = "";
             if(cursor.getCount()>0)
             {
                 cursor.moveToFirst();
                 number = cursor.getString(cursor.getColumnIndex(DB_NUMBER));
             }
                 cursor.close();
                 db.close();
                 if(!number.equals(partners.getContactNumber()))
                 {
                     // updatePartners opens its own connection, which is why the read connection
                     // above is closed first.
                     updatePartners(partners);
                 }
        }
    }

    public void updatePartners(Partners partners) {
           SQLiteDatabase db = this.getWritableDatabase();
           // The id and the user are written straight into the SQL text, and only the new number
           // is bound.
           String query = "update "+DB_PARTNER_TABLE+" set "+DB_NUMBER+" = ? where "+DB_PARTNER_ID + "="+partners.getId()+
                   " and "+DB_PARTNER_USER_ID+"="+Util.USERID;
               SQLiteStatement st = db.compileStatement(query);
               st.bindString(1, String.valueOf(partners.getContactNumber()));
               st.executeUpdateDelete();
               st.close();
               db.close();
    }

    public boolean isExistsInPartnersTable(int partnerId) {
        SQLiteDatabase db = this.getReadableDatabase();

        boolean exists = false;
        // A partner stored under another user id counts as absent here.
        String query = "Select * from " + DB_PARTNER_TABLE + " where " + DB_PARTNER_ID + " = "
                + partnerId + " and "+DB_PARTNER_USER_ID+"="+Util.USERID;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() <= 0) {
            exists = false;
            cursor.close();
        }
        else {
            exists = true;
            cursor.close();
            db.close();
        }
        return exists;
    }

    public Partners getPartnerDetails(String num) {
        // Spaces are removed from the input first, so "98765 43210" becomes "9876543210" before
        // matching.
        num = num.replaceAll(" ","");
        SQLiteDatabase db = this.getReadableDatabase();
        Partners partners;
        try {
            // Scans every partner row regardless of user, in table order, and returns the first
            // one that matches.
            Cursor cursor = db.rawQuery("select * from "+DB_PARTNER_TABLE, null);
            while (cursor.moveToNext()) {
                String contactNumber = cursor.getString(1);
                // Matches when either number contains the other, so an input of "919876543210"
                // matches a stored "9876543210". A stored empty number matches any input.
                if(num.contains(contactNumber)||contactNumber.contains(num))
                {
                    partners = new Partners();
                    // These indexes follow PARTNER_TABLE: id, number, email_id, organization,
                    // name, city.
                    partners.setId(cursor.getInt(0));
                    partners.setContactNumber(cursor.getString(1));
                    partners.setEmailId(cursor.getString(2));
                    partners.setOrganizationName(cursor.getString(3));
                    partners.setPartnerName(cursor.getString(4));
                    partners.setCity(cursor.getString(5));
                    cursor.close();
                    db.close();
                    return partners;
                }
            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null means either that no number matched or that the query threw.
        return null;
    }


    public ArrayList<Partners> getPartnerList() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The list is empty when the user has no partners or when the query throws.
        String query = "select * from "+DB_PARTNER_TABLE+" where "+DB_PARTNER_USER_ID+" = "+Util.USERID;
        ArrayList<Partners> arrayList = new ArrayList<Partners>();
        Partners partners;
        try {
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                partners = new Partners();
                partners.setId(cursor.getInt(0));
                partners.setContactNumber(cursor.getString(1));
                partners.setEmailId(cursor.getString(2));
                partners.setOrganizationName(cursor.getString(3));
                partners.setPartnerName(cursor.getString(4));
                partners.setCity(cursor.getString(5));
                arrayList.add(partners);
            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return arrayList;
    }

    /* --------------------------- For Pending update ----------------------*/

    public void addPendingData(int userId,int partnerId,String organization,String data) {
        // The check uses userId and partnerId only, and data plays no part in it. Writes made
        // through this method therefore keep one row per user and partner.
        if(!alreadyPending(userId,partnerId,data)) {
            SQLiteDatabase db = this.getWritableDatabase();
            String INSERT_TABLE = "insert into " + DB_REPORT_TABLE + " (" + DB_REPORT_USERID + "," + DB_REPORT_PARTNERID + "," + DB_REPORT_ORGANIZATION + "," + DB_REPORT_DATA + ")" +
                    " values (?,?,?,?)";
            SQLiteStatement st = db.compileStatement(INSERT_TABLE);
            st.bindLong(1, userId);
            st.bindLong(2, partnerId);
            bindString(st, 3, organization);
            bindString(st, 4, data);
            st.executeInsert();
            st.close();
            db.close();
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // Only report_data is replaced, so the organization from the first insert is kept.
            String query = "update "+DB_REPORT_TABLE+" set "+DB_REPORT_DATA+" = ? where "+DB_REPORT_USERID + " = ? and "+
                    DB_REPORT_PARTNERID+" = ?";
            SQLiteStatement st =db.compileStatement(query);
            bindString(st,1,data);
            st.bindLong(2,userId);
            st.bindLong(3,partnerId);
            st.executeUpdateDelete();
            st.close();
            db.close();
        }
    }

    public boolean alreadyPending(int userId,int partnerId,String data)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from "+DB_REPORT_TABLE+" where "+DB_REPORT_USERID+" = "+userId+" and "+DB_REPORT_PARTNERID+" = "+partnerId;
        Cursor cursor = db.rawQuery(query,null);
        if(cursor.getCount()>0)
        {
            cursor.close();
            db.close();
            return true;
        }
        else
        {
            cursor.close();
            db.close();
            return false;
        }
    }

    public ArrayList<Pending> getPendingList(int userId) {
        ArrayList<Pending> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Filters on the userId passed in, while getPendingUploadsCount uses Util.USERID.
        String query = "select * from " + DB_REPORT_TABLE + " where " + DB_REPORT_USERID + " = " + userId;
        try {
            Cursor cursor = db.rawQuery(query, null);
            Pending pending;
            while (cursor.moveToNext()) {
                pending = new Pending();
                pending.setUserId(cursor.getInt(0));
                pending.setPartnerId(cursor.getInt(1));
                pending.setOrganization(cursor.getString(2));
                pending.setData(cursor.getString(3));
                list.add(pending);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public int getPendingUploadsCount() {
        int pendingCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from " + DB_REPORT_TABLE + " where " + DB_REPORT_USERID + " = " + Util.USERID;
        try {
            Cursor cursor = db.rawQuery(query, null);
            // Counts every report row for the current user, and the count stays 0 if the query
            // throws.
            pendingCount = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return pendingCount;
    }

    public void removePendingData(int userId,int partnerId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row for this user and partner pair. Finding no matching row is not an
        // error.
        String query = "delete from "+DB_REPORT_TABLE+" where "+DB_REPORT_USERID+" = "+userId+" and "+DB_REPORT_PARTNERID+" = "+partnerId;
        db.execSQL(query);
        db.close();
    }
    /*----------------------------- For call history ------------------------------------------*/

    public void insertUpdateCallTable(Student student) {
        // Keyed on enquiryId alone. The first call stores only the identity fields with 'NA'
        // placeholders; an existing row is left as it is, its follow-up fields are
        // CallDetailsActivity's to write.
        if (!isExistInHistoryTable(student.EnquiryId))
            insertIntoCallTable(student);
    }


    /**
     * Only the six identity columns are bound. The ten follow-up columns and uploaded all receive
     * the literal 'NA'. Because 'NA' is not numeric, uploaded holds text, so the row does not
     * match "uploaded = 0" in getRemainingUploads until updateHistoryTable writes a number there.
     */
    private void insertIntoCallTable(Student student) {
        SQLiteDatabase db = this.getWritableDatabase();
        String INSERT_CALL_TABLE = "insert into " + CALL_HISTORY_TABLE + " (user_id,enquiryId,name,university,course,number," +
                "followUpDate,followUpTime,duration,strenghtId,stageId,remark,dropReason,dropComment," +
                "nextFollowupDate,nextFollowupRemark,uploaded) values ( ?,?,?,?,?,?,'NA','NA','NA','NA','NA','NA','NA','NA','NA','NA','NA')";
        SQLiteStatement st = db.compileStatement(INSERT_CALL_TABLE);
        // user_id is stored as the text of Util.USERID, but no lookup in this class filters on it.
        st.bindString(1, String.valueOf(Util.USERID));
        st.bindString(2, String.valueOf(student.EnquiryId));
        st.bindString(3, String.valueOf(student.Candidate));
        st.bindString(4, String.valueOf(student.University));
        st.bindString(5, String.valueOf(student.Course));
        st.bindString(6, String.valueOf(student.MobileNo));
        st.executeInsert();
        st.close();
        db.close();
    }

    public Student getCallTable(int enquiryId) {
        // The integer id is matched against the TEXT column, and SQLite converts 42 to '42' for
        // the comparison.
        String query = "select * from " + CALL_HISTORY_TABLE + " where enquiryId= " + enquiryId;
        Student student;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // The Student is created before the loop, so an unknown id returns a Student with
            // default fields rather than null. Null comes back only when the query throws. If
            // several rows share the id, the last row read fills the object.
            student = new Student();
            while (cursor.moveToNext()) {
                // Index 0, which is user_id, is skipped. The remaining indexes follow
                // HISTORY_TABLE's column order.
                student.EnquiryId = cursor.getInt(1);
                student.Candidate = cursor.getString(2);
                student.University = cursor.getString(3);
                student.Course = cursor.getString(4);
                student.MobileNo = cursor.getString(5);
                student.followUpDate = cursor.getString(6);
                student.followupTime = cursor.getString(7);
                student.Duration = cursor.getString(8);
                student.strenghtId = cursor.getString(9);
                student.stageId = cursor.getString(10);
                student.remark = cursor.getString(11);
                student.dropReason = cursor.getString(12);
                student.dropComment = cursor.getString(13);
                student.nextFollowupDate = cursor.getString(14);
                student.nextFollowupRemark = cursor.getString(15);
                student.Uploaded = cursor.getInt(16);
            }
            cursor.close();
            db.close();
            return student;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void deleteFromTable(String  enquiryId) {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "delete from " + CALL_HISTORY_TABLE + " where enquiryId = ?";
            SQLiteStatement st = db.compileStatement(query);
            // Bound as text, so it must match the stored text exactly: "42" matches but "042" does
            // not. Every row with that id is deleted, whichever user it belongs to.
            st.bindString(1, String.valueOf(enquiryId));
            st.executeUpdateDelete();
            st.close();
            db.close();
    }

    public void updateHistoryTable(Student student) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Overwrites every follow-up column in all rows with this enquiry id, whichever user they
        // belong to.
        String query = "update "+CALL_HISTORY_TABLE+" set followUpDate = ?,followUpTime = ?, duration = ?, strenghtId = ?,stageId = ?, remark = ?, dropReason = ?, dropComment = ?, nextFollowupDate = ?, nextFollowupRemark = ?,uploaded = ? where enquiryId = ?";
        SQLiteStatement st = db.compileStatement(query);

        // Null fields become SQL NULL and replace the 'NA' placeholders.
        bindString(st,1,student.followUpDate);
        bindString(st,2,student.followupTime);
        bindString(st,3,student.Duration);
        bindString(st,4,student.strenghtId);
        bindString(st,5,student.stageId);
        bindString(st,6,student.remark);
        bindString(st,7,student.dropReason);
        bindString(st,8,student.dropComment);
        bindString(st,9,student.nextFollowupDate);
        bindString(st,10,student.nextFollowupRemark);
        // Writing 0 here makes the row appear in getRemainingUploads, and any other number keeps
        // it out.
        st.bindLong(11,student.Uploaded);
        // Bound as an integer, and the TEXT column's affinity lets 42 match the stored '42'.
        st.bindLong(12,student.EnquiryId);

        st.executeUpdateDelete();
        st.close();
        db.close();
    }

    public boolean isExistInHistoryTable(int enquiryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean isExist = false;
        // Keyed on enquiryId only, so an id stored under another user still counts as existing.
        String query = "select * from " + CALL_HISTORY_TABLE + " where enquiryId = " + enquiryId;
        Cursor cursor = db.rawQuery(query, null);
        isExist = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return isExist;
    }

    public ArrayList<Student> getRemainingUploads() {
        ArrayList<Student> studentArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Student student;
        // Selects rows across all users. Rows that still hold the 'NA' placeholder in uploaded are
        // not picked up.
        String query = "select * from " + CALL_HISTORY_TABLE + " where uploaded = 0";
        Cursor cursor = db.rawQuery(query, null);
        // Both branches return the same list, which is empty when no row qualifies.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                student = new Student();
                student.EnquiryId = cursor.getInt(1);
                student.Candidate = cursor.getString(2);
                student.University = cursor.getString(3);
                student.Course = cursor.getString(4);
                student.MobileNo = cursor.getString(5);
                student.followUpDate = cursor.getString(6);
                student.followupTime = cursor.getString(7);
                student.Duration = cursor.getString(8);
                student.strenghtId = cursor.getString(9);
                student.stageId = cursor.getString(10);
                student.remark = cursor.getString(11);
                student.dropReason = cursor.getString(12);
                student.dropComment = cursor.getString(13);
                student.nextFollowupDate = cursor.getString(14);
                student.nextFollowupRemark = cursor.getString(15);
                student.Uploaded = cursor.getInt(16);
                studentArrayList.add(student);
            }
            cursor.close();
            db.close();
            return studentArrayList;
        } else {
            cursor.close();
            db.close();
            return studentArrayList;
        }
    }
}
