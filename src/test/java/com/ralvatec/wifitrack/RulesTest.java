/*
 * Checks two rules outside the broadcast flow: the update-notification logic shared by the GPS
 * receiver, the Wi-Fi receiver and the core service, and purchase signature verification. The
 * version test wraps the three implementations behind one small interface, so the same inputs run
 * through each, first with a network and then with the active network removed. The purchase test
 * signs data with FakeStore and feeds matching and mismatched keys, data and signatures to
 * BillingSecurity.verifyPurchase.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralvatec.wifitrack.billing.BillingSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Common shape for the three version checks, so one loop can drive them all.
     */
    interface VersionCheck {
        void check(String version, boolean suppress);
    }

    @Test
    public void updateNotificationOnlyForAnotherVersionWhileOnline() {
        TestSupport.appStarted();
        Context app = TestSupport.app();
        BService_receiveGPS gps = new BService_receiveGPS();
        // The receivers are created with new rather than by Android, so their current version and
        // notification helpers are set by hand.
        gps.currentVersion = "4.0.1";
        gps.notifyHelper = new NotificationHelper(app);
        BService_receiveWiFi wifi = new BService_receiveWiFi();
        wifi.currentVersion = "4.0.1";
        wifi.notificationHelper = new NotificationHelper(app);
        CoreService core = Robolectric.setupService(CoreService.class);
        VersionCheck[] checks = {
                (v, s) -> gps.checkVersion(v, app, s),
                (v, s) -> wifi.checkVersion(v, app, s),
                (v, s) -> core.handleRemoteVersion(v, app, s)};
        for (VersionCheck check : checks) {
            TestSupport.dismissNotifications();
            // The same version, an empty string, the text "null" and null must all post nothing;
            // any post here would fail the null check below, since nothing is dismissed in
            // between.
            for (String version : new String[]{"4.0.1", "", "null", null}) {
                check.check(version, false);
            }
            // suppress true blocks posting even for a differing version.
            check.check("4.0.2", true);
            assertNull(TestSupport.notifications().getNotification(5));
            // 4.0.0 is older than 4.0.1 yet still posts, so the rule is inequality, not
            // newer-than.
            check.check("4.0.0", false);
            assertEquals("Update to v4.0.0 now!", TestSupport.notifications().getNotification(5).extras.getString("android.text"));
        }

        TestSupport.dismissNotifications();
        // With no active network, no check posts even for a differing version; the dismissal just
        // before means any id 5 could only come from these calls.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (VersionCheck check : checks) {
            check.check("4.0.2", false);
        }
        assertNull(TestSupport.notifications().getNotification(5));
    }

    @Test
    public void purchaseVerification() throws Exception {
        FakeStore store = new FakeStore();
        String data = FakeStore.purchase("large_donate", "buyer@example.com");
        String signature = store.sign(data);
        // Only the original key, data and signature together verify; changed data, another store's
        // key, an empty key or signature, an unparsable key and non-Base64 text must each return
        // false rather than throw.
        assertTrue(BillingSecurity.verifyPurchase(store.publicKey(), data, signature));
        assertFalse(BillingSecurity.verifyPurchase(store.publicKey(), data.replace("large", "small"), signature));
        assertFalse(BillingSecurity.verifyPurchase(new FakeStore().publicKey(), data, signature));
        assertFalse(BillingSecurity.verifyPurchase("", data, signature));
        assertFalse(BillingSecurity.verifyPurchase(store.publicKey(), data, ""));
        assertFalse(BillingSecurity.verifyPurchase("not a key", data, signature));
        assertFalse(BillingSecurity.verifyPurchase(store.publicKey(), data, "@@not base64@@"));
    }
}
