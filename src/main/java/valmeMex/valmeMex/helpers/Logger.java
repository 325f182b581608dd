/*
 * Sends debug and error messages to Android's log, under the AppSheet tag unless another tag is
 * given.
 */
package valmeMex.valmeMex.helpers;

import android.util.Log;

public final class Logger {

    private static final String TAG = "AppSheet";

    private Logger() {
    }

    public static void logDebug(String message) {
        logDebug(TAG, message);
    }

    public static void logDebug(String tag, String message) {
        // A null message is logged as the text null.
        Log.d(tag, String.valueOf(message));
    }

    public static void logDebugException(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
