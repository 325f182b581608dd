// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no package
// registry reachable from this build serves. Written from this app's callers; only the members they
// call. Nothing delivers messages by itself: whoever delivers one calls onNewToken/onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that receives new tokens and messages; subclasses override the callbacks.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
