/*
 * Creates the five tables when the database file is first made and has no upgrade steps.
 * FileStorage and OfflineCache make a new helper for each use and close it afterwards.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: media tokens, upload sessions, notification subscriptions and the offline
 * cache.
 */
public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "appsheet.db";
    /**
     * onCreate runs only when no database exists, so raising this number sends existing installs
     * to onUpgrade instead.
     */
    private static final int DATABASE_VERSION = 1;

    public AppSheetDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table assetmapping (id text primary key, asseturl text)");
        db.execSQL("create table filemapping (id text primary key, uri text)");
        db.execSQL("create table uploadsession (token text primary key, appguid text, localpath text, remotename text, created integer, uploaded integer default 0)");
        // The composite key lets one app guid sit under several galleries, but only once per
        // gallery.
        db.execSQL("create table subscription (gallery text, appguid text, primary key (gallery, appguid))");
        db.execSQL("create table offlinecache (url text primary key, cachename text, path text, mimetype text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
