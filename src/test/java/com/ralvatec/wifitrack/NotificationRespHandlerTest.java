/*
 * Drives the notification-tap activity through Robolectric, launching it with an "ID" extra the
 * way a tapped notification's intent would. Each test checks which screen or store page it opens,
 * which preference it flips, which posted notification it cancels and whether it finishes. Every
 * test starts from TestSupport.appStarted(), so preferences and notifications begin from the state
 * that helper sets.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationRespHandlerTest {

    @Before
    public void setUp() {
        TestSupport.appStarted();
    }

    /**
     * Builds the activity from an explicit intent carrying the id and advances it only through
     * create(), so each assertion sees what onCreate did with that id.
     */
    private Notification_RespHandler open(int id) {
        Intent intent = new Intent(TestSupport.app(), Notification_RespHandler.class).putExtra("ID", id);
        return Robolectric.buildActivity(Notification_RespHandler.class, intent).create().get();
    }

    @Test
    public void locationNotificationsOpenLocationSettings() {
        // Ids 924, 940 and 3 must all open location source settings and then finish; a fresh
        // activity is built per id, so getNextStartedActivity reads only that instance's launch.
        for (int id : new int[]{924, 940, 3}) {
            Notification_RespHandler handler = open(id);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(handler).getNextStartedActivity().getAction());
            assertTrue(handler.isFinishing());
        }
    }

    @Test
    public void idThreeClearsBleCheck() {
        // The flag starts true and the read defaults to true, so only an explicit write of false
        // by id 3 passes.
        TestSupport.prefs().edit().putBoolean("bleFalseCheck", true).apply();
        open(3);
        assertFalse(TestSupport.prefs().getBoolean("bleFalseCheck", true));
    }

    @Test
    public void updateNotificationOpensStorePageAndIsRemoved() {
        // Posts a real notification under id 5 first, so the later null check proves the handler
        // cancelled it rather than it never being there.
        new NotificationHelper(TestSupport.app()).show(TestSupport.app(), true, 5, android.R.drawable.stat_sys_download, false, "New Update Available", "Update");
        Notification_RespHandler handler = open(5);
        Intent store = shadowOf(handler).getNextStartedActivity();
        assertEquals("market://details?id=com.abi.wifitrack", store.getDataString());
        // The store intent must be pinned to one package, not left open to any handler of the
        // market scheme.
        assertEquals("com.android.vending", store.getPackage());
        assertNull(TestSupport.notifications().getNotification(5));
    }

    @Test
    public void idSixSetsRingCheckAndRemovesItsNotification() {
        new NotificationHelper(TestSupport.app()).show(TestSupport.app(), true, 6, android.R.drawable.stat_sys_warning, false, "Ring", "Ring");
        Notification_RespHandler handler = open(6);
        // Default false on the read, so only an explicit true written by id 6 passes.
        assertTrue(TestSupport.prefs().getBoolean("ringfalsecheck", false));
        assertNull(TestSupport.notifications().getNotification(6));
        assertTrue(handler.isFinishing());
    }

    @Test
    public void unknownIdStaysOpen() {
        // 42 matches no handled id: nothing is started and the activity does not finish.
        Notification_RespHandler handler = open(42);
        assertNull(shadowOf(handler).getNextStartedActivity());
        assertFalse(handler.isFinishing());
    }
}
