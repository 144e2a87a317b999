/*
 * Completion callback for the receiver's Remote Config fetch. On success it activates the fetched
 * values; on either outcome it copies the version code parameter into the receiver's
 * fetchedVersion, then schedules a DelayedVersionCheck one second later.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class RemoteConfigFetchListener implements OnCompleteListener<Void> {
    final Context context;
    final BService_receiveGPS service;

    RemoteConfigFetchListener(BService_receiveGPS service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void onComplete(Task<Void> task) {

        if (task.isSuccessful()) {

            service.fetchSucceeded = true;

            service.mFirebaseRemoteConfig.activateFetched();

        } else {
            service.fetchSucceeded = false;
        }

        service.fetchedVersion = FirebaseRemoteConfig.getInstance().getString("android_latest_version_code");
        String bannerStatus = FirebaseRemoteConfig.getInstance().getString("base");

        // new Handler() binds to the current thread's Looper, which for a Task listener added
        // without an executor is the main thread.
        new Handler().postDelayed(new DelayedVersionCheck(this), 1000);

        if (service.logEnabled)
            Log.i("com.ralvatec.wifitrack", "VERSION:CHECK 1 " + service.fetchedVersion);
    }
}
