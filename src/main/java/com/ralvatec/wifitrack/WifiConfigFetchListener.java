/*
 * Completion callback for the receiver's remote config fetch. On success it activates the fetched
 * values, and in either case it records the outcome in the receiver's configFetched field. It then
 * reads the latest-version key and, one second later, calls the receiver's checkVersion with that
 * value. It works by writing directly into the receiver's fields.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class WifiConfigFetchListener implements OnCompleteListener<Void> {
    final BService_receiveWiFi service;
    final Context context;


    WifiConfigFetchListener(BService_receiveWiFi receiver, Context context) {
        this.service = receiver;
        this.context = context;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            service.configFetched = true;
            service.remoteConfig.activateFetched();
        } else {
            service.configFetched = false;
        }
        // Read after activation, so a failed fetch yields whatever value was activated earlier or
        // the XML default.
        service.latestVersion = FirebaseRemoteConfig.getInstance().getString("android_latest_version_code");
        String baseUrl = FirebaseRemoteConfig.getInstance().getString("base");
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                service.checkVersion(service.latestVersion, WifiConfigFetchListener.this.context, false);
            }
        }, 1000L);
        if (service.logEnabled) {
            Log.i("com.example.wifitrack", "VERSION:CHECK 1 " + service.latestVersion);
        }
    }
}
