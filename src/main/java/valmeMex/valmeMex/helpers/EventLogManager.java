package valmeMex.valmeMex.helpers;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports native events to the web app. Each event becomes one line of Javascript:
 * <code>window.onNativeEvent &amp;&amp; window.onNativeEvent('&lt;EventName&gt;', {...});</code>
 * Events logged before the web app is ready wait, in order, until a listener is set.
 */
public class EventLogManager {

    private static final EventLogManager INSTANCE = new EventLogManager();

    /**
     * The events are guarded by the instance lock, like listener, and kept in logging order.
     */
    private final List<String> pendingEvents = new ArrayList<>();
    private EventLogListener listener;

    public interface EventLogListener {
        void onEventLogged(String javascript);
    }

    private EventLogManager() {
    }

    public static EventLogManager getInstance() {
        return INSTANCE;
    }

    /**
     * An app was started from a homescreen shortcut.
     */
    public void logShortcutAppStartEvent() {
        logEvent("ShortcutAppStart", new JsonObject());
    }

    /**
     * A video was taken with the camera or chosen from the gallery.
     */
    public void logVideoTakenEvent(boolean fromGallery, long seconds, long bytes, boolean tooLong) {
        JsonObject params = new JsonObject();
        params.addProperty("fromGallery", fromGallery);
        params.addProperty("seconds", seconds);
        params.addProperty("bytes", bytes);
        params.addProperty("tooLong", tooLong);
        logEvent("VideoTaken", params);
    }

    /**
     * Notifications were turned on for this many apps.
     */
    public void logAppSubscriptionEvent(int count) {
        JsonObject params = new JsonObject();
        params.addProperty("count", count);
        logEvent("AppSubscription", params);
    }

    /**
     * Hands the waiting events to the listener, in order; later events go straight to it. With
     * null, later events wait for the next listener.
     */
    public synchronized void setEventLogListener(EventLogListener listener) {
        this.listener = listener;
        if (listener != null) {
            for (String javascript : pendingEvents) {
                // The listener is called with the lock held, so it must not wait on a thread that
                // logs events.
                listener.onEventLogged(javascript);
            }
            pendingEvents.clear();
        }
    }

    private synchronized void logEvent(String eventName, JsonObject params) {
        // eventName goes between quotes unescaped, so it must be a constant without quotes. params
        // is JSON, which is valid Javascript. Example: window.onNativeEvent &&
        // window.onNativeEvent('AppSubscription', {"count":2}); The && guard makes the line do
        // nothing before the page defines onNativeEvent.
        String javascript = "window.onNativeEvent && window.onNativeEvent('" + eventName + "', " + params + ");";
        Logger.logDebug("EventLogManager: " + javascript);
        if (listener != null) {
            listener.onEventLogged(javascript);
        } else {
            pendingEvents.add(javascript);
        }
    }
}
