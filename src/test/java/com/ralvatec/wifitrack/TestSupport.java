package com.ralvatec.wifitrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.abi.wifitrack.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** As after the app's first start: Remote Config defaults in place, statics as in a new process. */
    static SharedPreferences appStarted() {
        FirebaseApp.initializeApp(app());
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        ReflectionHelpers.setStaticField(Activity_Main.class, "selectedPermissionFilter", "Location");
        ReflectionHelpers.setStaticField(CoreService.class, "lastNotifyMillis", 0L);
        return prefs();
    }

    /** The app's preferences, named by Remote Config "pre_base". */
    static SharedPreferences prefs() {
        return app().getSharedPreferences(FirebaseRemoteConfig.getInstance().getString("pre_base"), Context.MODE_PRIVATE);
    }

    static SharedPreferences settingsPrefs() {
        return app().getSharedPreferences("ToggleTrackSettings", Context.MODE_PRIVATE);
    }

    /** Points the Remote Config stand-in at a server file with these lines; null for no server. */
    static void remoteConfigServer(String... lines) throws IOException {
        if (lines == null) {
            System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
            return;
        }
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, file.getPath());
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user swipes every notification away. */
    static void dismissNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(25);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
