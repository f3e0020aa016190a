/*
 * Tests the pending-uploads screen: reports queued locally for user 101 are listed, removed after
 * a confirmation and sent by the upload button, and a refused report is kept in the queue. report
 * builds the stored JSON, and the dashboard and row helpers come from PartnersTest.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qualelix.sgengage.Activities.DashBoard;
import com.qualelix.sgengage.Activities.PendingActivity;
import com.qualelix.sgengage.Database.SQLiteHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PendingTest extends AppTest {

    /**
     * Builds a report body like those the app queues; only the partner id and contacted person
     * change, and the fixed meeting date lets the row text be matched exactly.
     */
    private static String report(String prospect, String person) {
        return "{\"UserId\":\"101\",\"ProspectId\":\"" + prospect + "\",\"calltypeid\":\"1\",\"stageid\":\"12\",\"DropReasonId\":\"-1\","
                + "\"ContactedPerson\":\"" + person + "\",\"MeetingDate\":\"2026-12-10\"}";
    }

    private static PendingActivity openPending(DashBoard dash) throws Exception {
        click(dash, R.id.dash_pending);
        return follow(dash, PendingActivity.class);
    }

    @Test
    public void pendingReportsAreListedDeletedAndUploaded() throws Exception {
        SQLiteHandler db = SQLiteHandler.getInstance(app());
        db.addPendingData(101, 501, "Sunrise Academy", report("501", "Anil Mehta"));
        db.addPendingData(101, 502, "Bright Minds Institute", report("502", "Kavita Rao"));
        db.addPendingData(101, 503, "Lotus Learning", report("503", "Suresh Iyer"));
        // Three queued reports for user 101 show as three on the dashboard counter.
        DashBoard dash = PartnersTest.openDashBoard();
        assertEquals("Pending Uploads (3)", text(dash.getWindow().getDecorView(), R.id.tv_pending_uploads));
        PendingActivity pending = openPending(dash);
        RecyclerView list = pending.findViewById(R.id.pending_recycleview);
        View first = PartnersTest.row(list, 0);
        // Each row's text is built from the stored organization and from the JSON's meeting date
        // and contacted person.
        assertEquals("Report of Sunrise Academy", text(first, R.id.tv_pending_type));
        assertEquals("Meeting Date : 2026-12-10", text(first, R.id.tv_pending_date));
        assertEquals("Contacted Person : Anil Mehta", text(first, R.id.tv_pending_name));

        // Tapping a row asks before deleting: the negative answer keeps all three, the positive
        // one removes the row from both the list and the database.
        PartnersTest.row(list, 2).findViewById(R.id.tv_pending_type).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        PartnersTest.row(list, 2).findViewById(R.id.tv_pending_type).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, db.getPendingList(101).size());

        // Upload sends every queued report; the queue and the list empty only when all are
        // accepted, and the backend then holds exactly the two sent.
        click(pending, R.id.fab_upload);
        waitUntil(() -> db.getPendingList(101).isEmpty() && list.getAdapter().getItemCount() == 0);
        assertEquals(2, backend.data.getAsJsonArray("reports").size());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.tv_no_pending_reports).getVisibility());
        // With nothing queued the button only shows a toast.
        click(pending, R.id.fab_upload);
        assertEquals("Nothing to upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedReportStaysListedWhileTheOthersUpload() throws Exception {
        SQLiteHandler db = SQLiteHandler.getInstance(app());
        db.addPendingData(101, 501, "Sunrise Academy", report("501", "Anil Mehta"));
        // An empty contacted person makes the backend refuse this report.
        db.addPendingData(101, 502, "Bright Minds Institute", report("502", ""));
        PendingActivity pending = openPending(PartnersTest.openDashBoard());
        click(pending, R.id.fab_upload);
        waitUntil(() -> ShadowToast.shownToastCount() == 2); // one uploaded, one refused
        // The accepted report leaves the queue and the list; the refused one stays, now at row 0.
        assertEquals(1, db.getPendingList(101).size());
        RecyclerView list = pending.findViewById(R.id.pending_recycleview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Report of Bright Minds Institute", text(PartnersTest.row(list, 0), R.id.tv_pending_type));
    }
}
