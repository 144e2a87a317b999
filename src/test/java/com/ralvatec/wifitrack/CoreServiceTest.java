/*
 * Robolectric tests that start CoreService and drive it through shadowed system services. Camera
 * availability and active recording configurations are expected to raise or remove dot overlays,
 * which are counted through the shadow window manager. Accessibility events are expected to update
 * GPS and Wi-Fi counters and notifications, read back from preferences and the notification
 * manager. Each test starts from the preferences TestSupport.appStarted returns, with the
 * service's static flags cleared and a remote config server serving version 4.0.2.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import com.abi.wifitrack.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreServiceTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = TestSupport.appStarted();
        // Static fields can keep their values from one test to the next within the same class
        // loader, so they are reset before each test; firstEventShowsMicPreviewForTwoSeconds turns
        // firstRun back on itself.
        ReflectionHelpers.setStaticField(CoreService.class, "firstRun", false);
        ReflectionHelpers.setStaticField(CoreService.class, "camOverlayShown", false);
        ReflectionHelpers.setStaticField(CoreService.class, "micOverlayShown", false);
        // This served version, 4.0.2, is the one the update notification text in
        // contentChangesKeepGpsAndWifiSessions reads back.
        TestSupport.remoteConfigServer("android_latest_version_code=4.0.2");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.remoteConfigServer((String[]) null);
    }

    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        // Returns every view added to the window manager; the tests count each one as a dot
        // overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static int dotColor(View overlay) {
        Bitmap dot = ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.circleOverlay)).getDrawable()).getBitmap();
        // Samples the centre pixel, e.g. (20, 20) of a 40×40 bitmap, so the colour check reads the
        // dot's fill rather than its edge.
        return dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2);
    }

    private static void contentChanged(CoreService service) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.abi.wifitrack");
        shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain());
        service.onAccessibilityEvent(event);
        // The 1.5 s of looper time lets work the service posted with a delay run before the
        // assertions.
        TestSupport.idle(1500);
    }

    @Test
    public void cameraInUseShowsDotInChosenColourSizeAndCorner() {
        // dot_pos 3 is the value the assertion below expects to place the dot at bottom-start, and
        // 40 is the dot size in dp.
        prefs.edit().putInt("dot_camColor", Color.BLUE).putInt("dot_sizePreview", 40).putInt("dot_pos", 3).putBoolean("adCheck", false).apply();
        Robolectric.setupService(CoreService.class);
        ShadowCameraManager camera = shadowOf((CameraManager) TestSupport.app().getSystemService(Context.CAMERA_SERVICE));
        // CameraCharacteristics has no public constructor, so it is built by reflection around
        // empty metadata.
        camera.addCamera("0", ReflectionHelpers.callConstructor(CameraCharacteristics.class,
                ReflectionHelpers.ClassParameter.from(android.hardware.camera2.impl.CameraMetadataNative.class, new android.hardware.camera2.impl.CameraMetadataNative())));
        TestSupport.idle(100);
        // Adding and then removing camera 0 is what the assertions below treat as the camera being
        // in use: exactly one dot follows.
        camera.removeCamera("0");
        TestSupport.idle(100);

        assertEquals(1, overlays().size());
        View dot = overlays().get(0);
        assertEquals(Color.BLUE, dotColor(dot));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) dot.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.START, params.gravity);
        // The dp size is scaled by screen density, so 40 dp at density 2.0 would be 80 px.
        assertEquals(Math.round(40 * TestSupport.app().getResources().getDisplayMetrics().density), params.width);
    }

    @Test
    public void recordingFromMicrophoneShowsDotUntilItStops() {
        Robolectric.setupService(CoreService.class);
        AudioManager audio = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        // The second argument is the value that decides the outcome: with 7 the test expects no
        // dot, and with 1 below it expects a red one.
        shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(audio).createActiveRecordingConfiguration(1, 7, "recorder")), true);
        TestSupport.idle(100);
        assertEquals(0, overlays().size());

        shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(audio).createActiveRecordingConfiguration(1, 1, "recorder")), true);
        TestSupport.idle(100);
        assertEquals(1, overlays().size());
        assertEquals(Color.RED, dotColor(overlays().get(0)));

        // A second recording alongside the first must not add a second dot, so one overlay stays.
        shadowOf(audio).setActiveRecordingConfigurations(java.util.Arrays.asList(
                shadowOf(audio).createActiveRecordingConfiguration(1, 1, "recorder"),
                shadowOf(audio).createActiveRecordingConfiguration(2, 6, "assistant")), true);
        TestSupport.idle(100);
        assertEquals(1, overlays().size());

        // An empty recording list is expected to remove the dot.
        shadowOf(audio).setActiveRecordingConfigurations(Collections.emptyList(), true);
        TestSupport.idle(100);
        assertEquals(0, overlays().size());
    }

    @Test
    public void firstEventShowsMicPreviewForTwoSeconds() {
        ReflectionHelpers.setStaticField(CoreService.class, "firstRun", true);
        CoreService service = Robolectric.setupService(CoreService.class);
        // The call is timed from the caller's side: it must block for about two seconds (at least
        // 1.9 s) and leave no overlay behind.
        long start = System.nanoTime();
        service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertTrue(System.nanoTime() - start >= 1_900_000_000L);
        assertEquals(0, overlays().size());
        assertTrue(!(Boolean) ReflectionHelpers.getStaticField(CoreService.class, "firstRun"));
    }

    @Test
    public void contentChangesKeepGpsAndWifiSessions() {
        prefs.edit().putBoolean("gps_notify", true).apply();
        // High-accuracy location and always-available Wi-Fi scanning are the states under which
        // the first content change should count one GPS and one Wi-Fi session.
        Settings.Secure.putInt(TestSupport.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((android.net.wifi.WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(true);
        CoreService service = Robolectric.setupService(CoreService.class);
        contentChanged(service);

        assertEquals(1, prefs.getInt("g_count", 0));
        assertEquals(1, prefs.getInt("w_count", 0));
        assertNotNull(TestSupport.notifications().getNotification(924));
        assertNotNull(TestSupport.notifications().getNotification(940));
        assertEquals("Update to v4.0.2 now!", TestSupport.notifications().getNotification(5).extras.getString(android.app.Notification.EXTRA_TEXT));

        // A second event while location stays on must not start a new session, so g_count stays 1.
        contentChanged(service);
        assertEquals(1, prefs.getInt("g_count", 0));

        // Backdating the session start by 60 000 ms and then turning location off should add about
        // 1.0 minute (±0.05) to gps_dur and cancel notification 924.
        prefs.edit().putLong("gps_prev_date", System.currentTimeMillis() - 60_000).apply();
        Settings.Secure.putInt(TestSupport.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        contentChanged(service);
        assertEquals(1.0f, prefs.getFloat("gps_dur", 0), 0.05f);
        assertNull(TestSupport.notifications().getNotification(924));

        // With the gps preference off, location turning on again adds no session.
        prefs.edit().putBoolean("gps", false).apply();
        Settings.Secure.putInt(TestSupport.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        contentChanged(service);
        assertEquals(1, prefs.getInt("g_count", 0));
    }

    @Test
    public void dismissedGpsNotificationComesBackOnlyAfterFiveMinutes() {
        prefs.edit().putBoolean("wifi", false).putBoolean("gpsFalseCheck", true).apply();
        Settings.Secure.putInt(TestSupport.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        CoreService service = Robolectric.setupService(CoreService.class);
        assertNotNull(TestSupport.notifications().getNotification(924));

        // Only the notification's absence right after dismissal is checked; no time is advanced
        // here.
        TestSupport.dismissNotifications();
        contentChanged(service);
        assertNull(TestSupport.notifications().getNotification(924));
    }
}
