/*
 * Robolectric tests that start Activity_Main against preferences, fake installed packages,
 * shadowed system services and a remote config server. They assert on its views, dialogs, toasts
 * and started intents. startMain is the common entry: it waits until the app list title is filled,
 * then idles, so later asserts see loaded data. Helpers walk the view tree for shown views, find
 * dialogs by their positive button, and press buttons with an idle afterwards. Billing tests bind
 * FakeStore in place of the store and serve its public key as the remote base value.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.abi.wifitrack.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = TestSupport.appStarted();
        // helpCheck off keeps the help tour away; firstRunShowsHelpTour turns it back on.
        prefs.edit().putBoolean("helpCheck", false).apply();
        // 4.0.1 matches the version the About screen shows, so no update notice appears unless a
        // test serves a newer version.
        TestSupport.remoteConfigServer("android_latest_version_code=4.0.1");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.remoteConfigServer((String[]) null);
    }

    static Activity_Main startMain() throws InterruptedException {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        TextView title = main.findViewById(R.id.list_title);
        // The title is filled only once the app list has loaded, and that can finish after setup
        // returns, so the test polls for it.
        TestSupport.waitUntil(() -> title.getText().length() > 0);
        // A further 1.5 s of looper time lets dialogs and snackbars posted after the load appear.
        TestSupport.idle(1500);
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first shown view in the tree that matches. */
    static View find(View view, Predicate<View> match) {
        // Searches pre-order and depth-first: a matching parent wins over its children, and a
        // match that is not shown is skipped while its children are still searched.
        if (match.test(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View findText(View view, String prefix) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    static View findView(View view, String simpleClassName) {
        return find(view, v -> v.getClass().getSimpleName().equals(simpleClassName));
    }

    private static void install(String packageName, String label, String[] permissions, int[] flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        // Each package gets a plain gray icon, so the rows have a drawable to bind.
        shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
        shadowOf(TestSupport.app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog handles it on the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.idle(100);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at (10, 10), inside the list's only row, so the click lands on
        // Maps.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void statsShowCountsAndMinutesAndPullToRefreshReloads() throws Exception {
        prefs.edit().putInt("g_count", 3).putFloat("gps_dur", 12.7f).putInt("w_count", 2).putFloat("wifi_dur", 4.2f).apply();
        Activity_Main main = startMain();
        assertEquals("3", text(main, R.id.gps_number_load));
        // 12.7 minutes shows as 12, so minutes are cut rather than rounded; likewise 4.2 shows as
        // 4, and 9.9 later shows as 9.
        assertEquals("12", text(main, R.id.gps_dur_load1));
        assertEquals("2", text(main, R.id.wifi_number_load));
        assertEquals("4", text(main, R.id.wifi_dur_load1));

        prefs.edit().putInt("g_count", 4).putFloat("wifi_dur", 9.9f).apply();
        // The refresh listener is taken from a private field of SwipeRefreshLayout and called
        // directly, as a swipe would call it.
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals("4", text(main, R.id.gps_number_load));
        assertEquals("9", text(main, R.id.wifi_dur_load1));
    }

    @Test
    public void statsKeepCountsWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // Under a German locale 12.7 prints as 12,7, yet the count and the whole minutes must
        // still come out as 3 and 12.
        Locale.setDefault(Locale.GERMANY);
        try {
            prefs.edit().putInt("g_count", 3).putFloat("gps_dur", 12.7f).apply();
            Activity_Main main = startMain();
            assertEquals("3", text(main, R.id.gps_number_load));
            assertEquals("12", text(main, R.id.gps_dur_load1));
        } finally {
            // Restoring the default in finally keeps the locale from leaking into later tests in
            // the same JVM.
            Locale.setDefault(before);
        }
    }

    @Test
    public void appListShowsGrantedAppsForTheChosenPermissions() throws Exception {
        install("com.example.maps", "Maps", new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{3});
        install("com.example.recorder", "Recorder", new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, new int[]{3, 3});
        // In the assertions below, Lens is left out for location, whose flag is 1, but counted for
        // camera, flagged 3 like every other entry.
        install("com.example.lens", "Lens", new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA"}, new int[]{1, 3});
        Activity_Main main = startMain();
        // Location is the starting filter, and only Maps counts for it.
        assertEquals("Location access Granted to 1 Apps", text(main, R.id.list_title));
        RecyclerView list = main.findViewById(R.id.app_recPermissionView);
        assertNotNull(findText(list, "Maps"));

        tap(list);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.maps", details.getDataString());

        // Rows 0, 1 and 2 turn location off and microphone and camera on; Lens holds camera alone
        // and is left out, so an app must hold every chosen permission, giving 1 app.
        choose(main, 0, 1, 2);
        assertEquals("Microphone, Camera access Granted to 1 Apps", text(main, R.id.list_title));
        assertNotNull(findText(list, "Recorder"));
        // Turning microphone off leaves camera alone, held by both Recorder and Lens, giving 2
        // apps.
        choose(main, 1);
        assertEquals("Camera access Granted to 2 Apps", text(main, R.id.list_title));
        assertNotNull(findText(list, "Lens"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenListsNoAppWhenNoneIsGranted() throws Exception {
        Activity_Main main = startMain();
        // At mdpi, 1280 × 800 dp is 8 × 5 inches, about 9.4 inches across, which is above the 7.0
        // checked.
        assertTrue(Activity_Main.screenSizeInches(main) > 7.0);
        assertEquals("Location access Granted to 0 Apps", text(main, R.id.list_title));
    }

    /** Opens the filter spinner, toggles the given rows and confirms. */
    private static void choose(Activity_Main main, int... rows) throws InterruptedException {
        TextView title = main.findViewById(R.id.list_title);
        String before = title.getText().toString();
        main.findViewById(R.id.spin_applist).performClick();
        TestSupport.idle(100);
        AlertDialog dialog = latestDialog();
        for (int row : rows) {
            // performItemClick toggles a multi-choice row, so each listed row flips its current
            // state.
            dialog.getListView().performItemClick(null, row, row);
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Waits for the title to change; a choice that leaves the title as it was gives this wait
        // nothing to end on.
        TestSupport.waitUntil(() -> !title.getText().toString().equals(before));
        TestSupport.idle(100);
    }

    @Test
    public void accessDotsSwitchShowsServiceStateAndOpensAccessibilitySettings() throws Exception {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = TestSupport.app().getPackageName();
        resolve.serviceInfo.name = CoreService.class.getName();
        // AccessibilityServiceInfo has no public setter for its ResolveInfo, so the field is set
        // by reflection to name CoreService in this package.
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        AccessibilityManager manager = (AccessibilityManager) TestSupport.app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));

        Activity_Main main = startMain();
        SwitchCompat dots = main.findViewById(R.id.accessDots);
        // The switch is expected to reflect the enabled-services list, and clicking it to open the
        // system accessibility settings.
        assertTrue(dots.isChecked());
        dots.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateOpensStorePageOrWebPageWithoutStore() throws Exception {
        Activity_Main main = startMain();
        main.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=com.abi.wifitrack", shadowOf(main).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.abi.wifitrack"));
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // the market link fails and the web page registered above is opened instead.
        shadowOf(TestSupport.app()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate);
        assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptAnswers() throws Exception {
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000;
        // Five opens and a last prompt four days back are the conditions under which the prompt is
        // expected at start.
        prefs.edit().putInt("rateappopentimes", 5).putLong("rateprevdate", fourDaysAgo).apply();
        Activity_Main main = startMain();
        AlertDialog prompt = findDialog("RATE NOW.");
        // Neutral postpones: the open count goes to 0, the date to now, and review stays false.
        press(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs.getInt("rateappopentimes", -1));
        assertTrue(prefs.getLong("rateprevdate", 0) > fourDaysAgo);
        assertFalse(prefs.getBoolean("review", false));

        prefs.edit().putInt("rateappopentimes", 5).putLong("rateprevdate", fourDaysAgo).apply();
        main = startMain();
        press(findDialog("RATE NOW."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.abi.wifitrack", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("review", false));

        prefs.edit().putBoolean("review", false).putInt("rateappopentimes", 5).apply();
        startMain();
        // Declining also sets review, the same as rating does.
        press(findDialog("RATE NOW."), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("review", false));
    }

    /** The shown dialog whose positive button reads so. */
    static AlertDialog findDialog(String positive) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The button text must equal positive exactly; contentEquals compares the CharSequence
            // without converting it first.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && positive.contentEquals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog with " + positive);
    }

    @Test
    public void donateWithoutStoreStaysUnpaid() throws Exception {
        Activity_Main main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.donate).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        main.findViewById(R.id.donate).performClick();
        // The Ok dialog leads to an account picker started for a result, and the name it returns
        // under authAccount is stored as accountVerify.
        press(findDialog("Ok"), DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "buyer@example.com"));
        assertEquals("buyer@example.com", prefs.getString("accountVerify", null));

        AlertDialog donate = findDialog("Go");
        assertEquals(4, donate.getListView().getAdapter().getCount());
        // No billing service is bound, so prices are missing and print as null.
        assertEquals("Large donation: null", donate.getListView().getAdapter().getItem(2));
        press(donate, DialogInterface.BUTTON_POSITIVE);
        // Without the store nothing can be bought: a failure toast appears and donate stays
        // visible.
        assertEquals("Purchase Initiate Failed! ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.donate).getVisibility());
    }

    @Test
    public void verifiedPurchaseHidesAdsAndDonateAndUnlocksDots() throws Exception {
        FakeStore store = new FakeStore();
        // Serving the fake store's public key as base is what lets the app verify purchases the
        // fake store signed.
        TestSupport.remoteConfigServer("android_latest_version_code=4.0.1", "base=" + store.publicKey());
        prefs.edit().putString("accountVerify", "buyer@example.com").apply();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        // This purchase's developerPayload matches the accountVerify set above.
        store.own("large_donate", "buyer@example.com");

        Activity_Main main = startMain();
        // Verification runs only after the bind completes, so the test polls for donate to
        // disappear.
        TestSupport.waitUntil(() -> main.findViewById(R.id.donate).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_donate).getVisibility());
        assertFalse(prefs.getBoolean("adCheck", true));
        assertEquals("Purchase Verified", ShadowToast.getTextOfLatestToast());

        Activity_Settings settings = Robolectric.buildActivity(Activity_Settings.class).setup().get();
        // Bottom-left placement, stored as dot_pos 3, is the setting this test expects the
        // verified purchase to unlock.
        settings.findViewById(R.id.btn_BottomLeft).performClick();
        assertEquals(3, prefs.getInt("dot_pos", 0));
    }

    @Test
    public void buyingStartsTheStoresPurchaseAndTamperedPurchasesStayUnpaid() throws Exception {
        FakeStore store = new FakeStore();
        TestSupport.remoteConfigServer("android_latest_version_code=4.0.1", "base=" + store.publicKey());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        // The signature covers a small_donate purchase, not gen_donate, so verification is
        // expected to fail.
        store.ownTampered("gen_donate", "buyer@example.com");

        Activity_Main main = startMain();
        TestSupport.waitUntil(() -> "Purchase Verify Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.donate).getVisibility());

        main.findViewById(R.id.donate).performClick();
        press(findDialog("Ok"), DialogInterface.BUTTON_POSITIVE);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", "buyer@example.com"));
        AlertDialog donate = findDialog("Go");
        assertEquals("Small donation: 0,99 €", donate.getListView().getAdapter().getItem(0));
        // Row 0, the small donation priced by FakeStore.getSkuDetails, is chosen before pressing
        // Go.
        donate.getListView().performItemClick(null, 0, 0);
        press(donate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("small_donate", store.boughtSku);
        // The purchase flow is launched through an intent sender with request code 1001.
        assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void updateCheckShowsSnackbarLinkingToStore() throws Exception {
        TestSupport.remoteConfigServer("android_latest_version_code=4.0.2");
        Activity_Main main = startMain();
        // Serving 4.0.2 while 4.0.1 is installed is expected to raise a snackbar.
        View bar = findText(main.getWindow().getDecorView(), "New Update Available: v4.0.2");
        assertNotNull(bar);
        findText(main.getWindow().getDecorView(), "Click Here!").performClick();
        assertEquals("market://details?id=com.abi.wifitrack", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionCheckRules() throws Exception {
        Activity_Main main = startMain();
        View decor = main.getWindow().getDecorView();
        assertNull(findText(decor, "New Update Available"));
        assertNull(ShadowToast.getLatestToast());

        main.checkForUpdate("", main, false);
        assertEquals("Update Check Failed!", ShadowToast.getTextOfLatestToast());
        // Clearing toasts proves that the "null" call shows a toast of its own, since its text
        // matches the previous one.
        ShadowToast.reset();
        main.checkForUpdate("null", main, false);
        assertEquals("Update Check Failed!", ShadowToast.getTextOfLatestToast());

        // With true, a newer version is expected to appear as a dialog with an Update. button.
        main.checkForUpdate("4.0.3", main, true);
        // Appending a space turns the button's CharSequence into a String for assertEquals.
        assertEquals("Update. ", findDialog("Update.").getButton(DialogInterface.BUTTON_POSITIVE).getText() + " ");

        // With no active network, the same check is expected to fail with the connect message.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.checkForUpdate("4.0.3", main, false);
        assertEquals("Update Check Failed! Connect to Internet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensSettingsAndAboutAndExits() throws Exception {
        Activity_Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(Activity_Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_About.class.getName(), about.getComponent().getClassName());
        // The About screen is built from the intent that main started.
        Activity_About aboutScreen = Robolectric.buildActivity(Activity_About.class, about).setup().get();
        assertNotNull(findText(aboutScreen.getWindow().getDecorView(), "Version 4.0.1"));
        aboutScreen.onSupportNavigateUp();
        assertTrue(aboutScreen.isFinishing());

        shadowOf(main).clickMenuItem(R.id.exit_settings);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceExits() throws Exception {
        Activity_Main main = startMain();
        main.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        // The first Back only warns, and the second finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstRunShowsHelpTour() throws Exception {
        prefs.edit().putBoolean("helpCheck", true).apply();
        Activity_Main main = startMain();
        assertFalse(prefs.getBoolean("helpCheck", true));
        // The tour is found by its view class name, PromptView, and helpCheck is cleared so it
        // shows only once.
        assertNotNull(findView(main.getWindow().getDecorView(), "PromptView"));
    }

    @Test
    public void exitMarksAppClosedSoGpsNotificationComesBackAndDumpsLogWhenLogging() throws Exception {
        prefs.edit().putBoolean("logBool", true).putBoolean("gpsFalseCheck", true).apply();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup().destroy() runs the lifecycle through onDestroy, where the close flag and the log
        // dump are expected.
        Robolectric.buildActivity(Activity_Main.class).setup().destroy();
        // app_close lives in the separate preferences that TestSupport.settingsPrefs returns.
        assertTrue(TestSupport.settingsPrefs().getBoolean("app_close", false));
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/ToggleTrack_logs");
        // The log directory appears asynchronously, so the test polls for it.
        TestSupport.waitUntil(logs::isDirectory);

        // With app_close set and gpsFalseCheck on, the NOTIFY broadcast is expected to post
        // notification 2.
        TestSupport.app().sendBroadcast(new Intent("com.example.wifitrack.NOTIFY"));
        TestSupport.idle(100);
        assertNotNull(TestSupport.notifications().getNotification(2));
    }
}
