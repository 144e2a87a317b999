/*
 * Posts or cancels one notification per id through the system NotificationManager. show either
 * cancels that id, or builds a notification on one shared channel with a tap intent for
 * Notification_RespHandler. Posting again with an id already shown replaces the earlier
 * notification.
 */
package com.ralvatec.wifitrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.abi.wifitrack.R;

/**
 * Posts and removes the app's status notifications. A tap opens Notification_RespHandler with the
 * int extra "ID" set to the notification id.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "wifitrack_status";

    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * activate true posts notification id, ongoing when notify is true; activate false removes it.
     */
    public void show(Context context, boolean activate, int id, int icon, boolean notify, String title, String text) {
        if (!activate) {
            manager.cancel(id);
            return;
        }
        // Channels exist only from Android 8.0; creating a channel whose id already exists adds no
        // second one, so this may run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent tap = new Intent(context, Notification_RespHandler.class)
                .putExtra("ID", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An ongoing notification (notify true) cannot be swiped away and stays after a tap, while
        // otherwise a tap removes it; request code id keeps one PendingIntent per notification,
        // and FLAG_UPDATE_CURRENT puts the latest extras in it, so each tap carries its own ID.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(notify)
                .setAutoCancel(!notify)
                .setContentIntent(PendingIntent.getActivity(context, id, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(id, notification);
    }
}
