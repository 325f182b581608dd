package valmeMex.valmeMex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out notification ids from a counter kept in SharedPreferences, so ids stay fresh across
 * runs and earlier notifications are not replaced.
 */
public class NotificationIdManager {

    private static final String PREFERENCES_NAME = "notification_ids";
    private static final String NEXT_ID_KEY = "next_id";

    private NotificationIdManager() {
    }

    /**
     * Synchronized so two callers never read the same counter value and get the same id. apply
     * writes to disk in the background.
     */
    public static synchronized int getNextIntegerId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The first id is 0, and each call adds one. After Integer.MAX_VALUE the stored value
        // wraps to Integer.MIN_VALUE.
        int id = preferences.getInt(NEXT_ID_KEY, 0);
        preferences.edit().putInt(NEXT_ID_KEY, id + 1).apply();
        return id;
    }
}
