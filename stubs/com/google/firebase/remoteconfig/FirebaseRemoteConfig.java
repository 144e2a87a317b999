// Stand-in for the Firebase Remote Config client (not served at the API this app calls).
// The Remote Config server can't be had here: fetch() reads a local properties file whose path
// the system property "wifitrack.remoteconfig.file" gives; with none set or no readable file the
// fetch fails as it does offline. Defaults, fetched and active values are kept in the app's own
// preferences, so, as with the library, they outlive a restart of the app.
package com.google.firebase.remoteconfig;

import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String SERVER_FILE_PROPERTY = "wifitrack.remoteconfig.file";

    private static final String DEFAULT = "default.";
    private static final String FETCHED = "fetched.";
    private static final String ACTIVE = "active.";
    private static final String FETCH_PENDING = "fetch_pending";
    private static final String LAST_FETCH_MILLIS = "last_fetch_millis";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final SharedPreferences store;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
        store = app.getApplicationContext().getSharedPreferences("firebase_remote_config", 0);
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** The active value, else the default, else "". */
    public String getString(String key) {
        String active = store.getString(ACTIVE + key, null);
        return active != null ? active : store.getString(DEFAULT + key, "");
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /** Reads the defaults from an XML resource: a defaultsMap of entry elements, each a key and a value. */
    public void setDefaults(int resourceId) {
        SharedPreferences.Editor editor = removeAll(DEFAULT);
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        editor.putString(DEFAULT + key, value);
                        key = null;
                        value = "";
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable Remote Config defaults", e);
        } finally {
            parser.close();
        }
        editor.apply();
    }

    /** Reuses the last successful fetch while it is younger than cacheExpirationSeconds. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (store.contains(LAST_FETCH_MILLIS) && now - store.getLong(LAST_FETCH_MILLIS, 0) < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        String path = System.getProperty(SERVER_FILE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new IOException("No Remote Config server: " + SERVER_FILE_PROPERTY + " is not set"));
        }
        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        SharedPreferences.Editor editor = removeAll(FETCHED);
        for (String key : values.stringPropertyNames()) {
            editor.putString(FETCHED + key, values.getProperty(key));
        }
        editor.putBoolean(FETCH_PENDING, true).putLong(LAST_FETCH_MILLIS, now).apply();
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values active; false when nothing was fetched since the last activation. */
    public boolean activateFetched() {
        if (!store.getBoolean(FETCH_PENDING, false)) {
            return false;
        }
        SharedPreferences.Editor editor = removeAll(ACTIVE);
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (entry.getKey().startsWith(FETCHED)) {
                editor.putString(ACTIVE + entry.getKey().substring(FETCHED.length()), (String) entry.getValue());
            }
        }
        editor.putBoolean(FETCH_PENDING, false).apply();
        return true;
    }

    private SharedPreferences.Editor removeAll(String prefix) {
        SharedPreferences.Editor editor = store.edit();
        for (String key : store.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        return editor;
    }
}
