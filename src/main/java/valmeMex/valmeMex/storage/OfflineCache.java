/*
 * Downloads URLs for offline use, stores each body in a file with a database row, and serves those
 * files back to a WebView as WebResourceResponse objects. setCachedFilesForAppTemplate drives the
 * work: for each URL, cacheUrl downloads through FileDownloader, copies the body with StorageUtils
 * and calls saveEntry, while the optional listeners hear progress and completion.
 * getCachedResponse finds a URL's row and opens its file, and clearCache drops all rows and files.
 * The singleton itself holds only the two listeners.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Response;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

/**
 * Files the web app asks to keep for offline use: each body is a file under cacheDir/offline, named
 * after the SHA-256 of its URL, with a row in the offlinecache table (url, cachename, path, mimetype).
 */
public class OfflineCache {

    private static final String CACHE_DIRECTORY = "offline";
    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static OfflineCache instance;

    /**
     * volatile because the listeners may be set or cleared on one thread while caching runs on
     * another. Each use copies the field into a local once, so a clear between the null check and
     * the call cannot lead to a null call.
     */
    private volatile CacheCompletedListener cacheCompletedListener;
    private volatile CacheProgressListener cacheProgressListener;

    public interface CacheCompletedListener {
        void onCachingComplete(CachingCompletionInfo cachingCompletionInfo);
    }

    public interface CacheProgressListener {
        void onProgress(CachingProgressInfo cachingProgressInfo);
    }

    private OfflineCache() {
    }

