/*
 * Robolectric tests drive the lead screens end to end: log in, open the leads screen, and check
 * the Today, New and Active tabs, the lead details screen, call feedback and the uploads screen
 * against rows in backend.data. Most tests change backend.data before calling openLeads, so the
 * screen loads the changed rows. Leads_Activity keeps its three lists in static fields that
 * outlive any one activity, which is why openLeads clears them before waiting on one. Expected
 * dates are built relative to the current day with date(), so the asserts hold on any run day.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualelix.sgengage.Activities.CallDetailsActivity;
import com.qualelix.sgengage.Activities.HomeActivity;
import com.qualelix.sgengage.Activities.LoginActivity;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Activities.AddNewLeads;
import com.qualelix.sgengage.LeadsManagement.Activities.Details_Activity;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_Active;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_New;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_Today;
import com.qualelix.sgengage.LeadsManagement.Fragments.MyUploads;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LeadsTest extends AppTest {

    /**
     * The static lists are nulled first; a list left from an earlier load in the same test would
     * let the waitUntil below pass before this screen has loaded anything.
     */
    static Leads_Activity openLeads(String user, String password) throws Exception {
        Leads_Activity.todayList = Leads_Activity.newList = Leads_Activity.activeList = null;
        Activity home = logIn(user, password);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(home, R.id.home_my_leads);
        Leads_Activity leads = follow(home, Leads_Activity.class);
        waitUntil(() -> Leads_Activity.activeList != null);
        ((ViewPager) leads.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        return leads;
    }

    /**
     * Returns the view of the first fragment of this type that has a view at the moment. Fragments
     * whose view is gone are skipped, and if none is left the test fails with the type's name.
     */
    static View tab(Leads_Activity leads, Class<? extends Fragment> type) {
        for (Fragment f : leads.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView list(Leads_Activity leads, Class<? extends Fragment> type) {
        return tab(leads, type).findViewById(R.id.recycleView);
    }

    /**
     * Shifts the current day by fromToday and formats it as dd/MM/yyyy, the form the lead rows and
     * the sent follow-up dates are compared in. For example, date(-2) gives the day before
     * yesterday and date(1) gives tomorrow.
     */
    static String date(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    /**
     * Depth-first search that returns the view itself or the first ListView among its descendants,
     * or null when there is none.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the entry with this text from the list dialog that a CallDetailsActivity row opened. */
    static void choose(Activity screen, int row, String entry) {
        click(screen, row);
        ListView list = listIn(latestDialog().getWindow().getDecorView());
        // Each adapter item is built to read its tv_drop_name text. The first match is clicked
        // with its own position as both position and id, and idle() lets the screen react before
        // the caller asserts.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(text(list.getAdapter().getView(i, null, list), R.id.tv_drop_name))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    @Test
    public void tabsListTheUsersLeads() throws Exception {
        JsonArray seeded = backend.data.getAsJsonArray("leads");
        // The copy keeps every other field of the second seeded lead and differs only in id, name
        // and an empty follow-up date.
        JsonObject undated = seeded.get(1).getAsJsonObject().deepCopy();
        undated.addProperty("EnquiryId", 9011);
        undated.addProperty("Candidate", "Pooja Rane");
        undated.addProperty("NextFUDate", "");
        // set returns the element it replaced, and add appends it. So this single call puts the
        // copy at index 2 and moves the displaced lead to the end.
        seeded.add(seeded.set(2, undated)); // active leads in the order: today, undated, in 5 days, 3 days ago
        Leads_Activity leads = openLeads("rahul", "pass123");
        RecyclerView today = list(leads, Fragment_Today.class);
        assertEquals(1, today.getAdapter().getItemCount());
        assertEquals("Neha Gupta", text(PartnersTest.row(today, 0), R.id.name));
        RecyclerView fresh = list(leads, Fragment_New.class);
        assertEquals("Amit Shah", text(PartnersTest.row(fresh, 0), R.id.name));
        assertEquals(date(-2), text(PartnersTest.row(fresh, 0), R.id.lead_date_time));

        RecyclerView active = list(leads, Fragment_Active.class);
        // The expected order differs from the seeded one. The lead three days back comes first,
        // then today's, then the one five days ahead, and the undated copy is last. Only the
        // overdue row is red, and the undated one uses the hint colour.
        String[] order = {"Karan Singh", "Neha Gupta", "Sneha Patil", "Pooja Rane"};
        int hint = ContextCompat.getColor(app(), R.color.colorHint);
        int[] colours = {Color.RED, Color.parseColor("#48B856"), Color.parseColor("#48B856"), hint};
        for (int i = 0; i < 4; i++) {
            View row = PartnersTest.row(active, i);
            assertEquals(order[i], text(row, R.id.name));
            assertEquals(colours[i], ((TextView) row.findViewById(R.id.lead_date_time)).getCurrentTextColor());
        }
        // A holder is bound first to the red overdue position and then to the undated one. The
        // final colour therefore shows whether binding resets the colour or only ever sets red.
        RecyclerView.ViewHolder reused = active.getAdapter().createViewHolder(active, 0);
        active.getAdapter().bindViewHolder(reused, 0);
        active.getAdapter().bindViewHolder(reused, 3); // a recycled row keeps no overdue red
        assertEquals(hint, ((TextView) reused.itemView.findViewById(R.id.lead_date_time)).getCurrentTextColor());

        // The new lead is added only to backend.data, so the New tab still holds one row until a
        // refresh fetches again.
        JsonObject lead = backend.data.getAsJsonArray("leads").get(0).getAsJsonObject().deepCopy();
        lead.addProperty("EnquiryId", 9010);
        lead.addProperty("Candidate", "Pooja Rane");
        backend.data.getAsJsonArray("leads").add(lead);
        ViewPager pager = leads.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        idle();
        SwipeRefreshLayout swipe = tab(leads, Fragment_New.class).findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field and calls onRefresh directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waiting on the static newList reaching two rows confirms that the refresh reloaded from
        // backend.data.
        waitUntil(() -> Leads_Activity.newList.size() == 2);
        idle();
        assertEquals(2, list(leads, Fragment_New.class).getAdapter().getItemCount());
        assertEquals("the pull keeps the tab", 1, pager.getCurrentItem());

        // getNextStartedActivity removes the intent it returns, so each assert sees only the start
        // caused by the menu item selected just before it.
        leads.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_lead));
        assertEquals(AddNewLeads.class.getName(), shadowOf(leads).getNextStartedActivity().getComponent().getClassName());
        leads.onOptionsItemSelected(new RoboMenuItem(R.id.my_uploads));
        assertEquals(MyUploads.class.getName(), shadowOf(leads).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyTabsSaySo() throws Exception {
        backend.data.getAsJsonArray("leads").remove(4); // the colleague's only lead
        // After the removal this user has no leads, so every tab should show its empty-state
        // message instead of rows.
        Leads_Activity leads = openLeads("priya", "pass456");
        assertEquals("No Leads For Today", text(tab(leads, Fragment_Today.class), R.id.new_msg));
        assertEquals("No New Leads", text(tab(leads, Fragment_New.class), R.id.new_msg));
        assertEquals("No Active Leads", text(tab(leads, Fragment_Active.class), R.id.new_msg));
    }

    @Test
    public void aFailedLoadShowsNoOtherUsersLeads() throws Exception {
        // The first user's load fills the static lists here. Nothing later in this test clears
        // them, so the empty Today tab shows that the screen drops the earlier user's rows when
        // its own load fails.
        openLeads("rahul", "pass123");
        Activity his = follow(launch(), HomeActivity.class); // still logged in
        his.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        idle();
        // Confirms the logout dialog, which leads back to the login screen used below.
        press(DialogInterface.BUTTON_POSITIVE);
        Activity home = logIn(follow(his, LoginActivity.class), "priya", "pass456");
        backendUnreachable();
        click(home, R.id.home_my_leads);
        Leads_Activity leads = follow(home, Leads_Activity.class);
        waitForToast("Unable to load leads. Please try again.");
        idle();
        assertEquals("No Leads For Today", text(tab(leads, Fragment_Today.class), R.id.new_msg));
        assertEquals(0, list(leads, Fragment_Today.class).getAdapter().getItemCount());
    }

    @Test
    public void leadCalledTwiceLeavesMyUploadsEmpty() throws Exception {
        Leads_Activity leads = openLeads("rahul", "pass123");
        // Placing two calls to the same lead must not create any upload entry, so the uploads
        // screen shows its noUpdates view.
        PartnersTest.row(list(leads, Fragment_Today.class), 0).performClick();
        Details_Activity details = follow(leads, Details_Activity.class);
        click(details, R.id.menu_call);
        click(details, R.id.menu_call);
        leads.onOptionsItemSelected(new RoboMenuItem(R.id.my_uploads));
        MyUploads uploads = follow(leads, MyUploads.class);
        assertEquals(View.VISIBLE, uploads.findViewById(R.id.noUpdates).getVisibility());
    }

    @Test
    public void leadDetailsHistoryAndActions() throws Exception {
        Leads_Activity leads = openLeads("rahul", "pass123");
        PartnersTest.row(list(leads, Fragment_Today.class), 0).performClick(); // the card (its id holds the row position)
        Details_Activity details = follow(leads, Details_Activity.class);
        LinearLayout fields = details.findViewById(R.id.details_layout);
        // The details layout holds one child per field, fifteen in all. The last field has no
        // value, so it shows "-".
        assertEquals(15, fields.getChildCount());
        assertEquals("Neha Gupta", text(fields.getChildAt(0), R.id.value));
        assertEquals("Drop Revive Remark", text(fields.getChildAt(14), R.id.title));
        assertEquals("-", text(fields.getChildAt(14), R.id.value));
        LinearLayout history = details.findViewById(R.id.history_layout);
        // History is loaded after the screen opens, hence the wait for its single entry.
        waitUntil(() -> history.getChildCount() == 1);
        View entry = history.getChildAt(0);
        assertEquals("By Rahul Verma On 01/12/2026", text(entry, R.id.history_header));
        assertEquals("Interested", text(entry, R.id.history_Stage));
        assertEquals("Warm", text(entry, R.id.history_strength));
        assertEquals("05/12/2026 11:00 AM", text(entry, R.id.history_nextFollowup));
        assertEquals("Share the fee plan", text(entry, R.id.history_nextFollowupComment));

        click(details, R.id.menu_call);
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals("tel:9000000002", dial.getDataString());
        // Dialing also stores a call record keyed by EnquiryId. The call feedback screen later
        // relies on this record.
        assertEquals("Neha Gupta", SQLiteHandler.getInstance(app()).getCallTable(9002).Candidate);

        click(details, R.id.menu_sms);
        View sms = latestDialog().getWindow().getDecorView();
        assertEquals("To : 9000000002", text(sms, R.id.sms_number));
        assertTrue(text(sms, R.id.sms_text).startsWith("Hi Neha Gupta,\n"));
        // Clearing the prefilled text and sending must be refused with a toast before any SMS
        // intent is started.
        sms.findViewById(R.id.sms_clear).performClick();
        sms.findViewById(R.id.sms_send).performClick();
        assertEquals("Please enter text to be sent", ShadowToast.getTextOfLatestToast());
        ((TextView) sms.findViewById(R.id.sms_text)).setText("Call me");
        sms.findViewById(R.id.sms_send).performClick();
        Intent text = shadowOf(details).getNextStartedActivity();
        assertEquals("9000000002", text.getStringExtra("address"));
        assertEquals("Call me", text.getStringExtra("sms_body"));

        click(details, R.id.menu_contact);
        Intent contact = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        // The contact name joins the candidate name with the university name in parentheses, and
        // the phone is passed as its own extra.
        assertEquals("Neha Gupta(Example Open University)", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("9000000002", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        click(details, R.id.menu_feedback);
        assertEquals(9002, shadowOf(details).getNextStartedActivity().getIntExtra("EnquiryId", 0));

        // A lead from the New tab has no follow-up history, so its history section is hidden.
        PartnersTest.row(list(leads, Fragment_New.class), 0).performClick();
        Details_Activity fresh = follow(leads, Details_Activity.class);
        assertEquals(View.GONE, fresh.findViewById(R.id.history_layout).getVisibility());
    }

    /**
     * Opens the lead at this row of the given tab, then its feedback screen through the details
     * screen's feedback action.
     */
    private static CallDetailsActivity openFeedback(Leads_Activity leads, Class<? extends Fragment> tab, int row) throws Exception {
        PartnersTest.row(list(leads, tab), row).performClick();
        Details_Activity details = follow(leads, Details_Activity.class);
        click(details, R.id.menu_feedback);
        return follow(details, CallDetailsActivity.class);
    }

    @Test
    public void callFeedbackIsCheckedSavedAndShownOnTheLead() throws Exception {
        Leads_Activity leads = openLeads("rahul", "pass123");
        CallDetailsActivity call = openFeedback(leads, Fragment_Today.class, 0);
        View screen = call.getWindow().getDecorView();
        assertEquals("EnquiryId : 9002", text(screen, R.id.call_details_enquiryId));
        assertEquals("Candidate Name : Neha Gupta", text(screen, R.id.call_details_name));

        // The asserts below follow the order in which submit checks things: strength and stage
        // first, then the drop reason, then the drop comment for "Other Reason". Choosing a
        // dropped stage also hides the next follow-up section.
        click(call, R.id.details_submit);
        assertEquals("Please choose Strength and Stage", ShadowToast.getTextOfLatestToast());
        choose(call, R.id.btn_action, "Enquiry Dropped");
        assertEquals(View.VISIBLE, call.findViewById(R.id.drop_reason).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.layout_next_followup).getVisibility());
        choose(call, R.id.btn_strength, "Hot");
        click(call, R.id.details_submit);
        assertEquals("Please choose drop reason", ShadowToast.getTextOfLatestToast());
        choose(call, R.id.drop_reason, "Other Reason");
        assertEquals(View.VISIBLE, call.findViewById(R.id.drop_comment).getVisibility());
        click(call, R.id.details_submit);
        assertEquals("Please write drop comment", ShadowToast.getTextOfLatestToast());
        // None of the refused submits put anything in the upload queue.
        assertTrue("a refused feedback waits for upload", SQLiteHandler.getInstance(app()).getRemainingUploads().isEmpty());

        choose(call, R.id.btn_action, "Call Back Later");
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_next_followup).getVisibility());
        type(call, R.id.remark, "Fee plan shared / EMI?");
        click(call, R.id.btn_next_date);
        // The date picked here is the one the Active tab later shows as date(2).
        pickDate(2);
        click(call, R.id.details_submit);
        follow(call, Leads_Activity.class);
        // The test waits until getCallTable reads back EnquiryId 0 for this lead. That is taken to
        // mean the call record was removed once the feedback was sent, and the history then holds
        // the new entry after the seeded one.
        waitUntil(() -> SQLiteHandler.getInstance(app()).getCallTable(9002).EnquiryId == 0);
        JsonArray history = backend.data.getAsJsonObject("history").getAsJsonArray("9002");
        assertEquals(2, history.size());
        assertEquals("Call Back Later", history.get(1).getAsJsonObject().get("Stage").getAsString());
        assertEquals("Fee plan shared / EMI?", history.get(1).getAsJsonObject().get("Remark").getAsString());

        Leads_Activity again = openLeads("rahul", "pass123");
        // A lead whose follow-up moved two days ahead leaves Today and appears second in Active,
        // after the overdue lead.
        assertEquals(0, list(again, Fragment_Today.class).getAdapter().getItemCount());
        RecyclerView active = list(again, Fragment_Active.class);
        assertEquals("Neha Gupta", text(PartnersTest.row(active, 1), R.id.name));
        assertEquals(date(2), text(PartnersTest.row(active, 1), R.id.lead_date_time));

        CallDetailsActivity later = openFeedback(again, Fragment_Active.class, 0);
        // Choosing "later" returns home and leaves no call record for the first Active lead.
        click(later, R.id.details_later);
        assertEquals(0, SQLiteHandler.getInstance(app()).getCallTable(9003).EnquiryId);
        follow(later, HomeActivity.class);
    }

    @Test
    public void feedbackSendsTheFollowUpDateItShows() throws Exception {
        CallDetailsActivity call = openFeedback(openLeads("rahul", "pass123"), Fragment_Today.class, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The date button shows tomorrow without leading zeros, in d-M-yyyy form. The history
        // entry sent to the backend must name the same day in dd/MM/yyyy form.
        assertEquals(new SimpleDateFormat("d-M-yyyy").format(tomorrow.getTime()), text(call.getWindow().getDecorView(), R.id.btn_next_date));
        choose(call, R.id.btn_action, "Interested");
        choose(call, R.id.btn_strength, "Warm");
        click(call, R.id.details_submit);
        JsonArray history = backend.data.getAsJsonObject("history").getAsJsonArray("9002");
        waitUntil(() -> history.size() == 2);
        assertEquals(date(1), history.get(1).getAsJsonObject().get("NextCallDate").getAsString());
    }

    @Test
    public void feedbackThatFailedToSendIsUploadedFromMyUploads() throws Exception {
        Leads_Activity leads = openLeads("rahul", "pass123");
        CallDetailsActivity call = openFeedback(leads, Fragment_Today.class, 0);
        choose(call, R.id.btn_action, "Interested");
        choose(call, R.id.btn_strength, "Warm");
        type(call, R.id.followup_remark, "Call at 5/6 pm?");
        backendUnreachable();
        click(call, R.id.details_submit); // the call fails at once: nothing listens

        leads.onOptionsItemSelected(new RoboMenuItem(R.id.my_uploads));
        MyUploads uploads = follow(leads, MyUploads.class);
        RecyclerView list = uploads.findViewById(R.id.my_uploads_recycle);
        View row = PartnersTest.row(list, 0);
        // The failed submit appears as an unsent row stamped with today's date as yyyy-MM-dd and a
        // 12-hour time.
        assertEquals("Not Uploaded", text(row, R.id.upload_status));
        assertEquals("Date : " + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), text(row, R.id.upload_date));
        assertTrue(text(row, R.id.upload_time).matches("Time : \\d{1,2}:\\d\\d [AP]M"));

        backend.useAsProxy();
        // The FAB uploads every queued row. Each success is reported with a toast and the row
        // leaves the list, so a second press finds nothing to send.
        click(uploads, R.id.uploads_fab);
        waitForToast("9002 is uploaded successfully");
        assertEquals(0, list.getAdapter().getItemCount());
        JsonArray history = backend.data.getAsJsonObject("history").getAsJsonArray("9002");
        assertEquals("Call at 5/6 pm?", history.get(1).getAsJsonObject().get("NextCallRemark").getAsString());
        click(uploads, R.id.uploads_fab);
        assertEquals("Nothing to upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callFeedbackWithoutTheListsSaysSo() throws Exception {
        // Opens the feedback screen directly, without going through the leads screen. The activity
        // should report with a toast that data was not fetched, and a call record for the lead can
        // still be read afterwards.
        open(new Intent(app(), CallDetailsActivity.class).putExtra("EnquiryId", 9002));
        assertEquals("Data not fetched", ShadowToast.getTextOfLatestToast());
        assertNotNull(SQLiteHandler.getInstance(app()).getCallTable(9002));
    }
}
