/*
 * Runs as an accessibility service that draws a small coloured dot over other apps while a camera
 * is in use or the microphone records, and tracks when location and always-available Wi-Fi
 * scanning switch on and off. onCreate reads settings, builds the dot views and window parameters,
 * then registers camera and audio-recording callbacks; each callback adds or removes its overlay
 * and moves the shared dotOffset, so a dot added while the other is up is drawn smaller. Each
 * content-changed accessibility event reruns the GPS and Wi-Fi checks, which persist counts, start
 * times and durations in minutes and post notifications. Each new on-period starts a remote config
 * fetch; VersionCheckListener and VersionRecheckTask then call handleRemoteVersion a second later
 * to post an update notice when the versions differ.
 */
package com.ralvatec.wifitrack;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.abi.wifitrack.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Calendar;
import java.util.List;

public class CoreService extends AccessibilityService {
    /**
     * Static, so the startup dot preview in onAccessibilityEvent runs once per process, not once
     * per service instance.
     */
    private static boolean firstRun = true;
    /**
     * Refreshed from the "adCheck" preference in onCreate and before each dot is shown; while it
     * is false, the callbacks rebuild the dot size and position from preferences before adding a
     * view.
     */
    private static boolean adCheckEnabled = true;
    String latestVersion;
    FirebaseRemoteConfig remoteConfig;
    /**
     * Last result of WifiManager.isScanAlwaysAvailable, refreshed at the start of every Wi-Fi
     * check.
     */
    private static boolean wifiScanAlwaysAvailable;
    CameraManager cameraManager;
    CameraManager.AvailabilityCallback cameraCallback;
    AudioManager.AudioRecordingCallback audioCallback;
    private WindowManager windowManager;
    private View camOverlayView;
    private View micOverlayView;
    /**
     * Radius shrink in pixels for the next dot drawn: each shown overlay adds dotStep and each
     * removal subtracts it, so the dot added second is drawn with offset 8 and comes out 8 px
     * smaller in radius than the first.
     */
    private int dotOffset = 0;
    private int dotStep = 8;
    /**
     * Window parameters shared by both overlays; onCreate, the first accessibility event and the
     * callbacks (when adCheck is false) each replace this object.
     */
    WindowManager.LayoutParams overlayParams;
    ImageView camDotView;
    ImageView micDotView;
    NotificationHelper notificationHelper;
    /**
     * These static flags stop the same view from being added twice or removed while not attached.
     */
    private static boolean camOverlayShown = false;
    private static boolean micOverlayShown = false;
    /**
     * Static timestamp shared by the GPS and Wi-Fi reminders, so a reminder from either one holds
     * back the other for notifyIntervalMillis.
     */
    static long lastNotifyMillis = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms, the minimum gap between two reminder notifications.
     */
    private int notifyIntervalMillis = 5 * 60 * 1000;
    int gpsCount = 0;
    long gpsStartMillis, gpsElapsedMillis;
    float wifiDuration = 0;
    long wifiPrevDate, wifiElapsedMillis;
    int wifiCount = 0;
    float gpsDuration = 0;
    long gpsPrevDate;
    /**
     * prefs holds every counter, date, duration and setting; toggleTrackPrefs only receives a copy
     * of the "gpsFalseCheck" flag.
     */
    SharedPreferences toggleTrackPrefs, prefs;
    /**
     * A FalseCheck flag is true while an on-period has been opened and not yet closed; it is
     * persisted, so the state survives a restart of the service.
     */
    boolean gpsEnabled, gpsNotify, gpsFalseCheck;
    boolean wifiEnabled, wifiNotify, wifiFalseCheck;
    boolean logEnabled;
    /**
     * currentVersion stays null until checkLocationAndWifi runs on Android O or later, and
     * handleRemoteVersion skips the comparison while it is null.
     */
    String currentVersion, remoteVersion = "";
    boolean fetchSucceeded;
    private static boolean locationAppDetected = false;
    int locationMode;
    IntentFilter if_cam_on = new IntentFilter();
    IntentFilter if_cam_off = new IntentFilter();
    IntentFilter if_mic_on = new IntentFilter();
    IntentFilter if_mic_off = new IntentFilter();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both unregistrations share one try: if the camera call throws, for example because
        // cameraManager was never assigned, the audio callback is not unregistered.
        try {
            cameraManager.unregisterAvailabilityCallback(cameraCallback);
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterAudioRecordingCallback(audioCallback);
        } catch (Exception ex) {
        }
        // After teardown a broadcast with this action is sent for any receiver registered for it.
        Intent intent = new Intent("com.ralvatec.wifitrack.CUSTOM_CORE_RESTART");
        sendBroadcast(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // On the first event of the process a fixed 22 dp red dot is added at the top end, left
        // attached for two seconds and removed.
        if (firstRun) {
            micOverlayView = LayoutInflater.from(this).inflate(R.layout.draw_on_layout_mic,
                    null);
            micDotView = micOverlayView.findViewById(R.id.circleOverlay);
            Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.anim_dots);
            Resources resources = this.getResources();
            // Replaces the overlayParams built from preferences in onCreate with fixed 22 dp,
            // top-end values; later dots use these until a callback rebuilds them with adCheck
            // off.
            overlayParams = new WindowManager.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics())),
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics())),
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            overlayParams.gravity = Gravity.TOP | Gravity.END;
            micDotView.setImageBitmap(createDotBitmap(dotOffset, Color.RED, 22));
            try {
                windowManager.addView(micOverlayView, overlayParams);
                // Thread.sleep blocks the thread that delivers accessibility events for the two
                // seconds the dot stays attached.
                Thread.sleep(2000);
                windowManager.removeView(micOverlayView);
            } catch (Exception e) {
                // firstRun is cleared whether or not adding or removing the view throws, so the
                // preview is never retried.
                firstRun = false;
            }
            firstRun = false;
        }
        // Events without a source node are dropped before any check runs.
        if (event.getSource() == null) {
            return;
        }
        // Only content-changed events trigger the GPS and Wi-Fi checks and the permission scan of
        // the event's package.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            checkLocationAndWifi();
            PackageManager packageManager = this.getPackageManager();
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            try {
                // A null package name or an unknown package throws here and is logged by the catch
                // below.
                PackageInfo packageInfo = packageManager.getPackageInfo(event.getPackageName().toString(), PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                int[] permissionFlags = packageInfo.requestedPermissionsFlags;
                if (requestedPermissions != null) {
                    // a flag of 3 means the permission is both required and granted
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // The scan stops at the first permission mentioning LOCATION, CAMERA or
                        // RECORD_AUDIO with flag 3; only the location case sets anything, and the
                        // flag is never reset to false here.
                        if (requestedPermissions[i].contains("LOCATION") && (permissionFlags[i] == 3)) {
                            locationAppDetected = true;
                            break;
                        } else if (requestedPermissions[i].contains("CAMERA") && (permissionFlags[i] == 3)) {
                            break;
                        } else if (requestedPermissions[i].contains("RECORD_AUDIO") && (permissionFlags[i] == 3)) {
                            break;
                        }

                    }
                }
            } catch (Exception ex) {
                Log.e("com.ralvatec.wifitrack", "Log access Exception");
            }
        }
    }

    @Override
    public void onInterrupt() {
        Log.i("com.ralvatec.wifitrack", "Log access interrupt");
    }

    /**
     * Runs both checks on Android O (API 26) or later when at least one of the "gps" and "wifi"
     * settings is on; both default to true, so they run before the user saves anything.
     */
    public void checkLocationAndWifi() {
        // Any exception from either check is swallowed so event handling carries on.
        try {
            if (prefs.getBoolean("gps", true) || prefs.getBoolean("wifi", true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This fixed string is what handleRemoteVersion compares the remote version
                    // against.
                    String version = "4.0.1";
                    currentVersion = version;
                    checkGps(getBaseContext());
                    checkWifi(getBaseContext());
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.google.firebase.FirebaseApp.initializeApp(this);
        // FirebaseApp is initialised on the line above before getInstance; the preference file
        // name is the remote config value for "pre_base", so every later prefs read uses that
        // file.
        prefs = getSharedPreferences(FirebaseRemoteConfig.getInstance().getString("pre_base"), Context.MODE_PRIVATE);
        toggleTrackPrefs = getApplicationContext().getSharedPreferences(
                "ToggleTrackSettings", Context.MODE_PRIVATE
        );
        notificationHelper = new NotificationHelper(getBaseContext());
        // The stored setting defaults to true, which leaves the dot size and position as built
        // here until it is switched off.
        adCheckEnabled = prefs.getBoolean("adCheck", true);
        camOverlayView = LayoutInflater.from(this).inflate(R.layout.draw_on_layout_cam,
                null);
        camDotView = camOverlayView.findViewById(R.id.circleOverlay);
        micOverlayView = LayoutInflater.from(this).inflate(R.layout.draw_on_layout_mic,
                null);
        micDotView = micOverlayView.findViewById(R.id.circleOverlay);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Resources resources = this.getResources();
        // Dot size is "dot_sizePreview" in dp (default 22), converted to pixels; at a density of
        // 2.0, 22 dp gives 44 px.
        overlayParams = new WindowManager.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics())),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Positions 0 to 3 pick a screen corner; any other value keeps the gravity set by the
        // constructor.
        switch (prefs.getInt("dot_pos", 0)) {
            case 0:
                overlayParams.gravity = Gravity.TOP | Gravity.END;
                break;
            case 1:
                overlayParams.gravity = Gravity.TOP | Gravity.START;
                break;
            case 2:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.END;
                break;
            case 3:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.START;
                break;
        }

        // Registered only after the views, windowManager and overlayParams exist, because both
        // callbacks use them when they fire.
        registerAudioCallback();
        registerCameraCallback();
        checkLocationAndWifi();
        try {
            Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        // This assignment overwrites the one above, so the service receives all event types.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        // Events of the same type are delivered at most once per 5000 ms.
        info.notificationTimeout = 5000;
        this.setServiceInfo(info);
    }

    /**
     * Draws a filled circle centred in a square transparent bitmap of preferred_dot_size dp;
     * radius = min(width, height / 2) - dotOffset, which for a square is half the side minus the
     * offset.
     */
    public Bitmap createDotBitmap(int dotOffset, int dotColor, int preferred_dot_size) {
        Resources resources = this.getResources();
        Bitmap radar_dot = Bitmap.createBitmap(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferred_dot_size, resources.getDisplayMetrics())),
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferred_dot_size, resources.getDisplayMetrics())),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(radar_dot);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dotColor);
        paint.setAntiAlias(true);
        float stroke_width = (1f) * 0;
        int radius = 0;
        // Example: 44 px wide with dotOffset 8 gives min(44, 22) - 8 = 14 px; with dotOffset 0 the
        // radius is 22 px and the circle touches the bitmap edges. stroke_width is 0, so nothing
        // more is subtracted.
        radius = (Math.min(canvas.getWidth(), (canvas.getHeight()) / 2)) - dotOffset;
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius - stroke_width, paint);
        return radar_dot;
    }

    /**
     * Uses notification id 924 in both branches; only the boolean argument changes, and gpsNotify
     * is passed through as checkGps last read it.
     */
    private void showGpsNotification(Context context, boolean isGpsOn) {
        if (isGpsOn) {
            notificationHelper.show(context, isGpsOn, 924, R.drawable.notification_random_gps,
                    gpsNotify, "GPS is ON.", "GPS Scan Check");
        } else {
            notificationHelper.show(context, false, 924, R.drawable.notification_random_gps,
                    gpsNotify, "GPS is ON.", "GPS Scan Check");
        }

    }

    /**
     * Searches only this app's active notifications for the id; getActiveNotifications needs API
     * 23.
     */
    private boolean isNotificationActive(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() == notificationId) {
                return true;
            }
        }
        return false;
    }

    /**
     * No active network counts as not connected; a NullPointerException, such as from a null
     * ConnectivityManager, also yields false.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as the GPS notice, with id 940 and the wifiNotify setting.
     */
    private void showWifiNotification(Context context, boolean isWifiOn) {
        if (isWifiOn) {
            notificationHelper.show(context, isWifiOn, 940, R.drawable.circle_border_greyvar3,
                    wifiNotify, "Wi-Fi Scanning is ON.", "Wi-Fi Scan Check");
        } else {
            notificationHelper.show(context, false, 940, R.drawable.circle_border_greyvar3,
                    wifiNotify, "Wi-Fi Scanning is ON.", "Wi-Fi Scan Check");
        }
    }

    /**
     * Id 5 for the update notice; the fifth argument is false in both branches, and the version is
     * inserted into the text as "Update to v<version> now!".
     */
    private void showUpdateNotification(Context context, boolean notify, String version) {
        if (notify) {
            notificationHelper.show(context, notify, 5, R.drawable.ic_cloud_download_red_24dp,
                    false, "New Update Available", "Update to v" + version + " now!");
        } else {
            notificationHelper.show(context, false, 5, R.drawable.ic_cloud_download_red_24dp,
                    false, "New Update Available", "Update to v" + version + " now!");
        }
    }

    static boolean isAdCheckEnabled() {
        return adCheckEnabled;
    }

    /**
     * Stores the remote version in remoteVersion, then posts the update notice when it differs
     * from currentVersion and check is false.
     */
    public void handleRemoteVersion(String latestRemoteVersion, Context context, boolean check) {
        remoteVersion = latestRemoteVersion;
        if (logEnabled)
            Log.i("com.ralvatec.wifitrack", "VERSION:" + remoteVersion + " " + currentVersion + " " + isNetworkConnected(context));
        try {
            // Needs a non-empty remote version other than the text "null", a connected network and
            // a known currentVersion; a null remote version throws from isEmpty and is caught
            // below.
            if ((!remoteVersion.isEmpty() && !remoteVersion.isEmpty()
                    && isNetworkConnected(context) && currentVersion != null
                    && remoteVersion != null) && !remoteVersion.equals("null")) {
                // The two comparisons together mean only that the strings differ: with
                // currentVersion "4.0.1", a remote "4.0.2" or "4.0.0" posts the notice, while
                // "4.0.1" does not.
                if ((currentVersion.compareTo(remoteVersion) > 0 ||
                        currentVersion.compareTo(remoteVersion) < 0)) {
                    if (logEnabled)
                        Log.i("com.ralvatec.wifitrack", "VERSION:Inside true");
                    // check false, as VersionRecheckTask passes it, posts the notice; true only
                    // logs.
                    if (!check) {
                        showUpdateNotification(context, true, remoteVersion);
                    }
                }
            } else {
                isNetworkConnected(context);
            }
        } catch (RuntimeException ex) {
            isNetworkConnected(context);
        }

    }

    /**
     * Does nothing unless check is true; every call from checkGps and checkWifi passes true.
     */
    public void fetchRemoteConfig(Bundle savedInstanceState, Context context, boolean check) {
        if (check) {
            // Initialises the default app from resources when none exists yet, so getInstance
            // below has an app to use.
            if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                com.google.firebase.FirebaseApp.initializeApp(context, com.google.firebase.FirebaseOptions.fromResource(context));
            }
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setDeveloperModeEnabled(false);
            FirebaseRemoteConfigSettings settingsMain = configSettings.build();
            remoteConfig.setConfigSettings(settingsMain);
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // Developer mode is switched off just above, so cacheExpiration stays 3600 seconds and
            // a fetch within an hour of the last successful one returns cached values.
            long cacheExpiration = 3600;
            if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }
            com.google.android.gms.tasks.Task<Void> remoteConfigTask = remoteConfig.fetch(cacheExpiration);
            remoteConfigTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (CoreService.this.logEnabled) {
                        Log.i("com.ralvatec.wifitrack", "VERSION:CHECK 1 GPS " + latestVersion + " Fail");
                    }
                }
            });
            // On completion VersionCheckListener activates the values and schedules
            // handleRemoteVersion one second later through VersionRecheckTask.
            remoteConfigTask.addOnCompleteListener(new VersionCheckListener(this, context));
        }
    }

    /**
     * Compares the location setting with the persisted gpsFalseCheck flag: an off-to-on change
     * counts one on-period and stores its start time, an on-to-off change stores its length in
     * minutes, and no change writes nothing. All fields are reloaded from prefs on each call, so
     * the stored values are what count.
     */
    public void checkGps(Context context) {
        try{
        if (prefs.getBoolean("gps", true)) {
            logEnabled = prefs.getBoolean("logBool", false);
            SharedPreferences.Editor g_database_editor, g_count_database_editor;
            if (logEnabled)
                Log.i("com.ralvatec.wifitrack", "GPS CHECK LOG 1" + logEnabled);
            gpsEnabled = prefs.getBoolean("gps", true);
            gpsNotify = prefs.getBoolean("gps_notify", false);
            gpsFalseCheck = prefs.getBoolean("gpsFalseCheck", false);
            gpsCount = prefs.getInt("g_count", 0);
            gpsPrevDate = prefs.getLong("gps_prev_date", 0);
            gpsDuration = prefs.getFloat("gps_dur", 0);
            // A reminder is posted only while an on-period is open and notification 924 is no
            // longer showing.
            if (gpsEnabled && gpsFalseCheck && !isNotificationActive(context, 924)) {
                // Example: if the last reminder of either kind was 200000 ms ago, 200000 < 300000
                // and no reminder is posted.
                if (System.currentTimeMillis() - lastNotifyMillis >= notifyIntervalMillis) {
                    showGpsNotification(context, true);
                    lastNotifyMillis = System.currentTimeMillis();
                }
            }
            try {
                // Below KitKat, LOCATION_MODE_OFF is the default; otherwise a missing setting
                // throws SettingNotFoundException, which is caught at the end.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                } else {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                }
                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "GPS ON" + gpsEnabled + " " + gpsFalseCheck + " " + locationMode + " ");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Below KitKat any non-empty list of allowed providers counts as location on.
                    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    if (gpsEnabled && !gpsFalseCheck) {
                        if (!TextUtils.isEmpty(locationProviders)) {
                            // Each new on-period also starts a remote config fetch for the update
                            // check.
                            fetchRemoteConfig(null, context, true);
                            if (logEnabled)
                                Log.i("com.ralvatec.wifitrack", "GPS ON" + gpsStartMillis);
                            // Counter, flag and start time go to prefs in one apply; only the flag
                            // is copied to toggleTrackPrefs.
                            gpsCount++;
                            gpsFalseCheck = true;
                            gpsPrevDate = Calendar.getInstance().getTimeInMillis();
                            g_count_database_editor = prefs.edit();
                            g_count_database_editor.putInt("g_count", gpsCount);
                            g_count_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                            g_count_database_editor.putLong("gps_prev_date", gpsPrevDate);
                            g_count_database_editor.apply();
                            toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();
                            showGpsNotification(context, true);
                            // Returning here skips the closing apply and the off notification
                            // below.
                            return;
                        }
                        if (!gpsFalseCheck) {
                            return;
                        }
                        g_database_editor = prefs.edit();
                        gpsFalseCheck = false;
                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis -= gpsPrevDate;
                        gpsDuration = ((float) gpsElapsedMillis) / (60000);
                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration);
                        g_database_editor.putFloat("gps_dur", gpsDuration);
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                        g_database_editor.apply();
                        g_database_editor = toggleTrackPrefs.edit();
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                    } else {
                        // Reached with the flag already set: returns while location is still on,
                        // otherwise the period is closed below.
                        if (!gpsEnabled || !TextUtils.isEmpty(locationProviders)) {
                            return;
                        }
                        g_database_editor = prefs.edit();
                        gpsFalseCheck = false;
                        // Example: a start at 1,000,000 ms and a current time of 2,800,000 ms give
                        // 1,800,000 / 60000 = 30.0 minutes; gps_dur is replaced, not added to.
                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis -= gpsPrevDate;
                        gpsDuration = ((float) gpsElapsedMillis) / (60000);
                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration + " " + gpsCount);
                        g_database_editor.putFloat("gps_dur", gpsDuration);
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                        g_database_editor.apply();
                        // This toggleTrackPrefs edit is applied only after the branches, together
                        // with the off notification.
                        g_database_editor = toggleTrackPrefs.edit();
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                    }
                } else {
                    if (gpsEnabled && !gpsFalseCheck) {
                        // Any of the three on modes counts as location on; LOCATION_MODE_OFF does
                        // not.
                        if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                            fetchRemoteConfig(null, context, true);
                            if (logEnabled)
                                Log.i("com.ralvatec.wifitrack", "GPS ON" + gpsStartMillis);
                            gpsCount++;
                            gpsFalseCheck = true;
                            gpsPrevDate = Calendar.getInstance().getTimeInMillis();
                            g_count_database_editor = prefs.edit();
                            g_count_database_editor.putInt("g_count", gpsCount);
                            g_count_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                            g_count_database_editor.putLong("gps_prev_date", gpsPrevDate);
                            g_count_database_editor.apply();
                            toggleTrackPrefs.edit().putBoolean("gpsFalseCheck", gpsFalseCheck).apply();
                            showGpsNotification(context, true);
                            return;
                        }
                        if (!gpsFalseCheck) {
                            return;
                        }
                        g_database_editor = prefs.edit();
                        gpsFalseCheck = false;
                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis -= gpsPrevDate;
                        gpsDuration = ((float) gpsElapsedMillis) / (60000);
                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration);
                        g_database_editor.putFloat("gps_dur", gpsDuration);
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                        g_database_editor.apply();
                        g_database_editor = toggleTrackPrefs.edit();
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                    } else {
                        // Reached with the flag set: returns while any on mode is active,
                        // otherwise the period is closed below.
                        if (!gpsEnabled || locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                            return;
                        }
                        g_database_editor = prefs.edit();
                        gpsFalseCheck = false;
                        gpsElapsedMillis = Calendar.getInstance().getTimeInMillis();
                        gpsElapsedMillis -= gpsPrevDate;
                        gpsDuration = ((float) gpsElapsedMillis) / (60000);
                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "GPS ON 60000 " + gpsElapsedMillis + " " + gpsPrevDate + " " + gpsDuration + " " + gpsCount);
                        g_database_editor.putFloat("gps_dur", gpsDuration);
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                        g_database_editor.apply();
                        g_database_editor = toggleTrackPrefs.edit();
                        g_database_editor.putBoolean("gpsFalseCheck", gpsFalseCheck);
                    }
                }
                // Applies the toggleTrackPrefs edit from whichever closing branch ran.
                g_database_editor.apply();
                // Reached only after an on-period was closed; the notice is passed false with the
                // same id 924.
                showGpsNotification(context, false);
            } catch (Settings.SettingNotFoundException e) {
                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "GPS ON" + "Stack Error No GPS");
            }

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same on and off bookkeeping as checkGps, but keyed on isScanAlwaysAvailable and stored under
     * "w_count", "wifiFalseCheck", "wifi_prev_date" and "wifi_dur", with nothing copied to
     * toggleTrackPrefs.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingPermission")
    public void checkWifi(Context context) {
        try{
        if (prefs.getBoolean("wifi", true)) {
            logEnabled = prefs.getBoolean("logBool", false);
            if (logEnabled)
                Log.i("com.ralvatec.wifitrack", "WIFI CHECK LOG " + logEnabled);
            wifiEnabled = prefs.getBoolean("wifi", true);
            wifiNotify = prefs.getBoolean("wifi_notify", false);
            wifiCount = prefs.getInt("w_count", 0);
            wifiFalseCheck = prefs.getBoolean("wifiFalseCheck", false);
            wifiPrevDate = prefs.getLong("wifi_prev_date", 0);
            wifiDuration = prefs.getFloat("wifi_dur", 0);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager.isScanAlwaysAvailable()){
                wifiScanAlwaysAvailable = true;
            } else if(!wifiManager.isScanAlwaysAvailable()){
                wifiScanAlwaysAvailable = false;
            }
            // This block is reached only while an on-period is open and scanning is still
            // available, a state in which nothing below writes anything, so the early return only
            // skips the log line.
            if (wifiEnabled && wifiFalseCheck && !isNotificationActive(context, 940) && wifiScanAlwaysAvailable) {
                if (System.currentTimeMillis() - lastNotifyMillis < notifyIntervalMillis) {
                    return;
                }
                showWifiNotification(context, true);
                lastNotifyMillis = System.currentTimeMillis();
            }
            try {
                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "WIFI ON" + wifiEnabled + " " + wifiFalseCheck + " ");
                // Opening an on-period mirrors checkGps: fetch, count, flag, start time in one
                // apply, then the on notification.
                if (wifiEnabled && !wifiFalseCheck) {
                    if (wifiScanAlwaysAvailable) {
                        if(logEnabled)
                            Log.i("com.ralvatec.wifitrack", "WIFI NOTIFICATION Oreo 1");
                        fetchRemoteConfig(null, context, true);
                        wifiCount++;
                        wifiFalseCheck = true;
                        wifiPrevDate = Calendar.getInstance().getTimeInMillis();

                        if (logEnabled)
                            Log.i("com.ralvatec.wifitrack", "WIFI ON:60000 " + wifiElapsedMillis + " " + wifiPrevDate + " " + wifiDuration + " " + 0);
                        SharedPreferences.Editor w_database_editor = prefs.edit();
                        w_database_editor.putInt("w_count", wifiCount);
                        w_database_editor.putBoolean("wifiFalseCheck", wifiFalseCheck);
                        w_database_editor.putLong("wifi_prev_date", wifiPrevDate);
                        w_database_editor.apply();
                        showWifiNotification(context, true);
                    } else if (!wifiScanAlwaysAvailable) {
                        if (wifiFalseCheck) {
                            wifiFalseCheck = false;
                            wifiElapsedMillis = Calendar.getInstance().getTimeInMillis();
                            wifiElapsedMillis -= wifiPrevDate;
                            wifiDuration = ((float) wifiElapsedMillis) / (60000);
                            if (logEnabled)
                                Log.i("com.ralvatec.wifitrack", "WIFI ON:60000 " + wifiElapsedMillis + " " + wifiPrevDate + " " + wifiDuration + " " + 0);
                            SharedPreferences.Editor w_database_editor = prefs.edit();
                            w_database_editor.putFloat("wifi_dur", wifiDuration);
                            w_database_editor.putBoolean("wifiFalseCheck", wifiFalseCheck);
                            w_database_editor.apply();
                            showWifiNotification(context, false);
                        }
                    }
                } else if (wifiEnabled && wifiFalseCheck) {
                    if (!wifiScanAlwaysAvailable) {
                        if (wifiFalseCheck) {
                            wifiFalseCheck = false;
                            wifiElapsedMillis = Calendar.getInstance().getTimeInMillis();
                            wifiElapsedMillis -= wifiPrevDate;
                            // Example: 90,000 ms since wifi_prev_date gives 90000 / 60000 = 1.5
                            // minutes, which replaces the stored "wifi_dur".
                            wifiDuration = ((float) wifiElapsedMillis) / (60000);
                            if (logEnabled)
                                Log.i("com.ralvatec.wifitrack", "WIFI ON:60000 " + wifiElapsedMillis + " " + wifiPrevDate + " " + wifiDuration + " " + 0 + " " + wifiCount);
                            SharedPreferences.Editor w_database_editor = prefs.edit();
                            w_database_editor.putFloat("wifi_dur", wifiDuration);
                            w_database_editor.putBoolean("wifiFalseCheck", wifiFalseCheck);
                            w_database_editor.apply();
                            showWifiNotification(context, false);
                        }
                    }
                }
            } catch (NullPointerException npe) {
                if (logEnabled)
                    Log.i("com.ralvatec.wifitrack", "WIFI ON:" + "STACK Error");
            }

        }
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps both the manager and the callback in fields so onDestroy can unregister them; a
     * failure is only logged, and no dot is then shown for the camera.
     */
    public void registerCameraCallback() {
        try {
            cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerAvailabilityCallback(cameraCallback = new CameraManager.AvailabilityCallback() {

                @Override
                public void onCameraAvailable(String cameraId) {
                    super.onCameraAvailable(cameraId);
                    if (camOverlayShown) {
                        windowManager.removeView(camOverlayView);
                        camOverlayShown = false;
                        dotOffset -= dotStep;
                    }
                }

                @Override
                public void onCameraUnavailable(String cameraId) {
                    super.onCameraUnavailable(cameraId);
                    // Re-read on every event, so turning the setting off takes effect at the next
                    // camera use.
                    adCheckEnabled = prefs.getBoolean("adCheck", true);
                    if (!isAdCheckEnabled()) {
                        Resources resources = getResources();
                        // The dot view's own size and the window size are both set from
                        // "dot_sizePreview", so a changed size applies at the next show.
                        camDotView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics()));
                        camDotView.getLayoutParams().width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics()));
                        overlayParams = new WindowManager.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics())),
                                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics())),
                                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        switch (prefs.getInt("dot_pos", 0)) {
                            case 0:
                                overlayParams.gravity = Gravity.TOP | Gravity.END;
                                break;
                            case 1:
                                overlayParams.gravity = Gravity.TOP | Gravity.START;
                                break;
                            case 2:
                                overlayParams.gravity = Gravity.BOTTOM | Gravity.END;
                                break;
                            case 3:
                                overlayParams.gravity = Gravity.BOTTOM | Gravity.START;
                                break;
                        }
                    }
                    if (!camOverlayShown) {
                        // Colour comes from "dot_camColor" (default green) and the dot is drawn
                        // with the current dotOffset before the offset grows.
                        camDotView.setImageBitmap(createDotBitmap(dotOffset, prefs.getInt("dot_camColor", Color.GREEN), prefs.getInt("dot_sizePreview", 22)));
                        windowManager.addView(camOverlayView, overlayParams);
                        camOverlayShown = true;
                        dotOffset += dotStep;
                    }

                }

            }, null);
        } catch (Exception ex) {
            // Registration failures land here; the overlay flags and dotOffset stay unchanged.
            Log.e("com.ralvatec.wifitrack", "Log access exception cam");
        }
    }

    /**
     * Needs Android N (API 24) or later; below that no audio callback is registered and
     * audioCallback stays null.
     */
    public void registerAudioCallback() {
        try {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                am.registerAudioRecordingCallback(audioCallback = new AudioManager.AudioRecordingCallback() {
                    @Override
                    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                        super.onRecordingConfigChanged(configs);
                        // Re-read on every change, as in the camera callback.
                        adCheckEnabled = prefs.getBoolean("adCheck", true);
                        // A shown mic dot is hidden once no recording from the microphone or camcorder remains.
                        if (micOverlayShown && configs.stream().noneMatch(config -> config.getClientAudioSource() == MediaRecorder.AudioSource.MIC || config.getClientAudioSource() == MediaRecorder.AudioSource.CAMCORDER)) {
                            windowManager.removeView(micOverlayView);
                            micOverlayShown = false;
                            dotOffset -= dotStep;
                        } else {
                            // Each config with the mic or camcorder source tries to show the dot;
                            // micOverlayShown stops a second add when several match.
                            for (int i = 0; i < configs.size(); i++) {
                                int clientAudioSource = configs.get(i).getClientAudioSource();
                                // Only the microphone and camcorder sources raise the dot.
                                if (clientAudioSource == MediaRecorder.AudioSource.MIC || clientAudioSource == MediaRecorder.AudioSource.CAMCORDER) {
                                    if (!isAdCheckEnabled()) {
                                        Resources resources = getResources();
                                        micDotView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics()));
                                        micDotView.getLayoutParams().width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics()));
                                        overlayParams = new WindowManager.LayoutParams(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics())),
                                                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("dot_sizePreview", 22), resources.getDisplayMetrics())),
                                                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                PixelFormat.TRANSLUCENT);
                                        switch (prefs.getInt("dot_pos", 0)) {
                                            case 0:
                                                overlayParams.gravity = Gravity.TOP | Gravity.END;
                                                break;
                                            case 1:
                                                overlayParams.gravity = Gravity.TOP | Gravity.START;
                                                break;
                                            case 2:
                                                overlayParams.gravity = Gravity.BOTTOM | Gravity.END;
                                                break;
                                            case 3:
                                                overlayParams.gravity = Gravity.BOTTOM | Gravity.START;
                                                break;
                                        }
                                    }
                                    if (!micOverlayShown) {
                                        // Colour comes from "dot_micColor" (default red); a camera
                                        // dot already shown makes this one 8 px smaller in radius.
                                        micDotView.setImageBitmap(createDotBitmap(dotOffset, prefs.getInt("dot_micColor", Color.RED), prefs.getInt("dot_sizePreview", 22)));
                                        windowManager.addView(micOverlayView, overlayParams);
                                        micOverlayShown = true;
                                        dotOffset += dotStep;
                                    }
                                }
                            }
                        }
                    }
                }, null);
            }
        } catch (Exception ex) {

        }
    }

}
