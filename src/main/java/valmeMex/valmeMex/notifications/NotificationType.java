package valmeMex.valmeMex.notifications;

/**
 * The kinds of messages an app sends to this device; each has its own topic per app.
 */
public enum NotificationType {
    /** The UI notifications topic: messages shown as push notifications. */
    UI("ui"),
    /** Silent sync messages: handed to the web app, nothing is shown. */
    DATA("data");

    private final String topicSuffix;

    NotificationType(String topicSuffix) {
        this.topicSuffix = topicSuffix;
    }

    /**
     * Package-private. The suffix ends every topic name of this type, so changing it moves devices
     * to a different topic.
     */
    String getTopicSuffix() {
        return topicSuffix;
    }
}
