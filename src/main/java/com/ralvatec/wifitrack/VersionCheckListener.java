/*
 * Handles the end of the remote config fetch started by CoreService.fetchRemoteConfig, records
 * whether it succeeded, reads the latest version value into the service and schedules
 * VersionRecheckTask one second later.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class VersionCheckListener implements com.google.android.gms.tasks.OnCompleteListener<Void> {
    final CoreService service;
    final Context context;

    VersionCheckListener(CoreService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            service.fetchSucceeded = true;
            // Values are activated only on success, so after a failed fetch the read below sees
            // the previously active or default values.
            service.remoteConfig.activateFetched();
        } else {
            service.fetchSucceeded = false;
        }
        service.latestVersion = FirebaseRemoteConfig.getInstance().getString("android_latest_version_code");
        FirebaseRemoteConfig.getInstance().getString("base");
        // new Handler() binds to the looper of the thread running onComplete; the one-second delay
        // runs the update check after latestVersion has been set.
        new Handler().
                postDelayed(new VersionRecheckTask(this), 1000);
        if (service.logEnabled)
            Log.i("com.ralvatec.wifitrack", "VERSION:CHECK 1 " + service.latestVersion);
    }
}
