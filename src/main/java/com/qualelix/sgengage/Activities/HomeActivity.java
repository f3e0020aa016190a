/*
 * Runs the home screen a user reaches after login. It shows module tiles for the BD module,
 * attendance, leads and messenger, and shows or hides three of them from a feature code kept in
 * the "engage_pref" preferences. onCreate loads the saved user, shows any "Description" extra as a
 * dialog, posts the Firebase token and device details to the server, caches the drop-down list
 * JSON and checks that location is on. The server's reply can refresh the stored feature code or
 * send an invalid user back to login. Taps on tiles pass through PermissionHandler, and the
 * granted request code is routed through redirectTo.
 */
package com.qualelix.sgengage.Activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.qualelix.sgengage.Handler.PermissionHandler;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Model.Model;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.AppFeature;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Module tiles. setUpUserType toggles only the BD, leads and messenger tiles; the attendance
     * tile keeps its layout visibility.
     */
    LinearLayout layout_bd_module, layout_attendance, layout_my_leads, layout_messenger;
    TextView tv_name, tv_email;
    /**
     * Holds the location, update or logout dialog, whichever was created last; the update dialog's
     * buttons dismiss through this field rather than a local.
     */
    AlertDialog alertDialog;
    /**
     * Double-back flag, either 0 or 1; onBackPressed sets it and a delayed task resets it after
     * 2000 ms.
     */
    int exit = 0;

    /**
     * Request codes passed to PermissionHandler and returned through onRequestPermissionsResult;
     * redirectTo maps each one to its activity, so they must stay distinct.
     */
    private static final int BD_MODULE = 210;
    private static final int LEADS = 211;
    private static final int ATTENDANCE = 212;

    /**
     * Permissions each module needs before redirectTo may open it, matched by index to nothing but
     * their own request code.
     */
    String[] pms_bd_module = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    String[] pms_leads = new String[]{Manifest.permission.READ_CONTACTS};
    String[] pms_attendance = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionHandler permissionHandler;

    /**
     * The order matters here: Util.USERID is set from preferences before updateUserDetails and
     * getDropDownListData, which both build requests from it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);

        ////////////////////////////// INITIALIZATIONS ////////////////////////////////////////////////////////////////////////////
        layout_bd_module = findViewById(R.id.home_partner_manager);
        layout_attendance = findViewById(R.id.home_attendance);
        layout_my_leads = findViewById(R.id.home_my_leads);
        layout_messenger = findViewById(R.id.home_messenger);

        layout_bd_module.setOnClickListener(this);
        layout_attendance.setOnClickListener(this);
        layout_my_leads.setOnClickListener(this);
        layout_messenger.setOnClickListener(this);

        permissionHandler = new PermissionHandler(this);

        tv_name = findViewById(R.id.tv_user_name);
        tv_email = findViewById(R.id.tv_user_email);

        /////////////////////////////////// GETTING SAVED VALUES ///////////////////////////////////////////////////////////////////
        SharedPreferences pref = getSharedPreferences("engage_pref", MODE_PRIVATE);
        // Defaults to 0 when no user id is stored; the value is kept in a static so other screens
        // read it without touching preferences.
        Util.USERID = pref.getInt("userid", 0);
        // If applying the stored feature code throws, the key is removed so the next launch reads
        // the default 0 instead of the same value.
        try {
            setUpUserType(pref.getInt("app_feature", 0));
        } catch (Exception e) {
            e.printStackTrace();
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("app_feature");
            editor.commit();

        }

        String name = pref.getString("full_name", "No Name");
        tv_name.setText(name);
        String email = pref.getString("email_id", "No EMAIL ID");
        tv_email.setText(email);

        // LoginActivity copies this extra from its own launch intent, so a notification's text
        // reaches this screen even when login is skipped.
        if (getIntent() != null && getIntent().hasExtra("Description")) {
            String message = getIntent().getStringExtra("Description");
            showNotificationMessage(message);
        }

        // The details upload is skipped when no token is available yet or there is no connection;
        // the drop-down fetch and location check below run either way.
        String firebaseRegistrationID = FirebaseInstanceId.getInstance().getToken();

        if (firebaseRegistrationID != null && Util.isConnectedToInternet(this, false)) {
            updateUserDetails(firebaseRegistrationID);
        }

        getDropDownListData();
        checkProvideStatus();
    }

    /**
     * Shows a non-cancelable prompt only when both the network and GPS providers are off; ENABLE
     * opens the system location settings, and GO BACK closes this screen.
     */
    private void checkProvideStatus() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!network_enabled && !gps_enabled) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Enable Location Service");
            alertDialog.setMessage("Please enable location service to proceed further");
            alertDialog.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent goToSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(goToSettings);
                }
            });
            alertDialog.setNegativeButton("GO BACK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            this.alertDialog = alertDialog.create();
            this.alertDialog.show();
        }
    }

    /**
     * Fetches the follow-up drop-down list and stores the raw response string under "DropListJSON"
     * without parsing it; failures are only printed, so any earlier cached copy stays.
     */
    public void getDropDownListData() {
        // The token is Model.getMD5 of the user id joined to a fixed suffix, and the server
        // receives it as the last path segment.
        String param = Util.USERID + "SECRET_KEY_PLACEHOLDER";
        String token = Model.getMD5(param);

        // For a user id of 42 the path ends in "/GetFollowupPageList/42/" followed by the token.
        String url = "https://services.analytics.example/Enquiry/EnquiryService.svc/GetFollowupPageList/" + Util.USERID + "/" + token;
        // Leave the auth token (last path segment) out of the log
        Log.d("AppDebug", "DropDown : " + url.substring(0, url.lastIndexOf('/')));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    SharedPreferences pref = getSharedPreferences("engage_pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("DropListJSON", response);
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // 20000 ms timeout with zero retries, so a slow reply gives a single error after 20
        // seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(stringRequest);

    }


    /**
     * Shows the pushed message text with one OK button; the dialog can also be dismissed by
     * tapping outside it.
     */
    private void showNotificationMessage(String message) {
        AlertDialog.Builder alertdialbuilder = new AlertDialog.Builder(this);
        alertdialbuilder.setTitle("Notification");
        alertdialbuilder.setMessage(message);
        alertdialbuilder.setCancelable(true);
        alertdialbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertdialbuilder.create().show();
    }

    /**
     * Each case sets all three of the BD, leads and messenger tiles. A code that matches no case,
     * such as one the server adds later, leaves the tiles as they were.
     */
    private void setUpUserType(int type) {
        switch (type) {
            case AppFeature.ATTENDANCE_ONLY:
                layout_bd_module.setVisibility(View.GONE);
                layout_my_leads.setVisibility(View.GONE);
                layout_messenger.setVisibility(View.GONE);
                break;

            case AppFeature.SG_BD_ONLY:
                layout_bd_module.setVisibility(View.VISIBLE);
                layout_my_leads.setVisibility(View.GONE);
                layout_messenger.setVisibility(View.GONE);
                break;

            case AppFeature.SG_LEADS_ONLY:
                layout_bd_module.setVisibility(View.GONE);
                layout_messenger.setVisibility(View.GONE);
                layout_my_leads.setVisibility(View.VISIBLE);
                break;

            case AppFeature.BD_AND_LEADS:
                layout_bd_module.setVisibility(View.VISIBLE);
                layout_my_leads.setVisibility(View.VISIBLE);
                layout_messenger.setVisibility(View.GONE);
                break;

            case AppFeature.MESSENGER_ONLY:
                layout_bd_module.setVisibility(View.GONE);
                layout_my_leads.setVisibility(View.GONE);
                layout_messenger.setVisibility(View.VISIBLE);
                break;

            case AppFeature.MESSENGER_AND_LEADS:
                layout_bd_module.setVisibility(View.GONE);
                layout_my_leads.setVisibility(View.VISIBLE);
                layout_messenger.setVisibility(View.VISIBLE);
                break;

            case AppFeature.MESSENGER_AND_BD:
                layout_my_leads.setVisibility(View.GONE);
                layout_bd_module.setVisibility(View.VISIBLE);
                layout_messenger.setVisibility(View.VISIBLE);
                break;

            case AppFeature.ALL:
                layout_my_leads.setVisibility(View.VISIBLE);
                layout_bd_module.setVisibility(View.VISIBLE);
                layout_messenger.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Navigation happens only when every permission for the returned code was granted; otherwise
     * the tap has no effect. This path calls redirectTo directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHandler.hasGrantedAllPermissions(requestCode, permissions, grantResults)) {
            redirectTo(requestCode);
        }
    }

    /**
     * Sends the user id, Firebase token, epoch seconds, app version, device model, OS release and
     * any fake-location package. The reply is applied to preferences in a fixed order.
     */
    private void updateUserDetails(String registrationID) {
        long timeStamp = System.currentTimeMillis() / 1000;

        final Map<String, String> param = new HashMap<>();
        param.put("UserId", String.valueOf(Util.USERID));
        param.put("Fcm_Token", registrationID);
        param.put("TimeStamp", String.valueOf(timeStamp));
        param.put("App_Version", Util.AppVersion);
        param.put("Model", Build.MODEL);
        param.put("OS", Build.VERSION.RELEASE);
        param.put("FakeLocationApp", Util.getFakeLocationAppIfAny(this));

        JSONObject obj = new JSONObject(param);

        String url = "https://services.engage.example/EngageService/Engage/EngageService.svc/UpdateUserDetail";

        Log.d("AppDebug", "USER : " + obj);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url, obj.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            SharedPreferences pref = getSharedPreferences("engage_pref", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();

                            // Server reports a newer version code than this build
                            if (response.getInt("App_Version") > Util.AppVersionCode) {
                                showUpdateDialog();
                            }

                            editor.putString("latitude", response.getString("Latitude"));
                            editor.putString("longitude", response.getString("Longitude"));

                            // A null AppFeature is stored as 0, so a later setUpUserType call gets
                            // an int rather than a stale value.
                            if (!response.isNull("AppFeature")) {
                                editor.putInt("app_feature", response.getInt("AppFeature"));
                            } else
                                editor.putInt("app_feature", 0);

                            editor.putString("location_id", response.getString("LocationId"));
                            editor.putString("profile", response.getString("UserPhoto"));
                            // Committed before the validity check, so the location and feature
                            // values are saved even for a user who is about to be logged out.
                            editor.commit();

                            boolean validUser = response.getBoolean("isValidUser");
                            if (!validUser) {
                                // Without "authorized", LoginActivity reads its default false and
                                // shows the login form instead of skipping back here.
                                editor.remove("authorized");
                                editor.remove("userid");
                                editor.apply();
                                Toast.makeText(HomeActivity.this, "Please Login Again.", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // Reapplies the feature code just stored, so the tiles follow the
                                // server's answer within the same session.
                                setUpUserType(pref.getInt("app_feature", 0));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("AppDebug", "ERROR " + error);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHandler.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Inflates a custom layout with its own buttons. The window background is made transparent so
     * only the layout's own background shows.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View version_layout = inflater.inflate(R.layout.new_version_layout, null);

        TextView update = version_layout.findViewById(R.id.update);
        TextView not_now = version_layout.findViewById(R.id.not_now);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Opens this package's store listing; the dialog is dismissed first so it is not
                // left behind when the user returns.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.qualelix.sgengage"));
                startActivity(browserIntent);
            }
        });

        not_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        builder.setView(version_layout);
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Only the three request codes produce an intent; any other code leaves it null and nothing
     * starts.
     */
    private void redirectTo(int requestCode) {
        Intent intent = null;
        switch (requestCode) {
            case BD_MODULE:
                intent = new Intent(this, DashBoard.class);
                break;
            case LEADS:
                intent = new Intent(this, Leads_Activity.class);
                break;
            case ATTENDANCE:
                intent = new Intent(this, AttendanceActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    /**
     * checkPermissions returning true navigates at once. When it returns false, navigation happens
     * only if onRequestPermissionsResult later sees every permission granted for the same code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_partner_manager:
                if (permissionHandler.checkPermissions(BD_MODULE, pms_bd_module))
                    redirectTo(BD_MODULE);
                break;
            case R.id.home_attendance:
                if (permissionHandler.checkPermissions(ATTENDANCE, pms_attendance)) {
                    // An empty string means no fake-location app was found; otherwise the value is
                    // a package name shown to the user.
                    String fakeLocationAppIfAny = Util.getFakeLocationAppIfAny(this);
                    if (fakeLocationAppIfAny.isEmpty()) {
                        redirectTo(ATTENDANCE);
                    } else {
                        showFakeLocationAppDialog(fakeLocationAppIfAny);
                    }
                  }
                break;
            case R.id.home_my_leads:
                if (permissionHandler.checkPermissions(LEADS, pms_leads))
                    redirectTo(LEADS);
                break;
            case R.id.home_messenger:
                // Messenger needs no permission, only a connection; the true argument is passed
                // here, whereas the startup check in onCreate passes false.
                if (Util.isConnectedToInternet(this, true)) {
                    startActivity(new Intent(this, NotificationHistoryActivity.class));
                }
                break;
        }
    }

    /**
     * Warns about the detected package but still lets the user continue to attendance, or go back
     * without navigating.
     */
    private void showFakeLocationAppDialog(final String fakeLocationApp) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Fake Location App Detected!");
        builder.setMessage("It seems that you have installed following fake location app in your phone: \n\n" +
                "Package Name: " + fakeLocationApp + "\n\n" +
                "Kindly uninstall the app.");
        builder.setPositiveButton("GO TO ATTENDANCE ANYWAY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                redirectTo(ATTENDANCE);
            }
        });
        builder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logout_menu, menu);
        return true;
    }

    /**
     * Logout is the only item handled here; every selection still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            logOut();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On YES, "authorized" is set to false and the profile keys are removed. commit writes them
     * synchronously before LoginActivity starts, so its check already sees false.
     */
    private void logOut() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Logout");
        alert.setMessage("Do you want to logout ?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences pref = getSharedPreferences("engage_pref", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("authorized", false);
                edit.remove("latitude");
                edit.remove("longitude");
                edit.remove("app_feature");
                edit.remove("full_name");
                edit.remove("email_id");
                edit.remove("userid");
                edit.commit();
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * First press: the flag becomes 1 and a toast shows. A second press within 2000 ms finishes
     * the activity; after that the delayed task resets the flag to 0, so the next press only shows
     * the toast again.
     */
    @Override
    public void onBackPressed() {
        if (exit == 0) {
            exit = 1;
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
            // A second press exits only while the prompt is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = 0;
                }
            }, 2000);
        } else {
            finish();
        }
    }

}
