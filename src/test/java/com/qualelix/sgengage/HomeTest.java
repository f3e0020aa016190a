/*
 * Drives the home screen through the profile refresh after login, tile visibility for each
 * app_feature value, the update dialog, sending an unknown user back to login, the
 * location-services prompt, permission-gated tiles with the fake-GPS warning, and the logout
 * confirmation. Some tests log in through the login screen. Others write userid, app_feature or
 * authorized into engage_pref and build HomeActivity directly, since the screen reads them when it
 * starts.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.qualelix.sgengage.Activities.AttendanceActivity;
import com.qualelix.sgengage.Activities.DashBoard;
import com.qualelix.sgengage.Activities.HomeActivity;
import com.qualelix.sgengage.Activities.LoginActivity;
import com.qualelix.sgengage.Activities.NotificationHistoryActivity;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class HomeTest extends AppTest {

    @Test
    public void homeRefreshesTheProfileAndStoresTheFollowUpLists() throws Exception {
        // Changing the seeded user's latitude on the backend shows that the profile refresh, not
        // the login, wrote the stored value.
        backend.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("Latitude", "18.6000");
        logIn();
        // Both values are written after answers that arrive on other threads, so the test waits
        // until they appear.
        waitUntil(() -> prefs().contains("DropListJSON") && "18.6000".equals(prefs().getString("latitude", "")));
        assertTrue(new JSONObject(prefs().getString("DropListJSON", "")).has("stageList"));
        assertEquals("http://files.engage.example/files/user101.png", prefs().getString("profile", ""));
        // A non-empty Fcm_Token on the backend user shows that the home screen sent its token.
        assertFalse(backend.data.getAsJsonArray("users").get(0).getAsJsonObject().get("Fcm_Token").getAsString().isEmpty());
    }

    @Test
    public void tilesFollowTheAppFeature() throws Exception {
        // Rows are app_feature values 0 to 7 and columns are the partner, leads and messenger
        // tiles. For example, feature 5 shows leads and messenger, while feature 6 shows partner
        // and messenger.
        int[][] visible = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}, {0, 0, 1}, {0, 1, 1}, {1, 0, 1}, {1, 1, 1}};
        prefs().edit().putInt("userid", 999).commit(); // unknown to the backend: no profile refresh
        for (int feature = 0; feature <= 7; feature++) {
            prefs().edit().putInt("app_feature", feature).commit();
            Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            int[] ids = {R.id.home_partner_manager, R.id.home_my_leads, R.id.home_messenger};
            for (int i = 0; i < 3; i++) {
                assertEquals("feature " + feature, visible[feature][i] == 1 ? View.VISIBLE : View.GONE,
                        home.findViewById(ids[i]).getVisibility());
            }
            // Attendance stays visible for every feature value.
            assertEquals(View.VISIBLE, home.findViewById(R.id.home_attendance).getVisibility());
        }
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        // An appVersion of 10 from the backend counts as newer than the installed app.
        backend.data.addProperty("appVersion", 10);
        logIn();
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.update) != null);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void unknownUserIsSentBackToLogin() throws Exception {
        // A logged-in flag with user 999, whom the backend does not know, must end in the login
        // screen with the flag removed.
        prefs().edit().putBoolean("authorized", true).putInt("userid", 999).commit();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("authorized"));
        assertTrue(home.isFinishing()); // back does not return to Home
    }

    @Test
    public void locationServicesOffAsksToEnableThem() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The prompt is already showing when setup returns, with no looper idling needed.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = latestDialog();
        assertEquals("Please enable location service to proceed further",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tilesOpenTheirScreensOncePermissionsAreGranted() throws Exception {
        Activity home = logIn();
        click(home, R.id.home_partner_manager);
        // Without permissions, the tile starts the system permission request instead of its
        // screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 210 with results 0 (granted) and -1 (denied): one denial opens nothing, and
        // two grants open DashBoard.
        home.onRequestPermissionsResult(210, asked, new int[]{0, -1});
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        home.onRequestPermissionsResult(210, asked, new int[]{0, 0});
        assertEquals(DashBoard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With every permission granted, each tile opens its screen directly.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        Class<?>[] screens = {DashBoard.class, AttendanceActivity.class, Leads_Activity.class, NotificationHistoryActivity.class};
        int[] tiles = {R.id.home_partner_manager, R.id.home_attendance, R.id.home_my_leads, R.id.home_messenger};
        for (int i = 0; i < tiles.length; i++) {
            click(home, tiles[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Installing a package that requests ACCESS_MOCK_LOCATION makes the attendance tile warn
        // first; the positive button still opens attendance.
        PackageInfo faker = new PackageInfo();
        faker.packageName = "com.example.fakegps";
        faker.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        faker.applicationInfo = new android.content.pm.ApplicationInfo();
        faker.applicationInfo.packageName = faker.packageName;
        shadowOf(app().getPackageManager()).installPackage(faker);
        click(home, R.id.home_attendance);
        assertEquals("Fake Location App Detected!", text(latestDialog().getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AttendanceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenClearsTheLogin() throws Exception {
        Activity home = logIn();
        // The logout item is driven through onOptionsItemSelected with a RoboMenuItem, since no
        // menu is inflated here.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        idle();
        assertEquals("Do you want to logout ?", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("authorized", false));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        idle();
        // Confirming clears authorized and userid, finishes home and starts the login screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("authorized", true));
        assertFalse(prefs().contains("userid"));
        assertTrue(home.isFinishing());
        follow(home, LoginActivity.class);
    }
}
