/*
 * Robolectric tests of the login screen cover several cases. The launcher opens it, and seeded
 * credentials reach the home screen and store profile values in shared preferences. Empty fields,
 * a wrong password and a missing network are refused with toasts. The password field switches
 * between hidden and visible. An already authorized user skips login, and a push message's
 * Description extra is shown in a dialog on the home screen.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.qualelix.sgengage.Activities.HomeActivity;
import com.qualelix.sgengage.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_userid).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_password).getVisibility());
        assertEquals("SHOW", text(activity.getWindow().getDecorView(), R.id.tv_show_password));
    }

    @Test
    public void seededUserLogsInToHome() throws Exception {
        Activity home = logIn();
        View screen = home.getWindow().getDecorView();
        assertEquals("Rahul Verma", text(screen, R.id.tv_user_name));
        assertEquals("rahul.verma@engage.example", text(screen, R.id.tv_user_email));
        // A successful login records the authorized flag, user id, designation, location id and
        // feature flags in shared preferences.
        assertTrue(prefs().getBoolean("authorized", false));
        assertEquals(101, prefs().getInt("userid", 0));
        assertEquals("Business Development Executive", prefs().getString("designation", null));
        assertEquals("5", prefs().getString("location_id", null));
        assertEquals(7, prefs().getInt("app_feature", -1));
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoConnectionAreRefused() throws Exception {
        Activity login = launch();
        type(login, R.id.et_userid, "rahul");
        // Only the user id is filled, so the fields are rejected locally before any request is
        // made.
        click(login, R.id.bt_login);
        assertEquals("Please enter valid details", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_password, "wrong");
        click(login, R.id.bt_login);
        waitForToast("Login id or password is wrong. Please try again.");
        // A rejected password starts no activity and leaves the authorized flag unset.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!prefs().getBoolean("authorized", false));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection and refuses the login before
        // sending anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(login, R.id.bt_login);
        assertEquals("You need internet connection to login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showAndHideTogglePassword() throws Exception {
        Activity login = launch();
        EditText password = login.findViewById(R.id.et_password);
        click(login, R.id.tv_show_password);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals("HIDE", text(login.getWindow().getDecorView(), R.id.tv_show_password));
        click(login, R.id.tv_show_password);
        // Hiding the password again restores the text class together with the password variation,
        // not the variation alone.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals("SHOW", text(login.getWindow().getDecorView(), R.id.tv_show_password));
    }

    @Test
    public void loggedInUserGoesStraightHomeWithThePushMessage() throws Exception {
        // commit writes the preferences at once, so the login screen already sees an authorized
        // user when it starts.
        prefs().edit().putBoolean("authorized", true).putInt("userid", 101).putString("full_name", "Rahul Verma").commit();
        android.content.Intent start = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity login = open(start.putExtra("Description", "Meeting at 5 PM"));
        // The login screen finishes itself and forwards to home, where the Description extra
        // becomes the message of a dialog.
        assertTrue(login.isFinishing());
        follow(login, HomeActivity.class);
        android.app.Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Meeting at 5 PM", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
