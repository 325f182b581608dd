// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no package
// registry reachable from this build serves. Written from this app's callers; only the members they
// call. A message is built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A received message: its id, its data payload and an optional notification part.
 */
public class RemoteMessage {

    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param notification the shown part of the message, or null for a data-only message
     */
    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.data = new HashMap<>(data);
        this.notification = notification;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the data payload; it can be changed
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * @return the notification part, or null
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
