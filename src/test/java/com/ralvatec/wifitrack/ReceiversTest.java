/*
 * Sets shadowed system state for location mode and Wi-Fi scan availability, sends the matching
 * broadcast, then checks the receivers' bookkeeping. That bookkeeping covers a session count, a
 * start timestamp, a duration in minutes, the status notification (id 2 for GPS, 1 for Wi-Fi) and
 * the update notification (id 5), fed by a local remote-config server. The custom NOTIFY broadcast
 * makes the app re-evaluate and re-post notifications. Every broadcast is followed by 1.5 seconds
 * of idling so background work finishes before assertions read its results.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The app's own refresh action; SettingsTest asserts the same string as what the settings
     * toggles broadcast.
     */
    private static final String NOTIFY = "com.example.wifitrack.NOTIFY";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = TestSupport.appStarted();
        // Serves android_latest_version_code=4.0.2, so a session start has a differing version to
        // announce; tearDown calls the helper again with null after each test.
        TestSupport.remoteConfigServer("android_latest_version_code=4.0.2");
    }

    @After
    public void tearDown() throws Exception {
        // The cast selects the varargs call with a null array rather than an array holding one
        // null string.
        TestSupport.remoteConfigServer((String[]) null);
    }

    /**
     * The broadcast carries no extras, so the new mode has to be written into secure settings
     * before it is sent.
     */
    private void location(int mode) {
        Settings.Secure.putInt(TestSupport.app().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
        broadcast(LocationManager.MODE_CHANGED_ACTION);
    }

    private void wifiScanning(boolean available) {
        WifiManager wifi = (WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE);
        // As with location, the scan-available state is set on the shadow before the broadcast,
        // since the intent itself carries nothing.
        shadowOf(wifi).setIsScanAlwaysAvailable(available);
        broadcast("android.net.wifi.action.WIFI_SCAN_AVAILABILITY_CHANGED");
    }

    private void broadcast(String action) {
        TestSupport.app().sendBroadcast(new Intent(action));
        // 1500 ms of idle lets queued and delayed work run before the caller asserts.
        TestSupport.idle(1500);
    }

    @Test
    public void gpsSessionIsCountedTimedAndNotified() {
        // gps_notify true makes the status notification ongoing; the next test leaves it unset and
        // gets one without FLAG_ONGOING_EVENT.
        prefs.edit().putBoolean("gps_notify", true).apply();
        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(1, prefs.getInt("g_count", 0));
        Notification status = TestSupport.notifications().getNotification(2);
        assertEquals("GPS is ON.", status.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the status notification must reach Notification_RespHandler with ID 2, the
        // notification's own id.
        Intent tap = shadowOf(status.contentIntent).getSavedIntent();
        assertEquals(Notification_RespHandler.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra("ID", 0));
        // Session start also runs the version check: the served 4.0.2 differs from the current
        // version, so id 5 carries the update text.
        assertEquals("Update to v4.0.2 now!", TestSupport.notifications().getNotification(5).extras.getString(Notification.EXTRA_TEXT));

        // Backdating the start by 90 000 ms makes the close compute 90 000 / 60 000 = 1.5 minutes;
        // the 0.05 tolerance absorbs the idle time.
        prefs.edit().putLong("gps_prev_date", System.currentTimeMillis() - 90_000).apply();
        location(Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(1.5f, prefs.getFloat("gps_dur", 0), 0.05f);
        // The read defaults to true, so only an explicit false written on close passes.
        assertFalse(prefs.getBoolean("gpsFalseCheck", true));
        assertNull(TestSupport.notifications().getNotification(2));
    }

    @Test
    public void gpsSessionOpensOnceAndNotWhileTrackingIsOff() {
        // HIGH_ACCURACY to BATTERY_SAVING keeps location on, so the second broadcast must not open
        // another session and g_count stays 1.
        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        location(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertEquals(1, prefs.getInt("g_count", 0));
        assertTrue((TestSupport.notifications().getNotification(2).flags & Notification.FLAG_ONGOING_EVENT) == 0);

        // With tracking off (gps false, gpsFalseCheck false), an off-then-on cycle must neither
        // count a session nor set gpsFalseCheck.
        prefs.edit().putBoolean("gps", false).putBoolean("gpsFalseCheck", false).apply();
        location(Settings.Secure.LOCATION_MODE_OFF);
        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(1, prefs.getInt("g_count", 0));
        assertFalse(prefs.getBoolean("gpsFalseCheck", false));
    }

    @Test
    public void gpsNotificationIsPostedAgainAfterTheAppWasClosed() {
        // Simulates cleared notifications and a closed app; NOTIFY must re-post id 2 because
        // location is still on, and reset app_close to false.
        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        TestSupport.dismissNotifications();
        TestSupport.settingsPrefs().edit().putBoolean("app_close", true).apply();
        broadcast(NOTIFY);
        assertNotNull(TestSupport.notifications().getNotification(2));
        assertFalse(TestSupport.settingsPrefs().getBoolean("app_close", true));
    }

    @Test
    public void wifiSessionIsCountedTimedAndNotified() {
        wifiScanning(true);
        assertEquals(1, prefs.getInt("w_count", 0));
        assertEquals("Wi-Fi Scanning is ON.", TestSupport.notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(TestSupport.notifications().getNotification(5));

        // 120 000 ms back gives 120 000 / 60 000 = 2.0 minutes of scanning on close.
        prefs.edit().putLong("wifi_prev_date", System.currentTimeMillis() - 120_000).apply();
        wifiScanning(false);
        assertEquals(2.0f, prefs.getFloat("wifi_dur", 0), 0.05f);
        assertNull(TestSupport.notifications().getNotification(1));
    }

    @Test
    public void wifiSessionRules() {
        // A NOTIFY during an open session must not restart it: the count and the start timestamp
        // stay as they were.
        wifiScanning(true);
        long start = prefs.getLong("wifi_prev_date", 0);
        broadcast(NOTIFY);
        assertEquals(1, prefs.getInt("w_count", 0));
        assertEquals(start, prefs.getLong("wifi_prev_date", 0));

        // A repeated "available" broadcast while scanning is already on is not a new session;
        // after wifi_notify is enabled and notifications are dismissed, NOTIFY re-posts id 1 as
        // ongoing.
        prefs.edit().putBoolean("wifi_notify", true).apply();
        wifiScanning(true);
        assertEquals(1, prefs.getInt("w_count", 0));
        TestSupport.dismissNotifications();
        broadcast(NOTIFY);
        assertTrue((TestSupport.notifications().getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Scanning is still on and tracking is now off, so another broadcast must leave the count
        // at 1.
        prefs.edit().putBoolean("wifi", false).putBoolean("wifiFalseCheck", false).apply();
        wifiScanning(true);
        assertEquals(1, prefs.getInt("w_count", 0));
    }
}
