package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualelix.sgengage.stub.BackendStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a person would, from the launcher, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(0).useAsProxy();
        freshRequestQueue();
    }

    /**
     * Each test is a new start of the app, so the shared request queue starts empty: the host
     * drops the answers still queued when a test ends, and Volley would hold every later request
     * of the same URL behind such an unfinished one.
     */
    private static void freshRequestQueue() throws Exception {
        java.lang.reflect.Field instance = com.qualelix.sgengage.Utils.VolleyHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        if (old != null) {
            java.lang.reflect.Field queue = old.getClass().getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((com.android.volley.RequestQueue) queue.get(old)).stop();
        }
        instance.set(null, null);
    }

    @After
    public void stopBackend() throws Exception {
        backend.close();
        // the app calls its services over https; only the files that answers link to come plain
        assertEquals("services called over plain http", java.util.Collections.emptyList(),
                backend.plainCalls.stream().filter(p -> !p.startsWith("/files/")).collect(java.util.stream.Collectors.toList()));
    }

    /** Points the app's hosts at a local port where nothing listens: every call fails. */
    protected static void backendUnreachable() throws java.io.IOException {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(free.getLocalPort()));
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("engage_pref", Context.MODE_PRIVATE);
    }

    /** Starts the app the way Android does: the launcher intent from the manifest. */
    protected static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    protected static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Opens the screen that {@code from} started last, asserting which one it is. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return expected.cast(open(next));
    }

    /** Logs the seeded user in through the login screen and returns the home screen. */
    protected static Activity logIn() throws Exception {
        return logIn("rahul", "pass123");
    }

    protected static Activity logIn(String user, String password) throws Exception {
        return logIn(launch(), user, password);
    }

    protected static Activity logIn(Activity login, String user, String password) throws Exception {
        type(login, R.id.et_userid, user);
        type(login, R.id.et_password, password);
        click(login, R.id.bt_login);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, com.qualelix.sgengage.Activities.HomeActivity.class);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: answers arrive from other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            idle();
        }
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the open DatePickerDialog to a day counted from today and confirms it. */
    protected static void pickDate(int fromToday) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, fromToday);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) latestDialog();
        picker.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DATE));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest support AlertDialog. */
    protected static void press(int which) {
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }
}
