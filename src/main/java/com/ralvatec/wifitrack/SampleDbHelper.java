/*
 * Opens or creates sample.db at version 1, holding a sample table of unique title_for_life
 * strings. Both onUpgrade and onDowngrade run "DROP TABLE IF EXISTS appList" and then onCreate.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SampleDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME="sample.db";
    private static final int DB_VERSION=1;
    public SampleDbHelper(Context context){
        super(context,DB_NAME,null,DB_VERSION);

    }


    //code to create the table
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases the rowid, so new rows get ascending ids, which is what
        // Notification_RespHandler sorts on to find the newest row.
        db.execSQL("CREATE TABLE " + "sample" + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "title_for_life" + " TEXT UNIQUE )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS appList");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
