package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.qualelix.sgengage.Activities.LoginActivity;

import org.junit.Test;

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
        assertEquals("Rahul Verma", text(home.getWindow().getDecorView(), R.id.tv_user_name));
        assertEquals(101, prefs().getInt("userid", 0));
    }
}
