/*
 * Subscribes or unsubscribes this device to Firebase Cloud Messaging topics through one lazily
 * created shared instance. Every request waits on FirebaseTokenContainer until a token exists,
 * then calls FirebaseMessaging once per topic and logs each result.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/**
 * Subscribes or Unsubscribes the local device to a list of specified topics
 */

public class FirebaseTopicSubscriber {

    /**
     * Created on the first getInstance call; the synchronized accessor keeps two threads from each
     * building one.
     */
    private static FirebaseTopicSubscriber instance;

    private List<String> defaultTopics;
    private List<String> specificTopics;

    /**
     * The default topics are fixed. The specific list holds a test topic and the UI-notification
     * topic generated from one fixed app GUID.
     */
    private FirebaseTopicSubscriber() {
        defaultTopics = Arrays.asList("all", "android");
        specificTopics = new ArrayList<>();
        specificTopics.add("whitelabel-test");

        // UI notifications topic of a specific app
        specificTopics.add(
                FirebaseTopicGenerator.convertAppGuidToTopic(
                        "00000000-0000-0000-0000-000000000000",
                        NotificationType.UI));
    }

    public static synchronized FirebaseTopicSubscriber getInstance() {
        if (instance == null) {
            instance = new FirebaseTopicSubscriber();
        }
        return instance;
    }

    /**
     * Each list goes through subscribeToTopics separately, and each waits for the token on its
     * own.
     */
    public void subscribeToDefaultTopics(Context context) {
        subscribeToTopics(context, defaultTopics);
        subscribeToTopics(context, specificTopics);
    }

    public void subscribeToTopics(final Context context, final Collection<String> topics) {
        // An empty collection returns before touching the token container, so no listener is
        // registered.
        if (topics.size() == 0) {
            return;
        }

        FirebaseTokenContainer tokenContainer = FirebaseTokenContainer.getInstance(context);
        // Subscription is deferred until a token is available; the token value itself is not used
        // by the loop.
        tokenContainer.waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for (String topic : topics) {
                    // Each topic has its own try, so one failing subscription does not stop the
                    // rest.
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        Logger.logDebug("subscribed to firebase topic: " + topic);
                    } catch (Exception e) {
                        Logger.logDebugException("failed to subscribe to firebase topic: " + topic, e);
                    }
                }
            }
        });
    }

    /**
     * Mirrors subscribeToTopics, with the same empty-collection shortcut and the same per-topic
     * error handling.
     */
    public void unsubscribeFromTopics(final Context context, final Collection<String> topics) {
        if (topics.size() == 0) {
            return;
        }

        FirebaseTokenContainer tokenContainer = FirebaseTokenContainer.getInstance(context);
        tokenContainer.waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for (String topic : topics) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Logger.logDebug("unsubscribed from firebase topic: " + topic);
                    } catch (Exception e) {
                        Logger.logDebugException("failed to unsubscribe from firebase topic: " + topic, e);
                    }
                }
            }
        });
    }
}
