/*
 * Robolectric tests that walk the partner-manager screens after login: the dashboard with the
 * user's details and card, the partner list with search, call and email, the offline paths, and
 * the new-partner form. openDashBoard, openPartnerList, row and offline are static so that
 * PendingTest and ReportTest can reuse them. Each of the first two opens its screen from the one
 * before, so they are called in that order. The tests depend on the seeded user 101 and that
 * user's two partners, and some read the local database through SQLiteHandler to check what the
 * screens saved.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qualelix.sgengage.Activities.AddNewPartnerActivity;
import com.qualelix.sgengage.Activities.DashBoard;
import com.qualelix.sgengage.Activities.ManagePartnersActivity;
import com.qualelix.sgengage.Database.SQLiteHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class PartnersTest extends AppTest {

    /**
     * Logs in, grants fine location and external-storage write on the shadow application, then
     * taps the home screen's partner manager entry and returns the dashboard that tap started. The
     * grants come before the click so the dashboard already holds them when it starts; the profile
     * photo copy and the shared card files below are written to external storage.
     */
    static DashBoard openDashBoard() throws Exception {
        Activity home = logIn();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(home, R.id.home_partner_manager);
        return follow(home, DashBoard.class);
    }

    static void offline() {
        // Once the active network info is null, the app's connectivity checks in this test see no
        // connection; nothing here turns it back on, so a caller that goes offline stays offline.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Dashboard → manage partners, once the seeded user's two partners are listed. */
    static ManagePartnersActivity openPartnerList(DashBoard dash) throws Exception {
        click(dash, R.id.dash_manage);
        ManagePartnersActivity manage = follow(dash, ManagePartnersActivity.class);
        RecyclerView list = manage.findViewById(R.id.partners_recycleview);
        // Rows 0 and 1 can be read as soon as this returns; a user with any partner count other
        // than two never meets this condition.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        return manage;
    }

    static View row(RecyclerView list, int position) {
        // measure(0, 0) passes an unspecified size, and the fixed 720 by 4000 layout makes the
        // layout manager bind its children; findViewByPosition gives null for a position it has
        // not laid out, so the 4000-pixel height must cover every row the tests ask for (index 2
        // at most).
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void dashBoardShowsTheUserAndFlipsToTheCard() throws Exception {
        // One queued report for user 101, so the dashboard counter must read one.
        SQLiteHandler.getInstance(app()).addPendingData(101, 501, "Sunrise Academy", "{}");
        File photo = new File(Environment.getExternalStorageDirectory(), "SG_Engage/profile_101.jpg");
        photo.delete(); // a copy kept by an earlier start would be shown instead
        DashBoard dash = openDashBoard();
        View screen = dash.getWindow().getDecorView();
        assertEquals("Partner Manager", dash.getSupportActionBar().getTitle());
        assertEquals("Pending Uploads (1)", text(screen, R.id.tv_pending_uploads));
        assertEquals("Rahul Verma", text(screen, R.id.dashboard_name));
        assertEquals("Business Development Executive", text(screen, R.id.dashboard_des));
        // Picasso fetches the photo from the stand-in and the fragment keeps a copy of it
        waitUntil(photo::exists);

        // Tapping the info area flips the pager to page 1, the user's card.
        click(dash, R.id.info_layout);
        assertEquals(1, ((ViewPager) dash.findViewById(R.id.user_view_pager)).getCurrentItem());
    }

    @Test
    public void dashBoardAsksForGps() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off in the shadow LocationManager and the dashboard is built straight
        // away, without logging in, so the only thing checked is the dialog asking to turn
        // location on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(DashBoard.class).setup();
        // The dialog's title view comes from the appcompat library's resources, not android.R, so
        // its id is taken from there.
        assertEquals("Enable Location Service", text(latestDialog().getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
    }

    @Test
    public void userCardIsSharedAsVCardOrImage() throws Exception {
        DashBoard dash = openDashBoard();
        ((ViewPager) dash.findViewById(R.id.user_view_pager)).setCurrentItem(1);
        idle();
        // Each tap on the card opens a choice dialog: the positive button shares a vCard file
        // through a chooser, the negative one shares the card as an image.
        click(dash, R.id.user_card);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File vcard = new File(Environment.getExternalStorageDirectory(), "SG_Engage/Rahul Verma.vcf");
        // The vCard is written under SG_Engage in external storage, named after the user's full
        // name; its lines end in CRLF, and the card text is also the failure message, so a
        // mismatch prints the whole file.
        String card = new String(Files.readAllBytes(vcard.toPath()), "UTF-8");
        assertTrue(card, card.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Rahul Verma\r\n"));
        assertTrue(card, card.contains("TEL;TYPE=HOME,VOICE:9876500101\r\n") && card.contains("ADR;TYPE=WORK:;;12 MG Road, Pune\r\n")
                && card.contains("EMAIL;TYPE=PREF,INTERNET:rahul.verma@engage.example\r\nEND:VCARD\r\n"));

        click(dash, R.id.user_card);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The chooser carries the real share intent in EXTRA_INTENT; unwrapping it gives the image
        // MIME type.
        Intent image = shadowOf(dash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        // The image file name holds the user id, 101, and the file must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SG_Engage/qualelix_card_101.jpg").length() > 0);
    }

    @Test
    public void partnersAreListedSavedSearchedCalledAndEmailed() throws Exception {
        ManagePartnersActivity manage = openPartnerList(openDashBoard());
        RecyclerView list = manage.findViewById(R.id.partners_recycleview);
        // The two partners loaded for the list are also saved in the local database.
        assertEquals(2, SQLiteHandler.getInstance(app()).getPartnerList().size());
        // Row 0 shows the first partner's number, the same one the dial intent below must carry.
        assertEquals("9822011111", text(row(list, 0), R.id.tv_number));

        // The options menu is built and its items chosen by calling the activity's own callbacks
        // with Robolectric's fake menu and items, not through a toolbar tap.
        manage.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(manage));
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.msearch));
        // Typing filters the adapter as the text changes: this term keeps one of the two partners,
        // and a term with no match leaves the list empty and shows the no-records view.
        type(manage, R.id.et_search_partners, "mumbai");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Kavita Rao", text(row(list, 0), R.id.tv_partner_name));
        type(manage, R.id.et_search_partners, "nowhere");
        assertEquals(View.VISIBLE, manage.findViewById(R.id.tv_no_records).getVisibility());
        // Choosing cancel brings back the full list of two.
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.mcancel));
        assertEquals(2, list.getAdapter().getItemCount());

        // The call button asks for confirmation first; only the positive answer starts ACTION_DIAL
        // with a tel: URI of row 0's number.
        row(list, 0).findViewById(R.id.partner_call).performClick();
        assertEquals("Do you want to call Anil Mehta ?", text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9822011111", dial.getDataString());

        // The email button starts a chooser; the wrapped intent holds the partner's address as the
        // first entry of the EXTRA_EMAIL array.
        row(list, 1).findViewById(R.id.partner_email).performClick();
        Intent mail = shadowOf(manage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("kavita@brightminds.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void offlineShowsTheSavedPartnersOrAsksForInternet() throws Exception {
        DashBoard dash = openDashBoard();
        // The dashboard was opened online; only the screens opened after this see no connection.
        offline();
        // Opening the list offline shows the offline toast and a dialog with an internet-settings
        // control.
        click(dash, R.id.dash_manage);
        ManagePartnersActivity empty = follow(dash, ManagePartnersActivity.class);
        assertEquals("You are in Offline Mode", ShadowToast.getTextOfLatestToast());
        assertNotNull(latestDialog().findViewById(R.id.internet_settings));

        // A partner saved straight into the local database is then the only one listed, so the
        // offline list is read from SQLite, not the network.
        com.qualelix.sgengage.Utils.Partners saved = new com.qualelix.sgengage.Utils.Partners();
        saved.setId(501);
        saved.setOrganizationName("Sunrise Academy");
        saved.setPartnerName("Anil Mehta");
        saved.setCity("Pune");
        saved.setContactNumber("9822011111");
        SQLiteHandler.getInstance(app()).addPartners(saved);
        click(dash, R.id.dash_manage);
        ManagePartnersActivity manage = follow(dash, ManagePartnersActivity.class);
        assertEquals(1, ((RecyclerView) manage.findViewById(R.id.partners_recycleview)).getAdapter().getItemCount());

        // Adding a partner offline shows a dialog with a close control.
        click(dash, R.id.dash_new_partner);
        assertNotNull(latestDialog().findViewById(R.id.internet_close));
    }

    @Test
    public void newPartnerIsValidatedSubmittedAndListed() throws Exception {
        DashBoard dash = openDashBoard();
        click(dash, R.id.dash_new_partner);
        AddNewPartnerActivity add = follow(dash, AddNewPartnerActivity.class);
        AppCompatSpinner state = add.findViewById(R.id.sp_partner_state);
        // The state spinner's adapter is filled after the screen opens; it ends with three
        // entries, and position 0 counts as no choice, as the state check below shows.
        waitUntil(() -> state.getAdapter().getCount() == 3);

        // Each row is a field's id name, the text to type, and the toast a submit gives while that
        // field and those after it are empty. The loop submits first and fills afterwards, so the
        // passes show the form checks name, organization, mobile and email in that order.
        String[][] steps = {{"et_partner_name", "Meera Joshi", "Please Enter Partner Name"},
                {"et_partner_organization", "Pioneer Classes", "Please Enter Organization"},
                {"et_partner_mobile", "9811122233", "Please Enter Valid Mobile Number"},
                {"et_partner_email", "meera@pioneer.example", "Please Enter Valid Email Id"}};
        for (String[] step : steps) {
            click(add, R.id.bt_partner_submit);
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
            // The view id is looked up by its resource name at run time, since the table holds
            // names, not R fields.
            type(add, add.getResources().getIdentifier(step[0], "id", add.getPackageName()), step[1]);
        }
        click(add, R.id.bt_partner_submit);
        assertEquals("Please Select State", ShadowToast.getTextOfLatestToast());
        state.setSelection(1);
        AppCompatSpinner city = add.findViewById(R.id.sp_partner_city);
        // Picking the state at position 1 loads its cities: four entries, with position 0 again
        // meaning none chosen.
        waitUntil(() -> city.getAdapter().getCount() == 4);
        click(add, R.id.bt_partner_submit);
        assertEquals("Please Select City", ShadowToast.getTextOfLatestToast());
        city.setSelection(1);
        idle();
        // another state: its cities replace the list and the user picks again
        state.setSelection(2);
        // The second state has two entries, so the only real city sits at position 1.
        waitUntil(() -> city.getAdapter().getCount() == 2);
        city.setSelection(1);
        idle();
        click(add, R.id.bt_partner_submit);
        // The success toast comes after the backend answers, and the form then finishes itself.
        waitForToast("Partner added successfully");
        assertTrue(add.isFinishing());

        click(dash, R.id.dash_manage);
        ManagePartnersActivity manage = follow(dash, ManagePartnersActivity.class);
        RecyclerView list = manage.findViewById(R.id.partners_recycleview);
        // The list reloads with three partners; the new one is last and shows a city of the second
        // state, not the first.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Bengaluru", text(row(list, 2), R.id.tv_city));
        assertEquals("Pioneer Classes", text(row(list, 2), R.id.tv_organization_name));
    }
}
