/*
 * Lets a user punch in and out for the day once a location fix is available. Saved punch times in
 * shared preferences decide at start whether the screen shows the punch-in button, a running
 * working-time counter, or the last punch-out time. On resume the activity requests location
 * updates, and a polling thread waits until lat and lng are both non-zero before posting a message
 * that reveals the punch button. A click checks for a mock location, starts a calibration service
 * when the fix is over 200 m from a stored point, and posts the coordinates to the server, whose
 * success reply updates the saved times and the screen.
 */
package com.qualelix.sgengage.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Services.CalibrateLocationService;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity implements LocationListener, View.OnClickListener {

    ProgressDialog pd;
    /**
     * Written by the location callback and read by the polling thread, hence volatile; zero in
     * either field is treated as no fix yet by both the polling thread and the click handler.
     */
    volatile double lat = 0, lng = 0;
    private LocationManager locationManager;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * True while the working-time thread should keep updating; clearing it ends that thread's loop
     * within about a second.
     */
    volatile boolean startCounting;
    LinearLayout waiting_layout;
    TextView tv_timer, tv_day, tv_date, tvProvider, tv_working, tv_punch_in_time, tv_wait_text;
    private static final String GPS = "gps", NETWORK = "network";
    String networkProviderType = NETWORK;
    TextView tv_mark_attendance;
    /**
     * Keeps the waiting thread polling every 100 ms; the handler clears it once a fix has been
     * seen.
     */
    volatile boolean runTheLocationSearchThread;
    /**
     * True when the next successful server reply records a punch-in, false when it records a
     * punch-out; it picks which preference key the response handler writes.
     */
    boolean fromPunchIn;

    public static final int GOT_LOCATION_UPDATE = 1;
    /**
     * Built during construction on the main thread, so its callback runs there and can touch views
     * on behalf of the polling thread. Several GOT_LOCATION_UPDATE messages may arrive before the
     * flag is cleared, since the thread can loop again first; handling a repeat only sets the same
     * visibility.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == GOT_LOCATION_UPDATE) {
                waiting_layout.setVisibility(View.GONE);
                tv_wait_text.setVisibility(View.GONE);
                tv_mark_attendance.setVisibility(View.VISIBLE);
                runTheLocationSearchThread = false;
            }
            return true;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        // Joda-Time's time-zone data must be initialised before the counter thread creates
        // DateTime values.
        JodaTimeAndroid.init(this);

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

        initialize();

    }


    private void initialize() {
        tv_day = findViewById(R.id.tv_atd_day);
        tv_date = findViewById(R.id.tv_atd_date);
        tv_timer = findViewById(R.id.tv_atd_timer);
        tv_working = findViewById(R.id.tv_working);
        tvProvider = findViewById(R.id.tv_provider_name);
        tv_mark_attendance = findViewById(R.id.tv_atd_punch);
        tv_mark_attendance.setOnClickListener(this);

        waiting_layout = findViewById(R.id.waiting_layout);
        tv_punch_in_time = findViewById(R.id.tv_punched_in);
        tv_wait_text = findViewById(R.id.tv_waiting_text);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        sp = getSharedPreferences("engage_pref", Context.MODE_PRIVATE);
        editor = sp.edit();

        // -1 means no punch-in has been saved under this user's key.
        long punchInMillis = sp.getLong("punch_in_time_" + Util.USERID, -1);
        if (punchInMillis != -1) {
            // Only a punch-in from today counts; an older one falls back to the punch-in screen. A
            // punch-in and punch-out both from today show the last punch-out time, while a
            // punch-in from today without one resumes the counter from the saved punch-in.
            if (DateUtils.isToday(punchInMillis)) {
                fromPunchIn = false;
                long punchOutMillis = sp.getLong("punch_out_time_" + Util.USERID, -1);
                if (punchOutMillis != -1 && DateUtils.isToday(punchOutMillis)) {
                    // The button keeps the PUNCH OUT label here, so another click sends a further
                    // punch-out whose reply overwrites the saved time.
                    tv_mark_attendance.setText("PUNCH OUT");
                    alreadyPunched();
                }
                else {
                    setUpPunchOutScreen(new Date(punchInMillis));
                }
            }
            else {
                fromPunchIn = true;
                setUpPunchInScreen();
            }
        }
        else {
            fromPunchIn = true;
            setUpPunchInScreen();
        }

        // Not cancelable, so it stays until the request's response or error listener dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage("Sending Details to Server...");
        pd.setCancelable(false);

        // Today's day name and date
        Calendar cal = Calendar.getInstance();
        // Both formats use the default locale: the full weekday name, then an abbreviated month,
        // two-digit day and four-digit year.
        String dayName = new SimpleDateFormat("EEEE").format(cal.getTime());
        String date = new SimpleDateFormat("MMM dd yyyy").format(cal.getTime());
        tv_day.setText(dayName);
        tv_date.setText(date);

        findViewById(R.id.bt_change_provider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProvider();
            }
        });
    }

    private void showWaitingDialog() {
        // Set before the thread starts so its loop does not exit at once. Each call starts a new
        // thread; any earlier one still running reads the same flag and stops with it.
        runTheLocationSearchThread = true;
        Thread dialogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runTheLocationSearchThread) {
                    // Sends a message every 100 ms while a fix is present, until the handler
                    // clears the flag; an interrupt ends the thread.
                    if (lat != 0 && lng != 0) {
                        handler.sendEmptyMessage(GOT_LOCATION_UPDATE);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        dialogThread.start();
    }

    /**
     * Prefers the network provider over GPS; if neither is enabled the previous choice stays,
     * initially network. The provider label is refreshed on every call.
     */
    private String getProvider() {
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isNetworkEnabled) {
            networkProviderType = NETWORK;
        }
        else if (isGPSEnabled) {
            networkProviderType = GPS;
        }

        tvProvider.setText(networkProviderType.toUpperCase());

        return networkProviderType;
    }

    private void changeProvider() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "We don't have permission to access the location.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The field only ever holds the GPS or NETWORK constants, so the reference comparison
        // matches the intended provider.
        if (networkProviderType == NETWORK) {
            networkProviderType = GPS;
        }
        else {
            networkProviderType = NETWORK;
        }
        tvProvider.setText(networkProviderType.toUpperCase());
        getLocationUpdates();
    }

    private void getLocationUpdates() {
        // Old updates are removed first so the previous provider stops delivering fixes into lat
        // and lng.
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates(networkProviderType, 20, 1, this);

        // Clearing the fix keeps a reading from the previous provider from revealing the button
        // before the new provider reports.
        lat = 0;
        lng = 0;
        waiting_layout.setVisibility(View.VISIBLE);
        tv_wait_text.setVisibility(View.VISIBLE);
        tv_mark_attendance.setVisibility(View.GONE);
        runTheLocationSearchThread = true;
        showWaitingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Updates are requested with a 20 ms minimum interval and 1 m minimum distance. lat
            // and lng are not reset here, so a fix kept from before a pause reveals the button on
            // the first poll.
            locationManager.requestLocationUpdates(getProvider(), 20, 1, this);
            showWaitingDialog();
        }
        else {
            Toast.makeText(this, "We don't have permission to access the location.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location delivery while hidden; the polling thread keeps running until a fix is
        // seen or the activity is destroyed.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the waiting and timer threads, which would otherwise run on and hold this screen.
        runTheLocationSearchThread = false;
        startCounting = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Requested without a looper from the main thread, so this runs there; the volatile fields
        // make the values visible to the polling thread.
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the transition set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public void onClick(View view) {

        // The mock check runs only once a fix exists; without one the user is told to restart
        // instead.
        if (lat != 0 && lng != 0) {
            if (!isMockLocationEnabled())
                markAttendance();
            else showMockLocationDialog();
        }
        else {
            Toast.makeText(this, "Unable to find location. Please restart the app.", Toast.LENGTH_LONG).show();
        }

    }

    private void showMockLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Mock Location Enabled!");
        builder.setMessage("We are tracking you. Please uninstall the fake GPS app immediately. Please disable the mock location and then restart the app again.");
        builder.setPositiveButton("RESTART", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Relaunches the app's launcher activity with CLEAR_TOP; this dialog has no
                // negative button and cannot be cancelled.
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    private boolean isMockLocationEnabled() {

        // From API 18 the last known location of the current provider is checked, and getProvider
        // also refreshes the label. Without location permission this reports true, so the click
        // shows the mock dialog. Below API 18 the global mock_location setting is read, and any
        // value other than "0" counts as enabled.
        if (Build.VERSION.SDK_INT >= 18) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(getProvider());
                if (location != null)
                    return location.isFromMockProvider();
                else
                    return false;
            }
            else {
                Toast.makeText(this, "Location Permission Required!", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        else {
            return !Settings.Secure.getString(getContentResolver(), "mock_location").equals("0");
        }
    }

    private boolean isOutsideOfOffice() {

        try {


            // The office point is kept as strings; if either is missing, or parsing throws, the
            // method falls through to true. distanceBetween writes metres into distance[0], so a
            // fix 250 m away returns true and one 150 m away returns false.
            if (sp.getString("latitude", "").length() > 0 && sp.getString("longitude", "").length() > 0) {
                float[] distance = {0};
                float accuracyFactor = 200;
                Location.distanceBetween(Double.parseDouble(sp.getString("latitude", "")), Double.parseDouble(sp.getString("longitude", "")), lat, lng, distance);

                if (distance[0] > accuracyFactor)
                    return true;
                else
                    return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private void markAttendance() {
        if (Util.isConnectedToInternet(this, false)) {

            // Being outside does not block the punch; the request below is still sent either way.
            if (isOutsideOfOffice()) {
                Log.d("Attendance", "OUTSIDE");
                if (CalibrateLocationService.isCalibrationServiceActive) {
                    // A running calibration service is stopped first so the new start begins
                    // fresh.
                    stopService(new Intent(AttendanceActivity.this, CalibrateLocationService.class));
                    Log.d("Attendance", "Stopping Service");
                }
                Intent intent = new Intent(AttendanceActivity.this, CalibrateLocationService.class);
                // From Android O a background start must go through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }
                else {
                    startService(intent);
                }
            }
            // All values are sent as strings; LocationId is empty when none is saved, and DeviceId
            // is the device's ANDROID_ID.
            HashMap<String, String> map = new HashMap<>();
            map.put("Latitude", "" + lat);
            map.put("Longitude", "" + lng);
            map.put("UserId", "" + Util.USERID);
            map.put("LocationId", sp.getString("location_id", ""));
            map.put("DeviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            sendDetailsToServer(map);
        }
        else {
            Toast.makeText(this, "Please turn on internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendDetailsToServer(HashMap<String, String> map) {

        pd.show();

        Log.d("Attendance", "MAP : " + new JSONObject(map));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.attendance.example/Service/Service.svc/UpdateAttendance", new JSONObject(map), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                try {
                    // A missing Success or Message field throws JSONException, which is caught
                    // below and shown as a failure toast.
                    if (response.getBoolean("Success")) {
                        Toast.makeText(AttendanceActivity.this, "Punched Successfully", Toast.LENGTH_LONG).show();

                        Calendar calendar = Calendar.getInstance();

                        if (fromPunchIn) {
                            editor.putLong("punch_in_time_" + Util.USERID, calendar.getTimeInMillis());
                            // Without this, a punch-out saved earlier today would make the next
                            // launch show the last-punch view instead of the running counter.
                            editor.remove("punch_out_time_" + Util.USERID);
                            // commit writes synchronously before the screen changes, so the saved
                            // time is stored by the time the counter view appears.
                            editor.commit();
                            fromPunchIn = false;
                            setUpPunchOutScreen(calendar.getTime());
                        }
                        else {
                            // The punch-in time is kept, so a later launch today still sees the
                            // punch-in and shows this punch-out time.
                            editor.putLong("punch_out_time_" + Util.USERID, calendar.getTimeInMillis());
                            editor.commit();
                            alreadyPunched();
                        }
                    }
                    else {
                        showMessage(response.getString("Message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(AttendanceActivity.this, "Unable to update your attendance. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AttendanceActivity.this, "Unable to update your attendance. Please try again.", Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        });

        // 20-second timeout with zero retries, so a timed-out POST is not sent a second time.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs through the queue obtained from VolleyHandler.getInstance; the
        // listeners above run when it completes.
        VolleyHandler.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    private void setUpPunchInScreen() {
        tv_wait_text.setText(R.string.no_location_message_in);
        tv_mark_attendance.setText("PUNCH IN");
        tv_working.setText("Working Time");
        // Clearing the flag stops any running counter thread and makes its pending UI update skip.
        startCounting = false;
        tv_timer.setText("00:00:00");
    }

    private void alreadyPunched() {
        tv_working.setText("Last Punched On");
        startCounting = false;
        // Twelve-hour clock with an AM/PM marker, so 5:07 PM shows as "05:07 PM".
        SimpleDateFormat format = new SimpleDateFormat("hh:mm" + " " + "aaa");
        tv_timer.setText(format.format(sp.getLong("punch_out_time_" + Util.USERID, -1)));
        tv_punch_in_time.setVisibility(View.GONE);
    }

    private void setUpPunchOutScreen(Date date) {
        tv_mark_attendance.setText("PUNCH OUT");
        tv_working.setText("Working Time");
        tv_wait_text.setText(R.string.no_location_message_out);

        SimpleDateFormat format = new SimpleDateFormat("hh:mm" + " " + "aaa");

        tv_punch_in_time.setVisibility(View.VISIBLE);
        tv_punch_in_time.setText("Punched in on " + format.format(sp.getLong("punch_in_time_" + Util.USERID, -1)));

        // Elapsed time is recomputed from the punch-in on every tick rather than incremented, so
        // sleep drift does not build up.
        final DateTime punchIn = new DateTime(date);
        startCounting = true;
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop runs until startCounting is cleared by alreadyPunched(),
                // setUpPunchInScreen() or onDestroy(), and shows the time once a second.
                while (startCounting) {
                    Date d = Calendar.getInstance().getTime();
                    final DateTime currentTime = new DateTime(d);

                    // Each unit is taken from the full span and reduced: 2 h 5 min 30 s gives
                    // hoursBetween 2, minutesBetween 125 % 60 = 5 and secondsBetween 7530 % 60 =
                    // 30, shown as "02:05:30". Spans of 24 hours or more wrap, so 25 hours shows
                    // "01".
                    int hours = Hours.hoursBetween(punchIn, currentTime).getHours() % 24;
                    int minutes = Minutes.minutesBetween(punchIn, currentTime).getMinutes() % 60;
                    int seconds = Seconds.secondsBetween(punchIn, currentTime).getSeconds() % 60;

                    // The "00" pattern pads each unit to two digits.
                    NumberFormat formatter = new DecimalFormat("00");

                    final String timerTime = formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the UI thread so a tick posted just before the switch
                            // to the punched-out view cannot overwrite the last-punch time.
                            if (startCounting)
                                tv_timer.setText(timerTime);
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }

                }

            }
        });

        newThread.start();

    }
}
