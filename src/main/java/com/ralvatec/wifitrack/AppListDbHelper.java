/*
 * Opens or creates the SQLite file Db_AppList.db at version 1, which holds one appList table of
 * titles. Any version change, whether up or down, drops that table and recreates it empty, so
 * stored titles do not survive a schema version change.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppListDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME="Db_AppList.db";
    private static final int DB_VERSION=1;
    public AppListDbHelper(Context context){
        super(context,DB_NAME,null,DB_VERSION);

    }



    //code to create the table
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns it when it is omitted, and
        // UNIQUE makes SQLite reject a second row with an existing title.
        db.execSQL("CREATE TABLE " + "appList" + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "title" + " TEXT UNIQUE )");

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
