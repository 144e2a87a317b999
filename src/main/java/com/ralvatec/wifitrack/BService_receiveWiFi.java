/*
 * Broadcast receiver that tracks periods when the system's Wi-Fi "scan always available" setting
 * is on, keeping its state in shared preferences between broadcasts. Each onReceive loads flags
 * and counters from the preferences file named by the remote config key "pre_base". It then
 * compares the system setting with the stored wifiFalseCheck flag to open or close a period.
 * Opening a period counts it, stores its start time, starts a remote config fetch and shows
 * notification 1. Closing a period stores its length in minutes and calls the helper with activate
 * false. The fetch finishes later in WifiConfigFetchListener, which calls checkVersion to compare
 * the fetched version string with the built-in one and may show update notification 5.
 */
package com.ralvatec.wifitrack;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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

public class BService_receiveWiFi extends WakefulBroadcastReceiver {

    /**
     * wifiEnabled is the "wifi" preference, default true, and gates all tracking; wifiFalseCheck
     * is true while a scanning period is open and is persisted under the same name.
     */
    boolean wifiEnabled;
    boolean wifiFalseCheck;
    boolean logEnabled;
    /**
     * Static, so it is shared by every instance in the process, but onReceive overwrites it from
     * WifiManager before reading it.
     */
    private static boolean scanAlwaysAvailable;
    boolean notifyWifi;

    /**
     * wifiCount counts opened periods, prevDate is the open period's start in epoch milliseconds,
     * and wifiDuration is the last closed period's length in minutes; all three are reloaded from
     * preferences on each broadcast.
     */
    int wifiCount = 0;
    long prevDate;
    float wifiDuration = 0;
    long elapsedMillis;

    NotificationHelper notificationHelper;
    FirebaseRemoteConfig remoteConfig;

    /**
     * latestVersion and configFetched are written by WifiConfigFetchListener, currentVersion is
     * set in onReceive, and versionCode keeps the last value passed to checkVersion.
     */
    String latestVersion;
    String currentVersion;
    boolean configFetched;
    String versionCode = "";

    /**
     * Both branches use notification id 1 and the same texts; they differ only in the activate
     * flag passed to NotificationHelper.show, and notifyWifi is forwarded as well.
     */
    private void showWifiScanNotification(Context context, boolean activate) {
        if (activate) {
            notificationHelper.show(context,true, 1, R.drawable.circle_border_greyvar3, notifyWifi, "Wi-Fi Scanning is ON.", "Wi-Fi Scan Check");
        } else {
            notificationHelper.show(context,false, 1, R.drawable.circle_border_greyvar3, notifyWifi, "Wi-Fi Scanning is ON.", "Wi-Fi Scan Check");
        }
    }

    /**
     * Uses id 5, the same id Notification_RespHandler cancels when it is opened with ID 5; the
     * text embeds the fetched version string, e.g. "Update to v4.0.2 now!".
     */
    private void showUpdateNotification(Context context,boolean activate, String newVersion) {
        if (activate) {
            notificationHelper.show(context,true, 5, R.drawable.ic_cloud_download_red_24dp, false, "New Update Available", "Update to v" + newVersion + " now!");
        } else {
            notificationHelper.show(context,false, 5, R.drawable.ic_cloud_download_red_24dp, false, "New Update Available", "Update to v" + newVersion + " now!");
        }
    }

