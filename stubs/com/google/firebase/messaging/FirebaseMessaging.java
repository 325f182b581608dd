// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no package
// registry reachable from this build serves. Written from this app's callers; only the members they
// call. No messaging server is contacted: the subscribed topics are kept here so a run can read them.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    /** The scope of messaging tokens, as the instance id asks for it. */
    public static final String INSTANCE_ID_SCOPE = "FCM";

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> subscribedTopics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firebase, returns no Task and only records the topic locally.
     */
    public synchronized void subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        subscribedTopics.remove(topic);
    }

    /**
     * @return a copy of the topics this device is subscribed to, in the order of subscription
     */
    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(subscribedTopics);
    }
}
