package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

/**
 * Files the user chose: an app-private copy per app guid, and the token to URI mapping.
 */
public class FileStorage {

    private static final FileStorage instance = new FileStorage();
    private static final AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    private FileStorage() {
    }

    public static FileStorage getInstance() {
        return instance;
    }

    /**
     * Copies the file behind the uri into the app's private folder in the background.
     * @return the destination file at once; waitForSavingToFinish waits for the copy
     */
    public static File saveFileToInternalStorage(final Uri uri, final String appGuid) {
        // The path is fixed before the copy starts: filesDir/<appGuid>/<name from the uri>. Saving
        // the same name again overwrites that file.
        final File newFile = new File(StorageUtils.getInternalStoragePath(appGuid, Util.fileNameFromUri(uri)));

        // Counted before the work is queued so that waitForSavingToFinish already sees it.
        currentlySavingCounter.incrementAndGet();

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // On these early returns, the file this method returned stays empty or absent.
                    // Only the log records it.
                    if (!StorageUtils.createFileAndDirectoryIfMissing(newFile)) {
                        Logger.logDebug("Failed to create internal storage file: " + newFile);
                        return;
                    }
                    is = StorageUtils.getInputStream(uri.toString());
                    if (is == null) {
                        return;
                    }
                    fos = new FileOutputStream(newFile);
                    StorageUtils.copy(is, fos);
                    Logger.logDebug("FileStorage: copied file to internal storage: " + newFile.getName());
                } catch (Exception e) {
                    Logger.logDebugException("FileStorage: failed to copy " + uri, e);
                    CrashlyticsHelper.logException(e);
                } finally {
                    StorageUtils.tryCloseStream(is);
                    StorageUtils.tryCloseStream(fos);
                    // Done in finally so that every outcome, including early returns and
                    // exceptions, lowers the count. Otherwise waitForSavingToFinish would run to
                    // its limit.
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });

        return newFile;
    }

    /**
     * Waits up to about 5 s (500 polls of 10 ms) for the background copies to finish.
     */
    public static void waitForSavingToFinish() {
        int n = 0;
        // ++n is reached only while copies are running, so n becomes 500 only when the limit ends
        // the loop. That is 499 sleeps, about 5 s.
        while (currentlySavingCounter.get() != 0 && ++n < 500) {
            try {
                // An interrupt does not end the wait, and the loop keeps polling.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached only when copies were still running at the last check.
        if (n == 500) {
            Logger.logDebug("FileStorage: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable("FileStorage: Waited for 5 sec, but saving isn't finished yet"));
        }
    }

    public void setUriForToken(Context context, String token, Uri uri) {
        // A new helper on each call, closed afterwards, so no connection is held between calls.
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        // A token maps to one uri, and setting it again replaces the stored uri.
        database.execSQL("insert or replace into filemapping (id, uri) values (?, ?)", new Object[] { token, uri.toString() });
        database.close();
        helper.close();
    }

    /**
     * @return the uri stored for the token, or null when there is none (photo tokens among them)
     */
    public Uri getUriForToken(Context context, String token) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select uri from filemapping where id=?", new String[] { token });
        // id is the primary key, so there is at most one row.
        Uri uri = cursor.moveToFirst() ? Uri.parse(cursor.getString(0)) : null;
        cursor.close();
        database.close();
        helper.close();
        return uri;
    }
}
