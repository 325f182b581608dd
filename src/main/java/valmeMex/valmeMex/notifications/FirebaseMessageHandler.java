package valmeMex.valmeMex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.DataNotificationsManager;

/**
 * Handles converting a GCM message to displayable content for our notification system
 */
class FirebaseMessageHandler {
    private final Context context;

    private static final String DEFAULT_CHANNEL_ID = "channel";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_NAME = "Miscellaneous";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION = "AppSheet notifications";

    FirebaseMessageHandler(Context context) {
        this.context = context;

        // Channels exist only from Android O. Creating one with an existing id is safe to repeat,
        // so every handler instance calls this.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(manager != null) {
                final NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_USER_VISIBLE_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(Color.BLUE);
                channel.setVibrationPattern(new long[]{ 250, 250, 250, 250 });
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * All failures are swallowed and logged, so one bad message never crashes the messaging
     * service.
     */
    void handleDisplayPushNotification(final RemoteMessage message) {
        try {
            if( tryHandleSilentNotification(message) ) {
                //if the notifications can be consumed silently then don't generate a push notification
                return;
            }

            // A fresh id per notification keeps earlier notifications from being replaced.
            int notifCounter = NotificationIdManager.getNextIntegerId(context);
            handleDisplayPushNotification(notifCounter, message);
        } catch (Exception e) {
            Logger.logDebugException("failed to process remote notification", e);
        }
    }

    private boolean tryHandleSilentNotification( final RemoteMessage message ) {
        final Map<String, String> data = message.getData();

        // messages that don't match a silent message type are shown as push notifications
        boolean silentMessageFound = false;

        // The type is read from the "name" data key. Sync messages get the message id added and
        // are handed to the data manager, and no notification is posted.
        if( "APP_SYNC_REQUIRED".equals( message.getData().get( ConvertedNotification.TYPE_KEY ) ) ) {
            data.put("messageId", message.getMessageId());
            DataNotificationsManager.getInstance().notifyNotificationReceived(data);
            silentMessageFound = true;
        }

        return silentMessageFound;
    }

    private void handleDisplayPushNotification(int notifCounter, final RemoteMessage message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Instantiate the particular intent that should be called from
        // the notification
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://"));

        // Pass the message data along as extras of the intent
        Map<String, String> data = message.getData();

        for (String key : data.keySet()) {
            notificationIntent.putExtra(key, data.get(key));
        }

        // Set the pending intent that should be associated with the notification;
        // it opens the intent we just constructed
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notifCounter,
                notificationIntent,
                0);

        // A data-only message carries its title and body in the data payload
        RemoteMessage.Notification notificationPart = message.getNotification();
        String title = notificationPart != null ? notificationPart.getTitle() : data.get(ConvertedNotification.TITLE_KEY);
        String body = notificationPart != null ? notificationPart.getBody() : data.get(ConvertedNotification.MESSAGE_KEY);

        // Create a notification with our custom built NotificationID (notifCounter),
        // auto cancel (tapping the notification dismisses it),
        // and the title and body of the message
        Notification notification = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ContextCompat.getColor(context, R.color.appsheetLogoColor))
                .setLights(Color.BLUE, 250, 250)
                .setVibrate(new long[] { 250, 250, 250, 250 })
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();

        try {
            notificationManager.notify(notifCounter, notification);
            Logger.logDebug("notifying notification with id: " + notifCounter);
        } catch (Exception e) {
            Logger.logDebugException("failed to show notification", e);
        }
    }

    /**
     * TYPE_KEY, and TITLE_KEY and MESSAGE_KEY for a data-only message, are the keys read in this class.
     */
    private static class ConvertedNotification {
        // Keys of the message data payload
        static final String TITLE_KEY = "title";
        static final String MESSAGE_KEY = "message";
        static final String URI_KEY = "uri";
        static final String APP_GUID_KEY = "appGuid";
        static final String TYPE_KEY = "name";
    }
}
