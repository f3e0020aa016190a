/*
 * Robolectric test of the add-lead form. It opens the leads screen, starts AddNewLeads from its
 * menu, and fills the name and mobile from a faked contact pick. It then submits again and again,
 * checking each time that the toast names the next missing field. It also checks that changing a
 * parent spinner clears the choices that depend on it. After a successful submit it follows to a
 * new leads screen and checks that the lead appears in the New tab. click, type, idle, waitUntil,
 * follow, text, pickDate and waitForToast are inherited from AppTest.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;

import com.qualelix.sgengage.LeadsManagement.Activities.AddNewLeads;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_New;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AddLeadTest extends AppTest {

    /** The phone's contacts: one picked contact. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns the same single row, whatever the URI or selection, so the contact
         * pick always resolves to this contact.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Rohan Das", "+91 98765 43210"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Submits and asserts the latest toast, which shows which check stopped the submit.
     */
    private static void submitExpecting(Activity add, String toast) {
        click(add, R.id.bt_add_lead_submit);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Selects a position and, when nextSpinner is not 0, waits until that dependent spinner holds
     * nextCount entries and is enabled, meaning its list has arrived. Pass 0 when nothing depends
     * on the spinner.
     */
    private static void select(Activity add, int spinner, int position, int nextSpinner, int nextCount) throws Exception {
        ((AppCompatSpinner) add.findViewById(spinner)).setSelection(position);
        idle();
        if (nextSpinner != 0) {
            AppCompatSpinner next = add.findViewById(nextSpinner);
            waitUntil(() -> next.getAdapter().getCount() == nextCount && next.isEnabled());
        }
    }

    @Test
    public void newLeadIsCheckedSubmittedAndListedAsNew() throws Exception {
        Leads_Activity leads = LeadsTest.openLeads("rahul", "pass123");
        leads.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_lead));
        AddNewLeads add = follow(leads, AddNewLeads.class);
        AppCompatSpinner reference = add.findViewById(R.id.sp_add_lead_reference);
        AppCompatSpinner state = add.findViewById(R.id.sp_add_lead_state);
        // Waits for both lists loaded at startup: 4 reference entries and 3 state entries.
        waitUntil(() -> reference.getAdapter().getCount() == 4 && state.getAdapter().getCount() == 3);

        // Registers the fake provider under the real contacts authority so the activity's lookup
        // reaches Contacts.
        ProviderInfo info = new ProviderInfo();
        info.authority = Phone.CONTENT_URI.getAuthority();
        Robolectric.buildContentProvider(Contacts.class).create(info);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.mcontact));
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the pick as RESULT_OK. The asserts below show "+91 98765 43210" arriving as
        // "9876543210", without the +91 prefix or spaces.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Phone.CONTENT_URI));
        assertEquals("Rohan Das", text(add.getWindow().getDecorView(), R.id.et_add_lead_name));
        assertEquals("9876543210", text(add.getWindow().getDecorView(), R.id.et_add_lead_mobile));

        // Each step fixes one field and expects the next message. This pins the check order: name,
        // email, mobile, date of birth, university, course category, course interested, state,
        // city, referenced by.
        type(add, R.id.et_add_lead_name, "");
        submitExpecting(add, "Please Enter Name");
        type(add, R.id.et_add_lead_name, "Rohan Das");
        submitExpecting(add, "Please Enter Valid Email Id");
        type(add, R.id.et_add_lead_email, "rohan@mail.example");
        type(add, R.id.et_add_lead_mobile, "98765");
        submitExpecting(add, "Please Enter Valid Mobile Number");
        type(add, R.id.et_add_lead_mobile, "9876543210");
        submitExpecting(add, "Please Select Date of Birth");
        click(add, R.id.tv_add_lead_dob);
        // Picks a date about twenty years back; only the length of the shown text is checked.
        pickDate(-365 * 20);
        assertEquals(10, text(add.getWindow().getDecorView(), R.id.tv_add_lead_dob).length());
        submitExpecting(add, "Please Select University");
        select(add, R.id.sp_add_lead_university, 1, R.id.sp_add_lead_course_category, 3);
        submitExpecting(add, "Please Select Course Category");
        select(add, R.id.sp_add_lead_course_category, 1, R.id.sp_add_lead_course_interested, 3);
        submitExpecting(add, "Please Select Course Interested");
        select(add, R.id.sp_add_lead_course_interested, 2, 0, 0);
        submitExpecting(add, "Please Select State");
        // A different university reloads the categories, now 2 entries, and drops the chosen
        // category and course, so the category check fails again.
        select(add, R.id.sp_add_lead_university, 2, R.id.sp_add_lead_course_category, 2);
        submitExpecting(add, "Please Select Course Category"); // the first university's category and course are dropped
        select(add, R.id.sp_add_lead_university, 1, R.id.sp_add_lead_course_category, 3);
        select(add, R.id.sp_add_lead_course_category, 2, R.id.sp_add_lead_course_interested, 2);
        select(add, R.id.sp_add_lead_course_interested, 1, 0, 0);
        select(add, R.id.sp_add_lead_state, 1, R.id.sp_add_lead_city, 4);
        submitExpecting(add, "Please Select City");
        select(add, R.id.sp_add_lead_city, 1, 0, 0);
        // A different state reloads the cities, now 2 entries, and drops the chosen city, so the
        // city check fails again.
        select(add, R.id.sp_add_lead_state, 2, R.id.sp_add_lead_city, 2);
        submitExpecting(add, "Please Select City"); // Pune is not in Karnataka
        select(add, R.id.sp_add_lead_city, 1, 0, 0);
        submitExpecting(add, "Please Select Referenced By");
        select(add, R.id.sp_add_lead_reference, 2, 0, 0);
        click(add, R.id.bt_add_lead_submit);
        waitForToast("New Lead Added Successfully.");

        // Clearing the static list makes the wait below pass only on a fresh load, not on the
        // lists left from before the submit.
        Leads_Activity.newList = null;
        Leads_Activity after = follow(add, Leads_Activity.class);
        waitUntil(() -> Leads_Activity.newList != null);
        idle();
        RecyclerView fresh = LeadsTest.list(after, Fragment_New.class);
        // Two rows in New, with the added lead in the second row, course "MCA".
        assertEquals(2, fresh.getAdapter().getItemCount());
        assertEquals("Rohan Das", text(PartnersTest.row(fresh, 1), R.id.name));
        assertEquals("MCA", text(PartnersTest.row(fresh, 1), R.id.course));
    }
}
