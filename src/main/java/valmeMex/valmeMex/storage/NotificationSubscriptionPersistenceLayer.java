package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores which apps each gallery (or app) wants notifications for, in the table
 * subscription(gallery, appguid), and works out which topics change when that set changes.
 */
public class NotificationSubscriptionPersistenceLayer {

    private final AppSheetDatabaseOpenHelper helper;

    public NotificationSubscriptionPersistenceLayer(Context context) {
        // The application context keeps the helper from holding on to an activity.
        helper = new AppSheetDatabaseOpenHelper(context.getApplicationContext());
    }

    /**
     * The apps that were subscribed and no longer are, and the newly subscribed ones.
     */
    public static class SubscriptionDelta {
        private final List<String> toSubscribeTo;
        private final List<String> toUnsubscribeFrom;

        SubscriptionDelta(List<String> toSubscribeTo, List<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        public List<String> getToSubscribeTo() {
            return toSubscribeTo;
        }

        public List<String> getToUnsubscribeFrom() {
            return toUnsubscribeFrom;
        }
    }

    /**
     * Replaces the apps stored for the gallery with the given ones.
     *
     * @return the apps not stored for the gallery before (to subscribe to), and the apps dropped
     * from it (to unsubscribe from) unless another gallery still holds them, since a topic is
     * subscribed once per device
     */
    public synchronized SubscriptionDelta updateSubscriptionsInDatabase(String gallery, List<String> appGuids) {
        SQLiteDatabase database = helper.getWritableDatabase();
        List<String> toSubscribeTo = new ArrayList<>();
        List<String> toUnsubscribeFrom = new ArrayList<>();

        // The read of the stored set and all inserts and deletes run in one transaction. A failing
        // step rolls everything back and throws, so no delta is returned.
        database.beginTransaction();
        try {
            // LinkedHashSet keeps query order, so toUnsubscribeFrom follows it.
            Set<String> stored = new LinkedHashSet<>();
            try (Cursor cursor = database.rawQuery("select appguid from subscription where gallery = ?", new String[] { gallery })) {
                while (cursor.moveToNext()) {
                    stored.add(cursor.getString(0));
                }
            }

            for (String appGuid : appGuids) {
                if (!stored.contains(appGuid)) {
                    // A guid is listed even when another gallery already holds it. A guid repeated
                    // in appGuids is inserted once but listed twice.
                    database.execSQL("insert or ignore into subscription (gallery, appguid) values (?, ?)", new Object[] { gallery, appGuid });
                    toSubscribeTo.add(appGuid);
                }
            }
            for (String appGuid : stored) {
                if (!appGuids.contains(appGuid)) {
                    database.execSQL("delete from subscription where gallery = ? and appguid = ?", new Object[] { gallery, appGuid });
                    // Counted after the delete, so only other galleries' rows remain. These
                    // include an app's own row from subscribeForNotifications. 0 means no one
                    // holds the app any more.
                    long stillHeld = DatabaseUtils.queryNumEntries(database, "subscription", "appguid = ?", new String[] { appGuid });
                    if (stillHeld == 0) {
                        toUnsubscribeFrom.add(appGuid);
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return new SubscriptionDelta(toSubscribeTo, toUnsubscribeFrom);
    }

    /**
     * Stores the app as wanting its own notifications (a row with gallery = the app's guid).
     */
    public synchronized void subscribeForNotifications(String appGuid) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // Because of the composite key, repeating this call changes nothing.
        database.execSQL("insert or ignore into subscription (gallery, appguid) values (?, ?)", new Object[] { appGuid, appGuid });
    }
}