    /**
     * The cache keeps no Context: every method that touches storage takes one.
     */
    public static synchronized OfflineCache getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineCache();
        }
        return instance;
    }

    public void setCacheCompletedListener(CacheCompletedListener listener) {
        cacheCompletedListener = listener;
    }

    public void clearCacheCompletedListener() {
        cacheCompletedListener = null;
    }

    public void setCacheProgressListener(CacheProgressListener listener) {
        cacheProgressListener = listener;
    }

    public void clearCacheProgressListener() {
        cacheProgressListener = null;
    }

    /**
     * Downloads and stores every URL, on the calling thread (not the UI thread). Reports progress
     * after each URL and the outcome after all, then runs onDone. A URL that fails (an exception or
     * a non-2xx answer) is reported as failed; the others are still cached.
     */
    public void setCachedFilesForAppTemplate(Context context, String cacheName, String authCookie, String[] urls, Runnable onDone) {
        // Both lists keep the input order, and a URL given twice is downloaded and counted twice.
        List<String> cachedUrls = new ArrayList<>();
        List<String> failedUrls = new ArrayList<>();
        for (String url : urls) {
            boolean success = cacheUrl(context, cacheName, authCookie, url);
            if (success) {
                cachedUrls.add(url);
            } else {
                failedUrls.add(url);
            }
            // The constructor gets the number processed, the number failed and the total. Example:
            // with three URLs and the second failing, the calls report 1 and 0, then 2 and 1, then
            // 3 and 1, each out of 3.
            CacheProgressListener progressListener = cacheProgressListener;
            if (progressListener != null) {
                progressListener.onProgress(new CachingProgressInfo(cacheName, url, success,
                        cachedUrls.size() + failedUrls.size(), failedUrls.size(), urls.length));
            }
        }
        Logger.logDebug("OfflineCache: cached " + cachedUrls.size() + " of " + urls.length + " urls for " + cacheName);
        // The completion listener is called once, after the last URL and on this thread.
        CacheCompletedListener completedListener = cacheCompletedListener;
        if (completedListener != null) {
            completedListener.onCachingComplete(new CachingCompletionInfo(cacheName, urls.length, cachedUrls, failedUrls));
        }
        // onDone is handed over last, after any completion listener has returned.
        Util.run(onDone);
    }

    /**
     * Deletes every cached file and row.
     */
    public void clearCache(Context context) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        try {
            // A null where clause deletes every row. The rows go before the files, so a lookup
            // made during the loop below finds no row instead of a row whose file is gone.
            helper.getWritableDatabase().delete("offlinecache", null, null);
        } finally {
            helper.close();
        }
        // listFiles gives null when the folder is missing or unreadable, for example before
        // anything was cached.
        File[] files = getCacheDirectory(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // A file that can't be deleted is only logged. The loop goes on, and that file
                // stays with no row pointing to it.
                if (!file.delete()) {
                    Logger.logDebug("OfflineCache: failed to delete " + file);
                }
            }
        }
        Logger.logDebug("OfflineCache: cleared");
    }

    /**
     * @return the cached copy of the URL (its stored content type split into mime type and charset),
     * or null when the URL is not cached
     */
    public WebResourceResponse getCachedResponse(Context context, String url) {
        String path;
        String contentType;
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        // try-with-resources closes the cursor before the finally closes the helper, on the early
        // return too.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("select path, mimetype from offlinecache where url = ?", new String[] { url })) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            path = cursor.getString(0);
            contentType = cursor.getString(1);
        } finally {
            helper.close();
        }

        InputStream inputStream;
        try {
            // The stream is not closed here because it goes to the caller inside the response. A
            // row whose file has vanished gives null, as if the URL were not cached, and the row
            // is kept.
            inputStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            Logger.logDebugException("OfflineCache: cached file is missing for " + url, e);
            return null;
        }
        // Example: "text/html; charset=utf-8" gives text/html and UTF-8, "image/png" gives
        // image/png and no charset, and a null or unparsable value gives null for both.
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        String mimeType = mediaType == null ? null : mediaType.type() + "/" + mediaType.subtype();
        Charset charset = mediaType == null ? null : mediaType.charset();
        return new WebResourceResponse(mimeType, charset == null ? null : charset.name(), inputStream);
    }

    private boolean cacheUrl(Context context, String cacheName, String authCookie, String url) {
        // A URL always maps to the same file name, so caching it again overwrites the earlier
        // file.
        File file = new File(getCacheDirectory(context), fileNameForUrl(url));
        // try-with-resources closes the response, and its body with it, on every path out of this
        // block.
        try (Response response = FileDownloader.downloadFileSync(url, authCookie)) {
            // Any status outside 200 to 299, such as 404, counts as a failure and writes nothing.
            if (!response.isSuccessful()) {
                Logger.logDebug("OfflineCache: got " + response.code() + " for " + url);
                return false;
            }
            if (!StorageUtils.createFileAndDirectoryIfMissing(file)) {
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                StorageUtils.copy(in, out);
            }
            // The row is saved only after the copy finishes without an exception. The raw
            // Content-Type header, possibly null, is stored and split later by getCachedResponse.
            saveEntry(context, url, cacheName, file.getAbsolutePath(), response.header("Content-Type"));
            return true;
        } catch (Exception e) {
            Logger.logDebugException("OfflineCache: failed to cache " + url, e);
            return false;
        }
    }

    private void saveEntry(Context context, String url, String cacheName, String path, String mimeType) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            // url is the primary key, so caching a URL again under another cacheName moves its row
            // to that name.
            database.execSQL("insert or replace into offlinecache (url, cachename, path, mimetype) values (?, ?, ?, ?)",
                    new Object[] { url, cacheName, path, mimeType });
        } finally {
            helper.close();
        }
    }

    private static File getCacheDirectory(Context context) {
        return new File(context.getCacheDir(), CACHE_DIRECTORY);
    }

    private static String fileNameForUrl(String url) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // every Java and Android runtime has SHA-256
            throw new IllegalStateException(e);
        }
        StringBuilder name = new StringBuilder();
        for (byte b : hash) {
            // Each digest byte becomes two lowercase hex digits, with a negative byte such as -1
            // giving "ff". The 32 bytes make a 64-character name that works as a file name
            // whatever characters the URL holds.
            name.append(String.format("%02x", b));
        }
        return name.toString();
    }
}
