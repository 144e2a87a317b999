/*
 * Binds to the store's billing service and reports one BillingResult to the setup listener. That
 * result comes from a failed bind, a null binder, a remote exception or the isBillingSupported
 * response. Setup starts only from setOnSetupListener while auto-connect is on, so
 * setAutoConnect(true) must be called first. dispose unbinds whatever connection is still held.
 */
package com.ralvatec.wifitrack.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connects to the store's billing service and reports whether in-app billing (API 3) is
 * available. Purchases are verified by the caller with BillingSecurity.
 */
public class BillingHelper {

    public interface OnBillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    private final Activity activity;
    private boolean autoConnect;
    private OnBillingSetupListener setupListener;
    private ServiceConnection connection;

    public BillingHelper(Activity activity, String base64PublicKey) {
        this.activity = activity;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /** With auto-connect on, this starts the setup. */
    public void setOnSetupListener(OnBillingSetupListener listener) {
        setupListener = listener;
        // With auto-connect off nothing starts, since no other member calls startSetup.
        if (autoConnect) {
            startSetup();
        }
    }

    public void dispose() {
        if (connection != null) {
            // Nulling connection afterwards makes a second dispose do nothing.
            activity.unbindService(connection);
            connection = null;
        }
    }

    private void startSetup() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(new BillingResult(3, "Billing service unavailable"));
                    return;
                }
                try {
                    // Asks whether API version 3 supports in-app products for this package; 0
                    // means supported, which is how BillingResult.isSuccess reads it.
                    int response = service.isBillingSupported(3, activity.getPackageName(), "inapp");
                    finishSetup(new BillingResult(response, response == 0 ? "Setup successful" : "In-app billing not supported"));
                } catch (RemoteException e) {
                    finishSetup(new BillingResult(-1001, "Remote exception during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, which bindService requires from
        // Android 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        if (!activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            // When bindService returns false no connection callback follows, so the failure is
            // reported here and dispose has nothing to unbind.
            connection = null;
            finishSetup(new BillingResult(3, "Billing service unavailable"));
        }
    }

    private void finishSetup(BillingResult result) {
        if (setupListener != null) {
            setupListener.onSetupFinished(result);
        }
    }
}
