// Stand-in for Firebase's FirebaseOptions (not served at the API this app calls): the options
// the default app is made with. The stand-in client needs none, so it carries no values.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {

    public static FirebaseOptions fromResource(Context context) {
        return new FirebaseOptions();
    }
}
