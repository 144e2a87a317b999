/*
 * Broadcast receiver that tracks periods when device location is switched on and, at the start of
 * each period, checks Remote Config for a newer app version. onReceive loads its settings from two
 * SharedPreferences files, handles boot and notify broadcasts, then reads the location state. When
 * location comes on, it increments a counter, stores a start time, sets the gpsFalseCheck flag and
 * starts a fetch; when location goes off while the flag is set, it stores the elapsed minutes and
 * clears the flag. The fetch is asynchronous: RemoteConfigFetchListener fills fetchedVersion and
 * later calls checkVersion through DelayedVersionCheck, reading fields of this same object after
 * onReceive may have returned.
 */
package com.ralvatec.wifitrack;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.abi.wifitrack.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Calendar;

public class BService_receiveGPS extends WakefulBroadcastReceiver {


    /**
     * gpsFalseCheck is the persisted flag that is true while a location-on period is open; reboot
     * and appClosed mirror flags in ToggleTrackSettings that onReceive reads and then clears.
     */
    boolean logEnabled, gpsEnabled, gpsNotify, gpsFalseCheck, reboot, appClosed;
    /**
     * Number of location-on periods opened, persisted as g_count.
     */
    int gpsCount;
    /**
     * Length in minutes of the most recently closed period, persisted as gps_dur.
     */
    float gpsDuration;
    /**
     * gpsPrevDate is the start of the open period in epoch milliseconds (gps_prev_date);
     * gpsElapsedMillis holds now minus that start.
     */
    long lastGpsTime, gpsPrevDate, gpsElapsedMillis;
    NotificationHelper notifyHelper;
    int locationMode;
    /**
     * Last version string passed to checkVersion; empty until the first check.
     */
    String latestVersion;
    // Latest version code read from Remote Config
    String fetchedVersion;
    /**
     * Version string of the running app, set at the start of every onReceive and compared with the
     * fetched one.
     */
    String currentVersion;
    /**
     * Set by fetchRemoteConfig and used by RemoteConfigFetchListener to activate the fetched
     * values.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    boolean fetchSucceeded;

    /**
     * Logging stays off until onReceive reads logBool from preferences.
     */
    public BService_receiveGPS() {

        logEnabled = false;
        gpsCount = 0;
        gpsDuration = 0;
        latestVersion = "";

    }

    /**
     * Both branches pass notify through unchanged, so the call always equals show(context, notify,
     * 2, ...) with the gpsNotify preference forwarded.
     */
    private void showGpsStatus(Context context, boolean notify) {
        if (notify)
            notifyHelper.show(context, notify, 2, R.drawable.notification_random_gps, gpsNotify, "GPS is ON.", "GPS Scan Check");
        else
            notifyHelper.show(context, false, 2, R.drawable.notification_random_gps, gpsNotify, "GPS is ON.", "GPS Scan Check");
    }

    /**
     * Same pattern as showGpsStatus, with 5 in place of 2 and the version appended to the text,
     * e.g. 4.1.0 gives "Update to v4.1.0 now!".
     */
    private void showUpdateNotification(Context context, boolean notify, String latestVersion) {
        if (notify)
            notifyHelper.show(context, notify, 5, R.drawable.stat_gps, false, "New Update Available", "Update to v" +latestVersion +" now!");
        else
            notifyHelper.show(context, false, 5, R.drawable.stat_gps, false, "New Update Available", "Update to v" +latestVersion +" now!");
    }

    /**
     * Returns true only when an active network exists and reports connected; with no active
     * network getActiveNetworkInfo gives null and so false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // if no network is available networkInfo will be null, otherwise check if we are connected
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (NullPointerException e) {
            // A null ConnectivityManager lands here and counts as offline.
            e.printStackTrace();
            return false;
        }

    }

    /**
     * With update true, makes sure a FirebaseApp exists, configures Remote Config and starts an
     * asynchronous fetch. The result arrives in RemoteConfigFetchListener, so fetchedVersion is
     * not yet updated when this returns.
     */
    public void fetchRemoteConfig( Bundle intentExtras, Context c, boolean update) {

        if (update) {

                // initializeApp throws if a default app already exists, so it runs only when none
                // is registered.
                if (FirebaseApp.getApps(c).isEmpty()) {
                    FirebaseApp.initializeApp(c, FirebaseOptions.fromResource(c));
                }
                mFirebaseRemoteConfig =  FirebaseRemoteConfig.getInstance();

                // Create Remote Config settings with developer mode disabled.
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();

                mFirebaseRemoteConfig.setConfigSettings(configSettings);
                // Set default Remote Config parameter values from the in-app defaults.
                mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);


                // Developer mode is disabled just above, so the check below leaves 3600: cached
                // values younger than an hour are reused without contacting the service.
                long cacheExpiration = 3600; // 1 hour in seconds.
                // In developer mode cacheExpiration is set to 0, so each fetch will
                // retrieve values from the service.
                if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                    cacheExpiration = 0;
                }

