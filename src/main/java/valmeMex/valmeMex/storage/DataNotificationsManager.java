package valmeMex.valmeMex.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Collects the silent sync messages ("APP_SYNC_REQUIRED") as remote changes per app guid and hands
 * them to the web app's listener. Until a listener is set the counts wait here; a message id seen
 * before is not counted again.
 */
public class DataNotificationsManager {

    private static final String APP_GUID_KEY = "appGuid";
    private static final String MESSAGE_ID_KEY = "messageId";

    private static final DataNotificationsManager INSTANCE = new DataNotificationsManager();

    private final Map<String, Integer> pendingChanges = new HashMap<>();
    private final Set<String> seenMessageIds = new HashSet<>();
    private DataNotificationListener listener;

    public interface DataNotificationListener {
        /**
         * @param remoteChanges the number of sync messages per app guid
         */
        void onNotificationReceived(Map<String, Integer> remoteChanges);
    }

    private DataNotificationsManager() {
    }

    public static DataNotificationsManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param data the message data, with the keys "appGuid" and "messageId"
     */
    public synchronized void notifyNotificationReceived(Map<String, String> data) {
        String appGuid = data.get(APP_GUID_KEY);
        String messageId = data.get(MESSAGE_ID_KEY);

        if (appGuid == null) {
            Logger.logDebug("DataNotificationsManager: sync message without an app guid");
            return;
        }
        // Set.add returns false for an id already stored, so a redelivered message is dropped.
        // Messages without an id are always counted. The set only grows.
        if (messageId != null && !seenMessageIds.add(messageId)) {
            Logger.logDebug("DataNotificationsManager: sync message already counted: " + messageId);
            return;
        }

        // With a listener, each message is reported on its own as {appGuid: 1}. Without one,
        // counts add up, e.g. three messages for g wait as {g: 3}.
        if (listener != null) {
            listener.onNotificationReceived(Collections.singletonMap(appGuid, 1));
        } else {
            pendingChanges.merge(appGuid, 1, Integer::sum);
        }
    }

    /**
     * The changes that arrived before go to the listener at once; later ones go straight to it.
     */
    public synchronized void setDataNotificationListener(DataNotificationListener listener) {
        // The listener is called while this object's lock is held, so it must not wait on another
        // thread that calls into this manager.
        this.listener = listener;
        if (listener != null && !pendingChanges.isEmpty()) {
            // The counts are copied before clearing so the listener still has them after the
            // pending map is emptied.
            Map<String, Integer> changes = new HashMap<>(pendingChanges);
            pendingChanges.clear();
            listener.onNotificationReceived(changes);
        }
    }
}
