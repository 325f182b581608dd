/*
 * Static helpers used across the app: string checks (empty, GUID shape), reading file and content
 * URIs through StorageUtils or the content resolver for a size, base64 bytes, a display name or a
 * video's duration, stripping grant flags from intents, network state and a few formatting
 * helpers. Methods that need Android services take the context from AppSheetApplication unless a
 * context is passed in. The I/O helpers log failures through Logger and return a fallback value
 * (0, -1, null or the last path segment) instead of throwing.
 */
package valmeMex.valmeMex.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.StorageUtils;

public final class Util {

    /** Set in builds for the compliant (fedramp) environment; this build is not one. */
    private static final boolean FEDRAMP_BUILD = false;

    /**
     * Matches only the full 8-4-4-4-12 layout of hex digits joined by hyphens, in either letter
     * case; the ^ and $ anchors with matches() reject any surrounding text, so a GUID wrapped in
     * braces fails.
     */
    private static final Pattern GUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Holds all four URI grant flags together, so a single removeFlags call clears whichever of
     * them an intent has set.
     */
    private static final int GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

    private Util() {
    }

    public static boolean isNullOrEmpty(String s) {
        // A string of spaces is not empty here; only null and the zero-length string count.
        return s == null || s.isEmpty();
    }

    public static boolean isGuid(String s) {
        // A null check comes first, so null gives false instead of reaching the matcher.
        return s != null && GUID_PATTERN.matcher(s).matches();
    }

    public static boolean isFedrampBuild() {
        return FEDRAMP_BUILD;
    }

    /**
     * @return the duration of the video in milliseconds, 0 when it can't be read
     */
    public static long getVideoDuration(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(AppSheetApplication.getContext(), videoUri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration comes back as a decimal string of milliseconds; a non-numeric value
            // makes parseLong throw, and the catch below turns that into 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            Logger.logDebugException("failed to read video duration: " + videoUri, e);
            return 0;
        } finally {
            // release is wrapped because an exception thrown from a finally block would replace
            // the value already being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * @return the size in bytes of the file behind the path or URI, -1 when it can't be read
     */
    public static long fileSizeFromUri(Uri uri) {
        // With no scheme the URI is taken as a bare file path, and its length comes straight from
        // File without opening the file.
        if (uri.getScheme() == null) {
            return new File(uri.toString()).length();
        }
        InputStream is = StorageUtils.getInputStream(uri.toString());
        if (is == null) {
            return -1;
        }
        try {
            // The size is counted by reading the whole stream in 8 KB chunks, so the cost grows
            // with the file: 20,000 bytes are read as 8192 + 8192 + 3616.
            long size = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                size += read;
            }
            return size;
        } catch (Exception e) {
            Logger.logDebugException("failed to read file size: " + uri, e);
            return -1;
        } finally {
            // Once the stream is open it is closed on every path, including after a failed read.
            StorageUtils.tryCloseStream(is);
        }
    }

    public static String getStringWithAppName(int resId) {
        Context context = AppSheetApplication.getContext();
        // The resource is used as a format string whose single argument is the app's name from
        // R.string.app_name.
        return context.getString(resId, context.getString(R.string.app_name));
    }

    public static boolean isPdfUrl(String url) {
        // Only the URI's path is checked, after lowercasing: /docs/A.PDF counts, while a .pdf name
        // that appears only in the query string does not.
        String path = url == null ? null : Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".pdf");
    }

    /**
     * Drops the URI permission grants that a parsed intent could carry.
     */
    public static void sanitizeIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The selector is a separate Intent with flags of its own, so the same flags are cleared
        // there as well.
        intent.removeFlags(GRANT_FLAGS);
        if (intent.getSelector() != null) {
            intent.getSelector().removeFlags(GRANT_FLAGS);
        }
    }

    /**
     * @param theme the display theme as evaluateJavascript returns it, JSON-quoted
     */
    public static boolean isThemeDark(String theme) {
        // The JSON quotes are stripped before comparing: "\"Dark\"" becomes Dark, which matches
        // case-insensitively, and spaces left after stripping are trimmed.
        return theme != null && "dark".equalsIgnoreCase(theme.replace("\"", "").trim());
    }

    public static String[] unique(String[] items) {
        // Keeps the first occurrence of each value in its original order, so {a, b, a} gives {a,
        // b}; the array itself must not be null.
        return new LinkedHashSet<>(Arrays.asList(items)).toArray(new String[0]);
    }

    public static String stringifyCollection(Collection<?> collection) {
        // A null collection yields the text "null"; otherwise the result is the collection's own
        // toString, such as [a, b] for a list.
        return String.valueOf(collection);
    }

    /**
     * @return the file's bytes as base64, or null on failure
     */
    public static String getFileAsBase64String(Uri uri) {
        InputStream is = StorageUtils.getInputStream(uri.toString());
        if (is == null) {
            return null;
        }
        try {
            // The whole file is read into memory before it is encoded; NO_WRAP puts the result on
            // one line.
            return Base64.encodeToString(StorageUtils.readAll(is), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logDebugException("failed to read file: " + uri, e);
            return null;
        } finally {
            StorageUtils.tryCloseStream(is);
        }
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void run(Runnable runnable) {
        // A null runnable is skipped without error.
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * @return the display name of a content URI, else the last segment of the path
     */
    public static String fileNameFromUri(Uri uri) {
        // Only content URIs are queried for a display name. Other schemes, a null cursor, no rows,
        // a null name or a failed query all fall through to the last path segment, which can
        // itself be null.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = AppSheetApplication.getContext().getContentResolver()
                        .query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.logDebugException("failed to query file name: " + uri, e);
            } finally {
                // The cursor is closed on every path, including the early return of the name.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }
}
