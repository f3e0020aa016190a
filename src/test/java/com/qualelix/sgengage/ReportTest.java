/*
 * Tests the partner report form reached from the first partner's row: the order in which fields
 * are checked, the date and colleague pickers, what is stored after a submit, prefill from the
 * partner's latest report, and the paths taken with no location fix or no connection. locationFix
 * supplies a position, openReport opens the form and waits for its lists, future builds dates
 * counted from today, and submitExpecting checks the toast a submit gives at once.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.qualelix.sgengage.Activities.DashBoard;
import com.qualelix.sgengage.Activities.LoginActivity;
import com.qualelix.sgengage.Activities.ManagePartnersActivity;
import com.qualelix.sgengage.Activities.PendingActivity;
import com.qualelix.sgengage.Activities.ReportingActivity;
import com.qualelix.sgengage.Database.SQLiteHandler;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTest {

    static void locationFix() {
        // The same fix goes to every provider the LocationManager lists, so the form receives it
        // whichever provider it listens to.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(18.52);
            fix.setLongitude(73.85);
            shadowOf(lm).simulateLocation(fix);
        }
    }

    /** Home → partner manager → manage partners → the first partner's card. */
    private ReportingActivity openReport(DashBoard dash) throws Exception {
        ManagePartnersActivity manage = PartnersTest.openPartnerList(dash);
        PartnersTest.row(manage.findViewById(R.id.partners_recycleview), 0).performClick();
        ReportingActivity report = follow(manage, ReportingActivity.class);
        // The form is usable only after its lists arrive: the drop-reason spinner holds four
        // entries and the colleague list has been cached in the list_pref preferences.
        AppCompatSpinner drop = report.findViewById(R.id.sp_dropped_reason);
        waitUntil(() -> drop.getAdapter() != null && drop.getAdapter().getCount() == 4
                && report.getSharedPreferences("list_pref", 0).contains("Colleagues_list"));
        return report;
    }

    private static void submitExpecting(Activity report, String toast) {
        // The toast is read right after the click, so this suits only checks the form answers
        // without waiting for the network.
        click(report, R.id.report_submit);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String future(int days) {
        // Calendar rolls over month and year ends; its month counts from zero, hence the +1, and
        // the format pads month and day to two digits, so month index 2 and day 5 end in -03-05.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    @Test
    public void reportIsCheckedAndSubmitted() throws Exception {
        locationFix();
        DashBoard dash = PartnersTest.openDashBoard();
        ReportingActivity report = openReport(dash);
        // The stage names are cached in list_pref as well.
        assertTrue(report.getSharedPreferences("list_pref", 0).getString("stage_list", "").contains("Negotiation"));

        // Each submit reports the first missing or wrong field. The steps below follow the form's
        // checking order: call type, contacted person, stage, drop reason (only for the dropped
        // stage), expected closing date and then its check against today, follow-up date and its
        // check, and follow-up time.
        submitExpecting(report, "Please select call type");
        ((AppCompatSpinner) report.findViewById(R.id.sp_call_type)).setSelection(1);
        idle();
        submitExpecting(report, "Please enter contacted person");
        type(report, R.id.et_contacted_person, "Anil Mehta");
        submitExpecting(report, "Please select stage");
        AppCompatSpinner stage = report.findViewById(R.id.sp_move_to_stage);
        stage.setSelection(4); // stage 13: dropped
        idle();
        submitExpecting(report, "Please select drop reason");
        stage.setSelection(1); // stage 10
        idle();
        submitExpecting(report, "Please select expected closer date");
        // A past date is refused with its own message, distinct from the one for an empty field.
        type(report, R.id.tv_expected_closer_date, "2020-01-01");
        submitExpecting(report, "Expected closer date is not correct");
        type(report, R.id.tv_expected_closer_date, future(30));
        submitExpecting(report, "Please select followup date");
        type(report, R.id.tv_next_followup_date, "2020-01-01");
        submitExpecting(report, "Followup date is not correct");

        // Tapping the follow-up field opens a date picker; choosing three days ahead must write
        // the same text future(3) gives.
        click(report, R.id.tv_next_followup_date);
        String next = future(3);
        pickDate(3);
        assertEquals(next, text(report.getWindow().getDecorView(), R.id.tv_next_followup_date));
        submitExpecting(report, "Please select followup time");
        type(report, R.id.tv_next_followup_time, "4:30 PM");

        click(report, R.id.tv_colleagues);
        // The colleague at position 1 is ticked on the view its adapter returns, then Done writes
        // the count back into the form.
        ListView colleagues = latestDialog().findViewById(R.id.colleague_list);
        ((CheckBox) colleagues.getAdapter().getView(1, null, colleagues).findViewById(R.id.cb_colleague)).setChecked(true);
        latestDialog().findViewById(R.id.bt_colleague_done).performClick();
        assertEquals("1 Colleagues Selected", text(report.getWindow().getDecorView(), R.id.tv_colleagues));

        click(report, R.id.report_submit);
        waitForToast("Report submitted successfully");
        // The backend's first stored report carries the first partner's id, stage 10 from the
        // spinner, 102 as the ticked colleague's id, and the picked follow-up date.
        JsonObject stored = backend.data.getAsJsonArray("reports").get(0).getAsJsonObject();
        assertEquals("501", stored.get("ProspectId").getAsString());
        assertEquals("10", stored.get("stageid").getAsString());
        assertEquals("102", stored.get("WorkedWith").getAsString());
        assertEquals(next, stored.get("NextFollowUpDate").getAsString());
        // After a successful submit, the next screen started is LoginActivity.
        follow(report, LoginActivity.class);
    }

    @Test
    public void latestReportPreselectsAndClosedNeedsNoDates() throws Exception {
        // An earlier stored report for user 101 and partner 501, with call type 2, the dropped
        // stage 13 and drop reason 3.
        JsonObject earlier = new JsonObject();
        earlier.addProperty("UserId", "101");
        earlier.addProperty("ProspectId", "501");
        earlier.addProperty("calltypeid", "2");
        earlier.addProperty("stageid", "13");
        earlier.addProperty("DropReasonId", "3");
        backend.data.getAsJsonArray("reports").add(earlier);
        locationFix();
        ReportingActivity report = openReport(PartnersTest.openDashBoard());
        AppCompatSpinner drop = report.findViewById(R.id.sp_dropped_reason);
        // The form reads that report after opening. Once the drop reason shows position 3, call
        // type sits at 2 and stage 13 at position 4, and no follow-up date is filled.
        waitUntil(() -> drop.getSelectedItemPosition() == 3);
        assertEquals(2, ((AppCompatSpinner) report.findViewById(R.id.sp_call_type)).getSelectedItemPosition());
        assertEquals(4, ((AppCompatSpinner) report.findViewById(R.id.sp_move_to_stage)).getSelectedItemPosition());
        assertEquals("", text(report.getWindow().getDecorView(), R.id.tv_next_followup_date));

        // With stage and drop reason taken over, a contacted person is all that is still needed,
        // and no date is asked for.
        type(report, R.id.et_contacted_person, "Anil Mehta");
        click(report, R.id.report_submit);
        waitForToast("Report submitted successfully");
    }

    @Test
    public void withoutAFixOrConnectionTheReportWaitsOrIsKeptAsPending() throws Exception {
        DashBoard dash = PartnersTest.openDashBoard();
        // locationFix has not run yet in this test, so the submit waits for a position.
        ReportingActivity report = openReport(dash);
        ((AppCompatSpinner) report.findViewById(R.id.sp_call_type)).setSelection(1);
        ((AppCompatSpinner) report.findViewById(R.id.sp_move_to_stage)).setSelection(3); // closed
        idle();
        type(report, R.id.et_contacted_person, "Anil Mehta");
        submitExpecting(report, "Waiting for location to update.");

        locationFix();
        idle();
        // With a fix but no backend, the report is kept in the pending queue for user 101, and the
        // toast points there.
        backendUnreachable();
        click(report, R.id.report_submit);
        waitForToast("Unable to update report.\nYou can retry to upload report in Pending Screen.");
        assertEquals(1, SQLiteHandler.getInstance(app()).getPendingList(101).size());

        // Offline, a form opened with the Id and Name extras saves its report straight to the
        // queue, giving two entries.
        PartnersTest.offline();
        ReportingActivity offline = (ReportingActivity) open(new Intent(app(), ReportingActivity.class)
                .putExtra("Id", 502).putExtra("Name", "Bright Minds Institute"));
        ((AppCompatSpinner) offline.findViewById(R.id.sp_call_type)).setSelection(1);
        ((AppCompatSpinner) offline.findViewById(R.id.sp_move_to_stage)).setSelection(3);
        idle();
        type(offline, R.id.et_contacted_person, "Kavita Rao");
        submitExpecting(offline, "Report saved successfully. Please go to Pending Uploads tab to upload the reports.");
        assertEquals(2, SQLiteHandler.getInstance(app()).getPendingList(101).size());
    }
}
