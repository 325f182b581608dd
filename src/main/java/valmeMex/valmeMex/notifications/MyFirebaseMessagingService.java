/*
 * Receives Firebase Cloud Messaging callbacks. On creation it builds the message handler and
 * queues subscription to the default topics. On a new token it resolves and stores the token, and
 * it passes each incoming message to the handler for display.
 */
package valmeMex.valmeMex.notifications;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import valmeMex.valmeMex.helpers.GenericBackgroundThread;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/*
 * Service that creates the FirebaseMessageHandler to consume Firebase messages.
 * Also subscribes the device to the default topics when the service is created.
 * */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MyFirebaseMessagingService";
    private FirebaseMessageHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler is built before any message can arrive; topic subscription is queued on the
        // background thread because it waits for a token.
        handler = new FirebaseMessageHandler(this);
        //GCM topic subscription
        GenericBackgroundThread.getInstance().postWork(()->FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this));
        Logger.logDebug(TAG, "starting firebase messaging service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "destroying firebase messaging service");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // On a background thread, fetch the token for the default sender id
        // (falling back to the given token) and store it
        GenericBackgroundThread.getInstance().postWork(()-> {
            String refreshedToken = token;
            String senderID = "";

            // getIdentifier returns 0 when the resource is absent, in which case the token passed
            // in is kept.
            int resourceID = getResources().getIdentifier("gcm_defaultSenderId", "string", getPackageName());
            if( resourceID != 0 ) {
                try {
                    senderID = getResources().getString(resourceID);
                    // This is a blocking token request for that sender; if it throws IOException,
                    // refreshedToken still holds the token passed to onNewToken.
                    refreshedToken = FirebaseInstanceId.getInstance().getToken(senderID, FirebaseMessaging.INSTANCE_ID_SCOPE);
                    Logger.logDebug("Got new FCM token for SenderID: "+senderID);
                } catch ( IOException io) {
                    Logger.logDebugException("",io);
                }
            }

            Logger.logDebug(TAG, "Refreshed firebase token");

            // Only a non-empty token is stored, so an empty result leaves the container untouched.
            if(!TextUtils.isEmpty(refreshedToken)) {
                FirebaseTokenContainer.getInstance(this).updateToken(this, refreshedToken);
            }
        });

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

            Logger.logDebug(TAG, "received message: " + message.getMessageId());
            // The handler decides whether a message is consumed silently as a sync notice or shown
            // as a notification.
            handler.handleDisplayPushNotification(message);
    }
}
