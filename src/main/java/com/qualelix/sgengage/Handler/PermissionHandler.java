package com.qualelix.sgengage.Handler;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions a screen needs; the answer comes back to the activity's
 * onRequestPermissionsResult with the same request code.
 */
public class PermissionHandler {

    private final Activity activity;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when every permission is already granted; otherwise asks for the missing ones and
     * returns false.
     */
    public boolean checkPermissions(int requestCode, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public boolean hasGrantedAllPermissions(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
