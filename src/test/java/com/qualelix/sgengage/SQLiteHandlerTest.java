/*
 * Unit tests for SQLiteHandler on Robolectric's database, with no screen involved. Partner rows
 * are scoped by the static Util.USERID, which each test sets before it calls the handler. Pending
 * reports are keyed by user and partner, and the call table keeps a lead's call history and
 * whether it still has to be uploaded.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.Utils.Partners;
import com.qualelix.sgengage.Utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHandlerTest {

    private final SQLiteHandler db = SQLiteHandler.getInstance(RuntimeEnvironment.getApplication());

    private static Partners partner(int id, String name, String number) {
        Partners p = new Partners();
        p.setId(id);
        p.setPartnerName(name);
        p.setOrganizationName("Org " + id);
        p.setCity("Pune");
        p.setContactNumber(number);
        return p;
    }

    @Test
    public void partnersAreKeptOncePerUserAndOnlyTheirNumberChanges() {
        Util.USERID = 101;
        // Adding the same partner id three times for one user keeps a single row: the first name
        // stays, and only the contact number is replaced.
        db.addPartners(partner(1, "Anil", "9822011111"));
        db.addPartners(partner(1, "Renamed", "9822011111"));
        db.addPartners(partner(1, "Renamed", "9822099999"));
        assertEquals(1, db.getPartnerList().size());
        assertEquals("Anil", db.getPartnerList().get(0).getPartnerName());
        assertEquals("9822099999", db.getPartnerList().get(0).getContactNumber());

        // Changing Util.USERID hides user 101's rows; the same partner id under user 102 becomes a
        // row of its own.
        Util.USERID = 102;
        assertTrue(db.getPartnerList().isEmpty());
        db.addPartners(partner(1, "Anil", "9822011111"));
        assertEquals(1, db.getPartnerList().size());

        // The readable database is taken before the lookup so the test can check that a found
        // number closes it.
        android.database.sqlite.SQLiteDatabase open = db.getReadableDatabase();
        // The lookup ignores the +91 prefix and spaces, and it is not scoped by user: USERID is
        // 102, yet it finds the number stored only for user 101. An unknown number gives null.
        assertEquals(1, db.getPartnerDetails("+91 98220 99999").getId());
        assertFalse("a found number leaves the database open", open.isOpen());
        assertEquals("Anil", db.getPartnerDetails("98220 99999").getPartnerName());
        assertNull(db.getPartnerDetails("7000000000"));
    }

    @Test
    public void pendingReportsAreOnePerUserAndPartner() {
        Util.USERID = 101;
        db.addPendingData(101, 501, "Sunrise", "{\"v\":1}");
        // A second report for the same user and partner replaces the data but keeps the first
        // organization name.
        db.addPendingData(101, 501, "Renamed", "{\"v\":2}");
        db.addPendingData(101, 502, "Bright", "{}");
        db.addPendingData(102, 501, "Sunrise", "{}");
        assertEquals(2, db.getPendingList(101).size());
        assertEquals("{\"v\":2}", db.getPendingList(101).get(0).getData());
        assertEquals("Sunrise", db.getPendingList(101).get(0).getOrganization());
        // The count covers only the current user, 101: two, although three rows exist.
        assertEquals(2, db.getPendingUploadsCount());
        db.removePendingData(101, 501);
        assertEquals(1, db.getPendingUploadsCount());
        // Removing partner 501 leaves 502 first; user 102's row is untouched.
        assertEquals(502, db.getPendingList(101).get(0).getPartnerId());
        assertEquals(1, db.getPendingList(102).size());
    }

    @Test
    public void callHistoryIsInsertedOnceKeptOnLaterCallsAndDeleted() {
        Student lead = new Student();
        lead.EnquiryId = 9002;
        lead.Candidate = "Neha Gupta";
        lead.MobileNo = "9000000002";
        // A first insert stores the lead with remark "NA" and does not queue it for upload.
        db.insertUpdateCallTable(lead);
        Student stored = db.getCallTable(9002);
        assertEquals("Neha Gupta", stored.Candidate);
        assertEquals("NA", stored.remark);
        assertTrue(db.getRemainingUploads().isEmpty());

        // Setting Uploaded to 0 through updateHistoryTable queues the lead. A later insert with an
        // empty Student for the same id keeps the remark and stage, and a new id is stored but not
        // queued.
        lead.remark = "Call^back";
        lead.stageId = "2/1";
        lead.Uploaded = 0;
        db.updateHistoryTable(lead); // the feedback screen's follow-up
        Student calledAgain = new Student();
        calledAgain.EnquiryId = 9002;
        db.insertUpdateCallTable(calledAgain);
        Student other = new Student();
        other.EnquiryId = 9003;
        db.insertUpdateCallTable(other);
        assertEquals(1, db.getRemainingUploads().size());
        assertEquals("Call^back", db.getRemainingUploads().get(0).remark);
        assertEquals("2/1", db.getCallTable(9002).stageId);

        // The id is passed as text; a missing lead comes back as a Student with EnquiryId 0, not
        // null.
        db.deleteFromTable("9002");
        assertTrue(db.getRemainingUploads().isEmpty());
        assertEquals(0, db.getCallTable(9002).EnquiryId);
        assertEquals(9003, db.getCallTable(9003).EnquiryId);
    }
}
