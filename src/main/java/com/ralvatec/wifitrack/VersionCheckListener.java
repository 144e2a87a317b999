package com.ralvatec.wifitrack;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import c.b.b.a.g.h;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class VersionCheckListener implements c.b.b.a.g.c_2<Void> {
    final CoreService service;
    final Context context;

    VersionCheckListener(CoreService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void a(h<Void> task) {
        if (task.e()) {
            service.fetchSucceeded = true;
            service.remoteConfig.a();
        } else {
            service.fetchSucceeded = false;
        }
        // latestVersion is read whether or not the fetch succeeded, so a failed fetch still
        // compares against defaults or earlier values.
        service.latestVersion = FirebaseRemoteConfig.getInstance().getString("android_latest_version_code");
        FirebaseRemoteConfig.getInstance().getString("base");
        // The recheck runs 1000 ms later on the looper of the thread running this callback.
        new Handler().
                postDelayed(new VersionRecheckTask(this), 1000);
        if (service.logEnabled)
            Log.i("com.ralvatec.wifitrack", "VERSION:CHECK 1 " + service.latestVersion);
    }
}