                // Cached parameter values older than cacheExpiration seconds are fetched
                // again from the Remote Config service.
                Task<Void> exec = mFirebaseRemoteConfig.fetch(cacheExpiration);
        // Only logs; fetchedVersion at this point still holds the value from any earlier fetch, or
        // null.
        exec.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "VERSION:CHECK 1 GPS " + fetchedVersion +" Fail");

            }
        });
        // The completion listener runs on success and failure alike, so a version check is
        // scheduled after every fetch.
        exec.addOnCompleteListener(new RemoteConfigFetchListener(this,c));

            }


    }

    /**
     * Compares currentVersion with latestVersion and, when they differ and startscan is false,
     * posts the update notification; latestVersion is also kept in the field of the same name.
     */
    public void checkVersion(String latestVersion, Context c, boolean startscan) {
        this.latestVersion = latestVersion;

        if (logEnabled)
            Log.i("com.ralvatec.wifitrack", "VERSION:" +this.latestVersion +" " +currentVersion + " " + isNetworkAvailable(c));

        // No notification when either version is missing, the fetched value is the text "null", or
        // no network is connected. A null latestVersion throws at isEmpty and ends in the catch
        // below with the same result.
        try {

            //if there is a new version showing a notification to the user
            if (latestVersion.isEmpty() || this.latestVersion.isEmpty() || !isNetworkAvailable(c) ||
                    currentVersion == null || this.latestVersion == null || this.latestVersion.equals("null")) {
                isNetworkAvailable(c);
            } else if (currentVersion.compareTo(this.latestVersion) > 0 || currentVersion.compareTo(this.latestVersion) < 0) {


                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "VERSION:Inside true");

                // Any difference reaches here: currentVersion 4.0.1 against 4.0.2 gives compareTo
                // -1, against 4.0.0 gives +1. startscan true suppresses the notification.
                if (!startscan)
                    showUpdateNotification(c, true, latestVersion);

            }

        } catch (RuntimeException e) {
            // A runtime failure anywhere in the checks ends without a notification.
            isNetworkAvailable(c);
        }

    }

    /**
     * Persisted state is reloaded from SharedPreferences into the fields on every broadcast before
     * any decision is made.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before any version check can be scheduled from this broadcast.
        currentVersion = "4.0.1";
        notifyHelper = new NotificationHelper(context);

        FirebaseApp.initializeApp(context);

        // The file name is itself a Remote Config value, read right after Firebase is initialized.
        // This file holds the location-period state, while ToggleTrackSettings holds reboot,
        // app_close and a copy of gpsFalseCheck.
        SharedPreferences prefs = context.getSharedPreferences(FirebaseRemoteConfig.getInstance().getString("pre_base"), Context.MODE_PRIVATE);
        SharedPreferences toggleTrackPrefs = context.getSharedPreferences("ToggleTrackSettings", Context.MODE_PRIVATE);
        logEnabled = prefs.getBoolean("logBool", false);
        if (logEnabled)
            Log.i("com.ralvatec.wifitrack", "GPS CHECK LOG 1" + logEnabled);

        reboot = toggleTrackPrefs.getBoolean("reboot", false);
        appClosed = toggleTrackPrefs.getBoolean("app_close", false);
        gpsEnabled = prefs.getBoolean("gps", true);
        gpsNotify = prefs.getBoolean("gps_notify", false);
        gpsFalseCheck = prefs.getBoolean("gpsFalseCheck", false);
        prefs.getBoolean("gpsScanningOreo", false);
        gpsCount = prefs.getInt("g_count", 0);
        gpsPrevDate = prefs.getLong("gps_prev_date", 0);
        gpsDuration = prefs.getFloat("gps_dur", 0);

        String action = intent.getAction();
        // A broadcast without an action makes action.equals throw; the catch skips this block and
        // processing continues.
        try {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.example.wifitrack.NOTIFY")) {
                // After a reboot or app close, an open location-on period is announced again with
                // a notification.
                if (gpsEnabled && gpsFalseCheck && (reboot || appClosed)) {
                    showGpsStatus(context, true);
                    if (logEnabled)
                        Log.i("com.ralvatec.wifitrack", "RECENT " + reboot + " " + appClosed);

                    toggleTrackPrefs.edit().putBoolean("reboot", false).apply();
                    toggleTrackPrefs.edit().putBoolean("app_close", false).apply();
                }
            }
        } catch (NullPointerException e) {
            e.fillInStackTrace();
        }

        // Both flags are cleared on every broadcast whichever branch ran above, so each one
        // affects at most one broadcast.
        toggleTrackPrefs.edit().putBoolean("reboot", false).apply();
        toggleTrackPrefs.edit().putBoolean("app_close", false).apply();

        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);


        LocationManager manager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Below KitKat location counts as off when the allowed-providers string is empty; from
            // KitKat on, LOCATION_MODE is compared with its three on-modes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "GPS ON" + gpsEnabled + " " + gpsFalseCheck + " " + locationMode + " " + intent.getAction());

                final String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                // Closing case: changes state only when tracking is enabled, a period is open and
                // providers are empty; with tracking disabled nothing is written.
                if (!gpsEnabled || gpsFalseCheck) {
                    if (gpsEnabled && TextUtils.isEmpty(locationProviders)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        gpsFalseCheck = false;

                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis = gpsElapsedMillis - gpsPrevDate;
                        // Elapsed minutes since the stored start, e.g. start 1,000,000 ms and now
                        // 1,900,000 ms give 900,000 ms and 15.0 minutes.
                        gpsDuration = gpsElapsedMillis / 60000f;

                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration + " " + gpsCount);

                        editor.putFloat("gps_dur", gpsDuration);
                        editor.putBoolean("gpsFalseCheck", gpsFalseCheck);


                        editor.apply();

                        // The flag is mirrored into ToggleTrackSettings so both files agree.
                        toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();

                        showGpsStatus(context, false);

                    }
                } else if (TextUtils.isEmpty(locationProviders)) {
                    if (gpsFalseCheck) {

                        SharedPreferences.Editor editor = prefs.edit();
                        gpsFalseCheck = false;

                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis = gpsElapsedMillis - gpsPrevDate;
                        gpsDuration = gpsElapsedMillis / 60000f;

                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration);


                        editor.putFloat("gps_dur", gpsDuration);
                        editor.putBoolean("gpsFalseCheck", gpsFalseCheck);


                        editor.apply();

                        toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();

                        showGpsStatus(context, false);
                    }
                } else {

                    // Opening case (tracking enabled, no open period, location on): a version
                    // fetch starts alongside recording the new period.
                    fetchRemoteConfig(null, context, true);

                    NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (logEnabled)
                        Log.i("com.ralvatec.wifitrack", "GPS ON" + lastGpsTime);

                    gpsCount++;
                    gpsFalseCheck = true;

                    // Start of the new period; the closing case subtracts it to get gps_dur.
                    gpsPrevDate = Calendar.getInstance().getTimeInMillis();

                    SharedPreferences.Editor editor = prefs.edit();


                    editor.putInt("g_count", gpsCount);
                    editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                    editor.putLong("gps_prev_date", gpsPrevDate);




                    editor.apply();

                    toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();


                    // The start and end notifications differ only in passing true here and false
                    // in the closing case.
                    showGpsStatus(context, true);

                }

            } else {
                /*If the API Level of Android OS on user's phone is KitKat or above then, we will*/
                /* Access the value of "location mode" variable from android's "Settings" using
                 * methods of "Settings.Secure" class.*/
                locationMode = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);

                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "GPS ON" + gpsEnabled + " " + gpsFalseCheck + " " + locationMode + " " + intent.getAction());


                if (!gpsEnabled || gpsFalseCheck) {
                    // Location counts as off when LOCATION_MODE is none of sensors only, battery
                    // saving or high accuracy, so LOCATION_MODE_OFF or any other value closes the
                    // period.
                    if (gpsEnabled && locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY && locationMode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {

                        SharedPreferences.Editor editor = prefs.edit();
                        gpsFalseCheck = false;

                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis = gpsElapsedMillis - gpsPrevDate;
                        gpsDuration = gpsElapsedMillis / 60000f;

                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration + " " + gpsCount);


                        editor.putFloat("gps_dur", gpsDuration);
                        editor.putBoolean("gpsFalseCheck", gpsFalseCheck);


                        editor.apply();

                        toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();

                        showGpsStatus(context, false);

                    }
                } else if (locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY && locationMode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    if (gpsFalseCheck) {

                        SharedPreferences.Editor editor = prefs.edit();
                        gpsFalseCheck = false;

                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis = gpsElapsedMillis - gpsPrevDate;
                        gpsDuration = gpsElapsedMillis / 60000f;

                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration);


                        editor.putFloat("gps_dur", gpsDuration);
                        editor.putBoolean("gpsFalseCheck", gpsFalseCheck);


                        editor.apply();

                        toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();

                        showGpsStatus(context, false);
                    }
                } else {

                    // Same opening steps as in the pre-KitKat branch.
                    fetchRemoteConfig(null, context, true);

                    NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (logEnabled)
                        Log.i("com.ralvatec.wifitrack", "GPS ON" + lastGpsTime);

                    gpsCount++;
                    gpsFalseCheck = true;

                    gpsPrevDate = Calendar.getInstance().getTimeInMillis();

                    SharedPreferences.Editor editor = prefs.edit();


                    editor.putInt("g_count", gpsCount);
                    editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                    editor.putLong("gps_prev_date", gpsPrevDate);


                    editor.apply();

                    toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();


                    showGpsStatus(context, true);

                }

            }
        } catch (Settings.SettingNotFoundException e) {
            // From KitKat the getInt call has no default, so a missing LOCATION_MODE setting ends
            // here and no location state changes.
            if(logEnabled)
                Log.i("com.ralvatec.wifitrack", "GPS ON" + "Stack Error No GPS");
        }

        // Releases any wake lock that startWakefulService acquired for this intent.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


}
