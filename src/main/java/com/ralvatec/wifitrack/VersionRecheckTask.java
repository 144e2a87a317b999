/*
 * Runs once after the delay and passes the service's latestVersion to handleRemoteVersion with
 * check false, so a differing version posts the update notice.
 */
package com.ralvatec.wifitrack;

class VersionRecheckTask implements Runnable {
    final VersionCheckListener listener;

    VersionRecheckTask(VersionCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.service.handleRemoteVersion(listener.service.latestVersion, listener.context, false);
    }
}
