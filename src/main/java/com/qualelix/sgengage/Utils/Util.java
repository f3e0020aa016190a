/*
 * Shared static state and helpers: the signed-in user id, the app version, and SharedPreferences
 * file and key names. It also has a connectivity check that can prompt for settings, a scan for
 * installed apps that request mock locations, and date and time strings for leads.
 */
package com.qualelix.sgengage.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Util {

    /**
     * Read by upload code such as Model.submitDetails; it stays 0 until something assigns it.
     */
    public static int USERID;
    /**
     * This text goes into the crash reports built by ExeptionHandler.
     */
    public static final String AppVersion = "3.2";
    public static final int AppVersionCode = 9;

    /**
     * File names of the three SharedPreferences stores; the PREF_ constants below are keys.
     */
    public static final String MAIN_SHARED_PREF = "engage_pref";
    public static final String LIST_SHARED_PREF = "list_pref";
    public static final String PREF_QR = "quick_pref";

    public static final String PREF_ISAUTHORIZED = "authorized";
    public static final String PREF_FULL_NAME = "full_name";
    public static final String PREF_USERID = "userid";
    public static final String PREF_EMAIL_ID = "email_id";
    public static final String PREF_MOBILE_NUMBER = "mobile_number";
    public static final String PREF_DESIGNATION = "designation";
    public static final String PREF_GENDER = "gender";
    public static final String PREF_PROFILE_PIC = "profile";
    public static final String PREF_PUNCH_IN_TIME = "punch_in_time";
    public static final String PREF_PUNCH_OUT_TIME = "punch_out_time";
    public static final String PREF_LATITUDE = "latitude";
    public static final String PREF_LONGITUDE = "longitude";
    public static final String PREF_APP_FEATURE = "app_feature";
    public static final String PREF_ADDRESS = "address";
    public static final String PREF_LOCATION_ID = "location_id";
    public static final String PREF_STAGE_LIST = "stage_list";
    public static final String PREF_CALL_TYPE_LIST = "call_type_list";
    public static final String PREF_COLLEAGUES_LIST = "Colleagues_list";
    public static final String PREF_DROP_LIST = "drop_list";

    /**
     * Dialog from the latest goToSetting call, kept so that its EXIT button can dismiss it.
     */
    private static AlertDialog alertDialog;

    /**
     * Returns true when the active network is connected. Otherwise it returns false, and first
     * shows the settings prompt if isServiceConnection is true.
     */
    public static boolean isConnectedToInternet(Context mContext, boolean isServiceConnection)
    {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected()) {
                return true;
            }
        }
        if(isServiceConnection)
            goToSetting(mContext);
        return false;
    }


    /**
     * SETTING opens the system settings screen; EXIT only closes the dialog.
     */
    private static void goToSetting(final Context mContext)
    {
        AlertDialog.Builder alert=new AlertDialog.Builder(mContext);
        alert.setTitle("NO INTERNET");
        alert.setMessage("Please check your network connection");
        alert.setPositiveButton("SETTING",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent i=new Intent(android.provider.Settings.ACTION_SETTINGS);
                mContext.startActivity(i);
            }
        });
        alert.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alert.setCancelable(true);
        alertDialog=alert.create();
        alertDialog.show();
    }

    /**
     * Returns the package name of an installed non-system app, other than this one, that requests
     * ACCESS_MOCK_LOCATION, or an empty string if there is none.
     */
    public static String getFakeLocationAppIfAny(Context context) {
        String result = "";
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : apps) {

            try {
                // Package info is fetched per app because the list was loaded without permissions;
                // a package that cannot be found is logged and skipped.
                PackageInfo info = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = info.requestedPermissions;
                //check requested permissions for permission ACCESS_MOCK_LOCATION
                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // System apps (FLAG_SYSTEM set) and this app are ignored.
                        if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !appInfo.packageName.equals(context.getPackageName()) && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                            result = appInfo.packageName;
                            // The break leaves only the permission loop, so the scan goes on, and
                            // the last matching app in list order is returned.
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception ", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Current local date as four-digit year, two-digit month and two-digit day, joined by dashes.
     */
    public static String getDateForLead(){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(c.getTimeInMillis()));
    }

    public static String getTimeForLead(){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Gives the unpadded hour, a caret, the minutes, a dash and the AM/PM marker; 2:05 in the
        // afternoon becomes 2^05-PM in an English locale.
        SimpleDateFormat sdf=new SimpleDateFormat("h^mm-a");
        return sdf.format(new Date(c.getTimeInMillis()));
    }
}
