/*
 * Exercises the attendance screen after a real login. Location fixes are pushed through the shadow
 * LocationManager, punches go to the test backend, and results are read from the screen, toasts,
 * dialogs, started services and the engage_pref preferences. openAttendance aligns the shadow
 * clock with wall time, logs in, grants location permission and follows the home tile, so every
 * test starts on that screen. Fixes only reach listeners already registered by the screen. punch
 * clears the toast record first, so waitForToast matches only the toast that punch produced.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import com.qualelix.sgengage.Activities.AttendanceActivity;
import com.qualelix.sgengage.Services.CalibrateLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class AttendanceTest extends AppTest {

    private static LocationManager locations() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A location fix from the given provider. */
    private static void fix(String provider, double lat, double lng, boolean mock) {
        // setMock marks the fix as coming from a mock provider; the app refuses to punch on such a
        // fix, as the last test checks.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setMock(mock);
        shadowOf(locations()).simulateLocation(location);
        // Running the main looper delivers the fix to the screen's listener before the test looks
        // at the screen.
        idle();
    }

    private AttendanceActivity openAttendance() throws Exception {
        // the screen compares punch times (from Calendar) with the day of the host's clock, which starts at 1970
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - ShadowSystem.currentTimeMillis()));
        Activity home = logIn();
        // Permissions are granted before the tile is clicked, so the tile opens the screen
        // directly instead of starting a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(home, R.id.home_attendance);
        return follow(home, AttendanceActivity.class);
    }

    private static String shown(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void punch(Activity screen) {
        ShadowToast.reset();
        click(screen, R.id.tv_atd_punch);
    }

    @Test
    public void punchInThenPunchOutInsideTheOffice() throws Exception {
        AttendanceActivity attendance = openAttendance();
        View button = attendance.findViewById(R.id.tv_atd_punch);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, attendance.findViewById(R.id.waiting_layout).getVisibility());
        assertEquals("GPS", shown(attendance, R.id.tv_provider_name)); // the only provider enabled here
        assertEquals("PUNCH IN", shown(attendance, R.id.tv_atd_punch));
        // performClick works on a hidden view, which shows what a punch does before any fix has
        // arrived.
        click(attendance, R.id.tv_atd_punch);
        assertEquals("Unable to find location. Please restart the app.", ShadowToast.getTextOfLatestToast());

        fix(LocationManager.GPS_PROVIDER, 18.5205, 73.8568, false); // 15 m from the office
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, attendance.findViewById(R.id.waiting_layout).getVisibility());

        punch(attendance);
        waitForToast("Punched Successfully");
        assertEquals("PUNCH OUT", shown(attendance, R.id.tv_atd_punch));
        assertTrue(shown(attendance, R.id.tv_punched_in).startsWith("Punched in on "));
        // The pattern allows up to nine elapsed seconds since the punch in.
        waitUntil(() -> shown(attendance, R.id.tv_atd_timer).matches("00:00:0\\d"));
        // A punch inside the office starts no calibration service.
        assertEquals(null, shadowOf(attendance).getNextStartedService());
        // The backend keeps every punch it receives; index 0 is the punch in just made for the
        // seeded user 101.
        JsonObject sent = backend.data.getAsJsonArray("punches").get(0).getAsJsonObject();
        assertEquals("101", sent.get("UserId").getAsString());
        assertEquals("5", sent.get("LocationId").getAsString());
        assertEquals(18.5205, sent.get("Latitude").getAsDouble(), 1e-9);
        assertTrue(sent.has("DeviceId"));

        punch(attendance);
        waitForToast("Punched Successfully");
        assertEquals("Last Punched On", shown(attendance, R.id.tv_working));
        assertEquals(View.GONE, attendance.findViewById(R.id.tv_punched_in).getVisibility());
        String punchedOut = shown(attendance, R.id.tv_atd_timer);
        assertTrue(punchedOut, punchedOut.matches("\\d\\d:\\d\\d [AP]M"));

        // A fresh instance has only the stored state to go on, so matching text proves the punch
        // out was persisted and not just drawn.
        Activity again = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        assertEquals("Last Punched On", shown(again, R.id.tv_working));
        assertEquals(punchedOut, shown(again, R.id.tv_atd_timer));
        fix(LocationManager.GPS_PROVIDER, 18.5205, 73.8568, false);
    }

    @Test
    public void aPunchInFromAnEarlierDayStartsAFreshDay() throws Exception {
        AttendanceActivity first = openAttendance();
        // 2 × 86,400,000 ms puts the stored punch in 48 hours back, on an earlier calendar day for
        // user 101's key.
        prefs().edit().putLong("punch_in_time_101", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        Activity next = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        assertEquals("PUNCH IN", shown(next, R.id.tv_atd_punch));
        assertEquals("00:00:00", shown(next, R.id.tv_atd_timer));
        fix(LocationManager.GPS_PROVIDER, 18.5205, 73.8568, false); // ends both screens' waiting loops
        waitUntil(() -> first.findViewById(R.id.tv_atd_punch).getVisibility() == View.VISIBLE);
    }

    @Test
    public void punchOutsideTheOfficeStartsCalibration() throws Exception {
        AttendanceActivity attendance = openAttendance();
        // Switching from GPS to NETWORK means only network fixes count from now on, which the next
        // two fixes check.
        click(attendance, R.id.bt_change_provider);
        assertEquals("NETWORK", shown(attendance, R.id.tv_provider_name));
        fix(LocationManager.GPS_PROVIDER, 18.60, 73.90, false);
        assertEquals(View.GONE, attendance.findViewById(R.id.tv_atd_punch).getVisibility());
        fix(LocationManager.NETWORK_PROVIDER, 18.60, 73.90, false); // about 10 km away
        waitUntil(() -> attendance.findViewById(R.id.tv_atd_punch).getVisibility() == View.VISIBLE);

        // The fix is roughly 10 km from the office, so the punch starts CalibrateLocationService
        // and still reports success.
        punch(attendance);
        Intent started = shadowOf(attendance).getNextStartedService();
        assertEquals(CalibrateLocationService.class.getName(), started.getComponent().getClassName());
        waitForToast("Punched Successfully");

        // Robolectric only records started services, so the test builds this one itself from the
        // recorded intent (flags 0, start id 1).
        ServiceController<CalibrateLocationService> service = Robolectric.buildService(CalibrateLocationService.class, started)
                .create().startCommand(0, 1);
        assertTrue(CalibrateLocationService.isCalibrationServiceActive);
        assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached());
        // A single GPS fix makes the service stop itself.
        fix(LocationManager.GPS_PROVIDER, 18.61, 73.91, false);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(CalibrateLocationService.isCalibrationServiceActive);

        // Created but not destroyed, this instance leaves the static active flag true for the next
        // punch to find.
        ServiceController<CalibrateLocationService> running = Robolectric.buildService(CalibrateLocationService.class, started).create();
        punch(attendance); // punch out: a running calibration is stopped before the new one starts
        assertEquals(CalibrateLocationService.class.getName(), shadowOf(attendance).getNextStoppedService().getComponent().getClassName());
        assertEquals(CalibrateLocationService.class.getName(), shadowOf(attendance).getNextStartedService().getComponent().getClassName());
        waitForToast("Punched Successfully");
        running.destroy();
    }

    @Test
    public void theTimerLeavesTheScreenFreeAndStopsWithIt() throws Exception {
        openAttendance();
        // A punch in stamped now makes the next screen start its running timer.
        prefs().edit().putLong("punch_in_time_101", System.currentTimeMillis()).commit();
        // Threads alive before the screen is built are excluded from the final check.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<AttendanceActivity> screen = Robolectric.buildActivity(AttendanceActivity.class).setup();
        Thread.sleep(300);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Up to 50 queued tasks are run. A timer that keeps posting to the main thread would leave
        // the looper busy and fail the next assertion.
        for (int tasks = 0; tasks < 50 && !main.isIdle(); tasks++) {
            main.runOneTask();
        }
        assertTrue("the timer floods the main thread", main.isIdle());
        assertTrue(shown(screen.get(), R.id.tv_atd_timer).matches("00:00:0\\d"));

        screen.pause().stop().destroy();
        // Once the screen is destroyed, no thread started after the snapshot may still run
        // AttendanceActivity code; waitUntil gives up after 15 seconds.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(AttendanceActivity.class.getName())));
    }

    @Test
    public void changingProviderWithoutLocationPermissionAsksForIt() throws Exception {
        AttendanceActivity attendance = openAttendance();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(attendance, R.id.bt_change_provider);
        assertEquals("We don't have permission to access the location.", ShadowToast.getTextOfLatestToast());
        assertEquals("GPS", shown(attendance, R.id.tv_provider_name));
    }

    @Test
    public void refusalsErrorsAndMockLocationsRecordNothing() throws Exception {
        AttendanceActivity attendance = openAttendance();
        fix(LocationManager.GPS_PROVIDER, 18.5205, 73.8568, false);
        waitUntil(() -> attendance.findViewById(R.id.tv_atd_punch).getVisibility() == View.VISIBLE);

        // Removing the first seeded user makes the backend refuse the punch with its
        // not-registered message.
        backend.data.getAsJsonArray("users").remove(0);
        punch(attendance);
        waitUntil(() -> latestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("This user is not registered for attendance.", text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        latestDialog().dismiss();
        assertFalse(prefs().contains("punch_in_time_101"));

        // With the proxy ports on a port where nothing listens, the call fails and the app shows
        // its retry toast.
        backendUnreachable();
        punch(attendance);
        waitForToast("Unable to update your attendance. Please try again.");

        PartnersTest.offline();
        punch(attendance);
        // The toast is read at once, without waiting, because the connection check fails before
        // any request is sent.
        assertEquals("Please turn on internet connection.", ShadowToast.getTextOfLatestToast());

        // The mock flag is checked before the office range, so the warning dialog appears and
        // neither the button nor the preferences change.
        fix(LocationManager.GPS_PROVIDER, 18.5205, 73.8568, true);
        punch(attendance);
        assertEquals("We are tracking you. Please uninstall the fake GPS app immediately. Please disable the mock location and then restart the app again.",
                text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals("PUNCH IN", shown(attendance, R.id.tv_atd_punch));
        assertFalse(prefs().contains("punch_in_time_101"));
    }
}