    /**
     * Returns false when there is no active network or it is not connected; a null
     * ConnectivityManager throws inside the try and also yields false.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connectionStatus = false;
        try {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            connectionStatus = (netInfo != null && netInfo.isConnected());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return connectionStatus;
    }

    /**
     * FLAG_NO_CREATE makes getActivity return null instead of creating anything, so this only
     * reports whether a matching PendingIntent for Activity_Main with this request code already
     * exists.
     */
    private boolean isActivityPending(Context context, int activityCode) {
        Intent intent = new Intent(context, Activity_Main.class);
        boolean isWorking;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, activityCode, intent, PendingIntent.FLAG_NO_CREATE);
        isWorking = (pendingIntent != null);
        return isWorking;
    }

    /**
     * Does nothing unless force is true. The fetch is asynchronous, so WifiConfigFetchListener
     * calls checkVersion after this method and onReceive have returned.
     */
    public void fetchRemoteConfig(final Bundle bundle, final Context context, boolean force) {
        if (force) {
            // Initialises Firebase only when no app exists yet, because initialising the default
            // app a second time throws.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
            }
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setDeveloperModeEnabled(false);

            FirebaseRemoteConfigSettings remoteConfigSettings =
                    configSettings.build();
            remoteConfig.setConfigSettings(remoteConfigSettings);

            // The XML defaults give getString a value for each listed key before any fetch has
            // been activated.
            remoteConfig.setDefaults(R.xml.remote_config_defaults);

            // Fetch remote config.
            long cacheExpiration = 3600;

            // Developer mode was just set false, so this normally leaves the cache expiry at 3600
            // seconds, and a repeat fetch within that hour may be served from the cache.
            if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }

            Task<Void> task = remoteConfig.fetch(cacheExpiration);

            // Only logs; the complete listener added below is called for failed tasks as well, so
            // the version check still runs after a failure.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.i("com.example.wifitrack", "VERSION:CHECK 1 " + latestVersion + " Fail");
                }
            });
            task.addOnCompleteListener(new WifiConfigFetchListener(this, context));
        }
    }

    /**
     * Notifies only when the guard below passes and the two version strings differ. A null version
     * throws on isEmpty, which lands in the catch, so it also ends without a notification. The
     * testing flag lets the comparison run without showing anything.
     */
    public void checkVersion(final String version, final Context context, boolean testing) {
        versionCode = version;
        if (logEnabled) {
            Log.i("com.example.wifitrack", "VERSION:" + versionCode + " " + currentVersion + " " + isNetworkConnected(context));
        }
        try {

            if (versionCode.isEmpty() || version.isEmpty() || !isNetworkConnected(context) || currentVersion == null || versionCode == null || versionCode.equals("null")) {

                // This branch is the "no notification" case: an empty or "null" version string, no
                // network, or no currentVersion.
                isNetworkConnected(context);
            } else if (currentVersion.compareTo(versionCode) > 0 || currentVersion.compareTo(versionCode) < 0) {
                if (logEnabled) {
                    Log.i("com.example.wifitrack", "VERSION:Inside true");
                }
                if (!testing) {
                    showUpdateNotification(context, true, versionCode);
                }
            }
        } catch (RuntimeException e) {
            isNetworkConnected(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built fresh on each broadcast from the receiving context, since the notification calls
        // below need it.
        notificationHelper = new NotificationHelper(context);
        // The version string that checkVersion compares with the fetched value.
        currentVersion = "4.0.1";
        FirebaseApp.initializeApp(context);
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        // The preferences file name comes from remote config, so every component reading these
        // keys must resolve "pre_base" the same way to reach the same file, as
        // Notification_RespHandler does.
        String sharedPref = FirebaseRemoteConfig.getInstance().getString("pre_base");
        sharedPreferences = context.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);

        logEnabled = sharedPreferences.getBoolean("logBool", false);

        if (logEnabled) {
            Log.i("com.example.wifitrack", "WIFI CHECK LOG " + logEnabled);
        }
        wifiEnabled = sharedPreferences.getBoolean("wifi", true);
        notifyWifi = sharedPreferences.getBoolean("wifi_notify", false);
        wifiCount = sharedPreferences.getInt("w_count", 0);
        wifiFalseCheck = sharedPreferences.getBoolean("wifiFalseCheck", false);
        boolean scanOptionOreo = sharedPreferences.getBoolean("wifiScanningOreo", false);
        prevDate = sharedPreferences.getLong("wifi_prev_date", 0);
        wifiDuration = sharedPreferences.getFloat("wifi_dur", 0);
        String action = intent.getAction();

        try {
            // After boot or the custom NOTIFY action, shows notification 1 again if a period is
            // still open and no Activity_Main PendingIntent with code 1 exists. A null action
            // throws here, is caught, and skips only this step.
            if ((action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.example.wifitrack.NOTIFY")) && wifiEnabled && wifiFalseCheck && !isActivityPending(context, 1)) {
                showWifiScanNotification(context, true);
            }
        } catch (NullPointerException e) {

        }


        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);

        try {
            // Caches the system setting for the branches below.
            if (wifiMan.isScanAlwaysAvailable()) {
                scanAlwaysAvailable = true;
            } else if (!wifiMan.isScanAlwaysAvailable()) {
                scanAlwaysAvailable = false;
            }

            if (logEnabled) {
                Log.i("com.example.wifitrack", "WIFI ON" + wifiEnabled + " " + wifiFalseCheck + " " + intent.getAction());
            }


            // With tracking on, the cases are as follows. If scanning is on and no period is open,
            // a period opens. If scanning is off and a period is open, it closes either here, when
            // notifyWifi is false, or in the else-if below, when notifyWifi is true.
            if (wifiEnabled && (!wifiFalseCheck || !notifyWifi)) {

                if (scanAlwaysAvailable && !wifiFalseCheck) {
                    if (logEnabled) {
                        Log.i("com.example.wifitrack", "WIFI NOTIFICATION Oreo 1");
                    }


                    // The force flag true is what makes the fetch actually run.
                    fetchRemoteConfig(null, context, true);

                    // Opening a period: the count goes up by one, the flag is set, and the start
                    // time is recorded. These are saved with apply so the next broadcast sees the
                    // flag and does not open the period again.
                    wifiCount++;
                    wifiFalseCheck = true;
                    Calendar currentDate = Calendar.getInstance();
                    prevDate = currentDate.getTimeInMillis();
                    if (logEnabled) {
                        Log.i("com.example.wifitrack", "WIFI ON:" + 60000 + " " + elapsedMillis + " " + prevDate + " " + wifiDuration + " " + +0);
                    }


                    editor = sharedPreferences.edit();
                    editor.putInt("w_count", wifiCount);
                    editor.putBoolean("wifiFalseCheck", wifiFalseCheck);
                    editor.putLong("wifi_prev_date", prevDate);
                    editor.apply();
                    showWifiScanNotification(context, true);

                } else if ((!scanAlwaysAvailable) && !notifyWifi && wifiFalseCheck) {
                    // Closing a period: for example, 90000 ms since prevDate gives 90000 / 60000 =
                    // 1.5 minutes. wifi_dur is overwritten rather than added to, and wifiCount is
                    // left unchanged.
                    wifiFalseCheck = false;
                    Calendar currentDate2 = Calendar.getInstance();
                    elapsedMillis = currentDate2.getTimeInMillis() - prevDate;
                    wifiDuration = (float) elapsedMillis / (60 * 1000F);
                    if (logEnabled) {
                        Log.i("com.example.wifitrack", "WIFI ON:" + 60000 + " " + elapsedMillis + " " + prevDate + " " + wifiDuration + " " + +0);
                    }

                    editor = sharedPreferences.edit();
                    editor.putFloat("wifi_dur", wifiDuration);
                    editor.putBoolean("wifiFalseCheck", wifiFalseCheck);
                    editor.apply();
                    showWifiScanNotification(context, false);

                }


            } else if (wifiEnabled && wifiFalseCheck && !scanAlwaysAvailable) {

                // Same closing step as above, reached when notifyWifi is true; the log line also
                // includes wifiCount.
                wifiFalseCheck = false;
                Calendar currentDate2 = Calendar.getInstance();
                elapsedMillis = currentDate2.getTimeInMillis() - prevDate;
                wifiDuration = (float) elapsedMillis / (60 * 1000F);
                if (logEnabled) {
                    Log.i("com.example.wifitrack", "WIFI ON:" + 60000 + " " + elapsedMillis + " " + prevDate + " " + wifiDuration + " " + +0 + " " + wifiCount);
                }


                editor = sharedPreferences.edit();
                editor.putFloat("wifi_dur", wifiDuration);
                editor.putBoolean("wifiFalseCheck", wifiFalseCheck);
                editor.apply();
                showWifiScanNotification(context, false);

            }
        } catch (NullPointerException e) {
            if (logEnabled) {
                Log.i("com.example.wifitrack", "WIFI ON:" + "STACK Error");
            }
        }

        // Reached after normal completion or a caught NullPointerException; it releases the wake
        // lock that startWakefulService took for this intent, if there was one.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
