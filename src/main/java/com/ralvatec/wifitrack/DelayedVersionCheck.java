/*
 * Posted by the fetch listener; passes the receiver's fetched version and context to checkVersion
 * with startscan false.
 */
package com.ralvatec.wifitrack;

class DelayedVersionCheck implements Runnable {
    final RemoteConfigFetchListener listener;

    DelayedVersionCheck(RemoteConfigFetchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.service.checkVersion(listener.service.fetchedVersion, listener.context, false);
    }
}
