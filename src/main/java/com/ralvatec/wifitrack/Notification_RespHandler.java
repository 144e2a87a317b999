/*
 * Activity opened from notifications with an integer "ID" extra. onCreate initialises Firebase,
 * opens the same remote-config-named preferences as the receiver, runs handleStart, and then acts
 * on the ID. IDs 924, 940 and 3 open Wi-Fi or location settings, 5 cancels the update notification
 * and opens the store page, and 6 sets a preference and cancels notification 6. After a matched ID
 * the activity finishes; any other ID returns early and leaves the activity open.
 */
package com.ralvatec.wifitrack;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

public class Notification_RespHandler extends Activity {
    /**
     * Loaded from "logBool" in onCreate and gates the log line there.
     */
    boolean logEnabled;

    private static String TAG = "com.example.wifitrack";


    /**
     * Reads the newest row of the sample table into a local list of titles. Any exception, such as
     * a missing table or column, is swallowed, so the method never throws.
     */
    private void loadSampleRecords(final Context context) {
        try {
            SampleDbHelper dbHelper = new SampleDbHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String limitString = "1";
            // query() inserts this text after ORDER BY, giving "ORDER BY _id DESC LIMIT 1", which
            // is the row with the highest _id.
            final String SORT_ORDER = "_id" + " DESC LIMIT " + limitString;
            String selection = null;
            String[] selectionArgs = null;
            Cursor cursor = db.query(
                    "sample",   // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    SORT_ORDER               // The sort order
            );

            ArrayList itemIds = new ArrayList<String>();

            String text;
            while (cursor.moveToNext()) {
                long itemId = cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id"));

                text = cursor.getString(
                        cursor.getColumnIndexOrThrow("title_for_life"));

                itemIds.add(text);
            }
            cursor.close();
            db.close();

        } catch (Exception e) {

        }
    }

    /**
     * Reads adCheck, default true, from the remote-config-named preferences, then loads the newest
     * sample row using this activity as the context.
     */
    public void handleStart(final Bundle bundle, final Context context, boolean force) {

        final SharedPreferences sharedPreferences;
        final SharedPreferences.Editor editor;
        String sharedPref = FirebaseRemoteConfig.getInstance().getString("pre_base");
        sharedPreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();


        boolean adCheck = sharedPreferences.getBoolean("adCheck", true);
        loadSampleRecords(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the "ID" key is absent, and 0 matches no branch below.
        Bundle bundle = getIntent().getExtras();

        // The default Firebase app must exist before FirebaseRemoteConfig.getInstance is called on
        // the next lines.
        FirebaseApp.initializeApp(this);
        final SharedPreferences sharedPreferences;
        final SharedPreferences.Editor editor;
        String sharedPref = FirebaseRemoteConfig.getInstance().getString("pre_base");
        sharedPreferences = getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        NotificationManager managerCompat = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        logEnabled = sharedPreferences.getBoolean("logBool", false);

        // Passes savedInstanceState, not the intent extras read above.
        handleStart(savedInstanceState, this, true);


        if (logEnabled) {
            Log.i(TAG, "Notification Handler");
        }
        // IDs 924 and 3 open Wi-Fi settings below M and location settings from M on.
        if (bundle.getInt("ID") == 924) {
            Intent viewIntent = null;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                viewIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } else {
                viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            startActivity(viewIntent);
        } else if (bundle.getInt("ID") == 940) {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(settingsIntent);
        } else if (bundle.getInt("ID") == 3) {
            // ID 3 also clears "bleFalseCheck" before opening the same settings screen as ID 924.
            editor.putBoolean("bleFalseCheck", false);
            editor.apply();

            Intent viewIntent = null;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                viewIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } else {
                viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            startActivity(viewIntent);
        } else if (bundle.getInt("ID") == 5) {

            // Removes the update notification with the id BService_receiveWiFi posts it under.
            managerCompat.cancel(5);

            // Tries to get the package name of the current app for use in the next step.
            final String appPackageName = getPackageName();
            try {
                // Fires an intent to Google Play that displays the app's page

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.abi.wifitrack"));
                // Restricting the intent to the store app package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which leads to the web
                // fallback below.
                intent.setPackage("com.android.vending");
                startActivity(intent);

            } catch (ActivityNotFoundException anfe) {
                // If Google Play is not installed


                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                        )
                );
            }
        } else if (bundle.getInt("ID") == 6) {
            // finish() only requests that the activity close, so the cancel below still runs and
            // execution continues to the finish call after the branches.
            editor.putBoolean("ringfalsecheck", true);
            editor.apply();
            finish();

            managerCompat.cancel(6);
        } else {
            // Returning here skips finish, so an unknown ID leaves this activity on screen.
            return;
        }
        finish();
    }

    /**
     * Results from activities started here are not handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
