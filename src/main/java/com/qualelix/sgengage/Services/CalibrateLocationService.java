/*
 * Foreground service that asks for location updates and stops at the first fix that arrives. It
 * uses GPS when that provider is enabled, otherwise the network provider. Without fine-location
 * permission it stops at once. The static flag is true from onCreate until onDestroy, so other
 * code can tell whether a calibration is running.
 */
package com.qualelix.sgengage.Services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

/**
 * Started by AttendanceActivity when a punch is outside the office: runs in the foreground until
 * the enabled provider delivers its first fix, then stops itself.
 */
public class CalibrateLocationService extends Service implements LocationListener {

    /**
     * Static and process-wide: set in onCreate, cleared in onDestroy.
     */
    public static boolean isCalibrationServiceActive = false;
    private static final String CHANNEL_ID = "calibration";
    private static final int NOTIFICATION_ID = 301;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        isCalibrationServiceActive = true;
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Location calibration",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Enters the foreground at creation with an ongoing notification, which
        // stopForeground(true) in onDestroy removes.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Calibrating location")
                .setOngoing(true)
                .build());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Falls back to the network provider whenever GPS is off.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // 0 ms and 0 m ask for the first fix as soon as the provider has one.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        } else {
            stopSelf();
        }
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any single fix ends the service; the location value itself is not used.
        stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        stopForeground(true);
        isCalibrationServiceActive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
