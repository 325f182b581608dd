package valmeMex.valmeMex.FileStorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;

/**
 * The upload sessions: for every media token, the app guid, the local copy, the name in cloud
 * storage, when the session was created (ms) and whether the upload finished.
 */
public final class StorageUploadSessionDataBase {

    private StorageUploadSessionDataBase() {
    }

    static void createSession(String token, String appGuid, String localPath, String remoteName) {
        // Every new session starts with uploaded = 0 and created set to now. "insert or replace"
        // overwrites a row only where it clashes with a unique key of the table.
        execute("insert or replace into uploadsession (token, appguid, localpath, remotename, created, uploaded) values (?, ?, ?, ?, ?, 0)",
                new Object[] { token, appGuid, localPath, remoteName, System.currentTimeMillis() });
    }

    static void setUploaded(String token) {
        // Changes nothing when the token has no session.
        execute("update uploadsession set uploaded = 1 where token = ?", new Object[] { token });
    }

    /**
     * @return the name in cloud storage of the token's file, or null when there is no session
     */
    static String getRemoteName(String token) {
        return querySession(token, 1);
    }

    /**
     * @return the path of the token's local copy, or null until its session exists
     */
    public static String getLocalPath(String token) {
        return querySession(token, 0);
    }

    /**
     * Deletes the app's sessions created before the given time (ms).
     */
    public static void clearOldSessions(String appGuid, long before) {
        // The comparison is strict, so a session created exactly at before is kept. Sessions are
        // deleted whether uploaded or not.
        execute("delete from uploadsession where appguid = ? and created < ?", new Object[] { appGuid, before });
    }

    public static void printStorage() {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(AppSheetApplication.getContext());
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select token, appguid, localpath, remotename, created, uploaded from uploadsession", null);
        Logger.logDebug("StorageUploadSessionDataBase: " + cursor.getCount() + " sessions");
        while (cursor.moveToNext()) {
            Logger.logDebug("token: " + cursor.getString(0)
                    + "\t appGuid: " + cursor.getString(1)
                    + "\t localPath: " + cursor.getString(2)
                    + "\t remoteName: " + cursor.getString(3)
                    + "\t created: " + cursor.getLong(4)
                    + "\t uploaded: " + (cursor.getInt(5) != 0));
        }
        cursor.close();
        database.close();
        helper.close();
    }

    /**
     * Each statement opens and closes its own helper and database, so nothing stays open between
     * calls.
     */
    private static void execute(String sql, Object[] args) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(AppSheetApplication.getContext());
        SQLiteDatabase database = helper.getWritableDatabase();
        database.execSQL(sql, args);
        database.close();
        helper.close();
    }

    /** @param column 0 for the local path, 1 for the remote name */
    private static String querySession(String token, int column) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(AppSheetApplication.getContext());
        SQLiteDatabase database = helper.getReadableDatabase();
        // The column indexes follow this select: 0 is localpath, 1 is remotename.
        Cursor cursor = database.rawQuery("select localpath, remotename from uploadsession where token = ?", new String[] { token });
        // Returns null when there is no row, and also when the column itself is null.
        String value = cursor.moveToFirst() ? cursor.getString(column) : null;
        cursor.close();
        database.close();
        helper.close();
        return value;
    }
}
