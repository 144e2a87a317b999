/*
 * Exercises the settings screen with the help tour switched off in setUp, clicking views and
 * checking preferences, toasts, broadcasts and started activities. Tracking switches write both
 * the main preferences and a separate settings file. They also send NOTIFY with a "type" extra so
 * the receivers refresh. Dialogs are read from the latest shown Dialog after idling, and
 * MainTest's helpers find views by text or class name.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.abi.wifitrack.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;
    private Activity_Settings settings;

    @Before
    public void setUp() {
        prefs = TestSupport.appStarted();
        // The help check is turned off so the tour stays hidden in every test except
        // firstVisitShowsHelpTourOnce, which builds its own activity with it on.
        prefs.edit().putBoolean("setting_helpCheck", false).apply();
        settings = Robolectric.buildActivity(Activity_Settings.class).setup().get();
    }

    /**
     * Returns the last broadcast in the shadow's list; with nothing sent, get(-1) throws.
     */
    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void trackingTogglesStoreTellAndNotify() {
        // The first click turns Wi-Fi tracking off, storing false in both files, showing a toast
        // and broadcasting NOTIFY with type wifi; the second click flips the stored value back.
        settings.findViewById(R.id.wifi_sw).performClick();
        assertFalse(prefs.getBoolean("wifi", true));
        assertFalse(TestSupport.settingsPrefs().getBoolean("wifi", true));
        assertEquals("WiFi Scanning Notify Disabled", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.wifitrack.NOTIFY", lastBroadcast().getAction());
        assertEquals("wifi", lastBroadcast().getStringExtra("type"));
        settings.findViewById(R.id.wifi_sw).performClick();
        assertTrue(prefs.getBoolean("wifi", false));
        assertEquals("WiFi Scanning Notify Enabled", ShadowToast.getTextOfLatestToast());

        // Turning GPS tracking off also resets the session count, so 7 becomes 0, and the
        // broadcast type is gps.
        prefs.edit().putInt("g_count", 7).apply();
        settings.findViewById(R.id.gps_sw).performClick();
        assertFalse(TestSupport.settingsPrefs().getBoolean("gps", true));
        assertEquals(0, prefs.getInt("g_count", -1));
        assertEquals("gps", lastBroadcast().getStringExtra("type"));

        // The BLE switch only shows a not-available toast.
        settings.findViewById(R.id.ble_sw).performClick();
        assertEquals("Module Currently not Available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void persistentNotificationSwitchesAreStoredInBothFiles() {
        // One click turns each persistent switch on; wifi_notify is read from the main preferences
        // and gps_notify from the settings file, so both stores are covered.
        settings.findViewById(R.id.wifi_notify).performClick();
        settings.findViewById(R.id.gps_notify).performClick();
        assertTrue(prefs.getBoolean("wifi_notify", false));
        assertTrue(TestSupport.settingsPrefs().getBoolean("gps_notify", false));
    }

    @Test
    public void dotColourChosenInPickerIsStored() {
        settings.findViewById(R.id.dot_camColor).performClick();
        TestSupport.idle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Child 4 of the picker's first content view must be a SeekBar; raising it to 255 and
        // pressing Select must store exactly argb(255, 0, 255, 255) and close the dialog.
        ViewGroup sliders = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) sliders.getChildAt(4)).setProgress(255);
        MainTest.findText(sliders, "Select").performClick();
        assertEquals(Color.argb(255, 0, 255, 255), prefs.getInt("dot_camColor", 0));
        assertFalse(picker.isShowing());
    }

    @Test
    public void dotSizeAndCornerNeedAPurchase() {
        // In this setup, picking a corner shows the custom-dots access message instead of storing
        // anything, so dot_pos stays 0.
        settings.findViewById(R.id.btn_topLeft).performClick();
        TestSupport.idle(100);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(R.string.access_dots_custom), message.getText().toString());
        assertEquals(0, prefs.getInt("dot_pos", 0));
    }

    @Test
    public void batteryButtonOpensOptimisationSettings() {
        MainTest.findText(settings.getWindow().getDecorView(), "Battery Optimisation").performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void firstVisitShowsHelpTourOnce() {
        // With the check re-enabled, a new activity shows the tour, found by the class name
        // PromptView, and clears the flag so the tour shows only once.
        prefs.edit().putBoolean("setting_helpCheck", true).apply();
        Activity_Settings first = Robolectric.buildActivity(Activity_Settings.class).setup().get();
        TestSupport.idle(100);
        assertNotNull(MainTest.findView(first.getWindow().getDecorView(), "PromptView"));
        assertFalse(prefs.getBoolean("setting_helpCheck", true));
    }

    @Test
    public void upAndBackClose() {
        // Both the home menu item and back must finish the activity; a second instance is built
        // because the first is already finishing.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        Activity_Settings again = Robolectric.buildActivity(Activity_Settings.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
