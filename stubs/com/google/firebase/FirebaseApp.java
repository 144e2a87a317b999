// Stand-in for Firebase's FirebaseApp (not served at the API this app calls): holds the default
// app of the running application, made once by initializeApp.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (FirebaseApp.class) {
            return isDefaultFor(context) ? Collections.singletonList(defaultApp) : Collections.<FirebaseApp>emptyList();
        }
    }

    public static FirebaseApp initializeApp(Context context) {
        return initializeApp(context, FirebaseOptions.fromResource(context));
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (FirebaseApp.class) {
            if (!isDefaultFor(context)) {
                defaultApp = new FirebaseApp(context.getApplicationContext());
            }
            return defaultApp;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (FirebaseApp.class) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    // A new application (a new process, or a new test) gets a new default app.
    private static boolean isDefaultFor(Context context) {
        return defaultApp != null && defaultApp.applicationContext == context.getApplicationContext();
    }
}
