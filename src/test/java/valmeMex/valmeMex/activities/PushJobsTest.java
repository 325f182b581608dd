/*
 * Robolectric tests that drive the app's Firebase messaging service and its JavaScript bridge.
 * Each test then reads back the posted notifications, the Firebase topic set and the JavaScript
 * last evaluated in the WebView. Before each test the token container's static field is cleared
 * and every subscribed topic is dropped, so no subscription carries from one test into the next.
 * Topic checks don't spell out topic strings for guids. They compare the subscribed set with what
 * FirebaseTopicGenerator derives from the guids.
 */
package valmeMex.valmeMex.activities;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.MyFirebaseMessagingService;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends BridgeTestBase {

    /**
     * The notification manager, shared preferences, package manager and broadcast receivers are
     * all read from this application.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTokenAndTopics() {
        // Setting the static field named instance to null means no container object from an
        // earlier test is still held there.
        ReflectionHelpers.setStaticField(FirebaseTokenContainer.class, "instance", null);
        // Unsubscribing from every topic currently subscribed leaves the set empty. The second
        // test asserts that empty set before any token arrives.
        subscribedTopics().forEach(FirebaseMessaging.getInstance()::unsubscribeFromTopic);
    }

    private MyFirebaseMessagingService startMessagingService() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private Set<String> subscribedTopics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /**
     * True only when every topic derived from all the given guids is subscribed. containsAll on an
     * empty topic list is true, so calling it with no guids always passes.
     */
    private boolean isSubscribedTo(String... appGuids) {
        return subscribedTopics().containsAll(FirebaseTopicGenerator.convertAppGuidsToTopics(List.of(appGuids)));
    }

    /**
     * True when none of the guid's topics is still subscribed. A guid that maps to no topics
     * counts as unsubscribed.
     */
    private boolean isUnsubscribedFrom(String appGuid) {
        return Collections.disjoint(subscribedTopics(), FirebaseTopicGenerator.getTopicsForAppGuid(appGuid));
    }

    @Test
    public void notificationsShowTheirMessageAndEachOpensItsOwnApp() {
        // Two messages for two apps. The first carries a notification payload. The second carries
        // its title and text only as data entries. Both must still produce a notification.
        MyFirebaseMessagingService messagingService = startMessagingService();
        messagingService.onMessageReceived(new RemoteMessage("g7",
                Map.of("isNotification", "true", "name", "OPEN_APP", "appGuid", "g7"), new RemoteMessage.Notification("g7", "Body")));
        // A data-only message
        messagingService.onMessageReceived(new RemoteMessage("g8",
                Map.of("isNotification", "true", "name", "OPEN_APP", "appGuid", "g8", "title", "g8", "message", "Body"), null));
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        // Two notifications, one per message, so the second does not replace the first.
        assertEquals(2, notifications.size());
        Intent openIntent = null;
        for (Notification notification : notifications) {
            openIntent = shadowOf(notification.contentIntent).getSavedIntent();
            // The saved open intent's appGuid extra must equal the notification title. Here g7
            // opens g7 and g8 opens g8.
            assertEquals(openIntent.getStringExtra("appGuid"), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
            // A notification on a channel that was never created would fail here.
            assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        }
        // openIntent holds the intent from the last notification in the loop. Any one of them is
        // enough to check that it resolves to MainActivity.
        assertEquals(MainActivity.class.getName(),
                application.getPackageManager().resolveActivity(openIntent, 0).activityInfo.name);
        launch(openIntent);
        // The page URL must carry the guid as a from parameter bounded by ampersands, for example
        // "&from=g8&".
        assertTrue(lastLoadedUrl().contains("&from=" + openIntent.getStringExtra("appGuid") + "&"));
    }

    @Test
    public void subscriptionsFollowTheNewTokenTheListedAppsAndTheCurrentApp() {
        // No API server: the current app's shortcut request fails at once
        System.setProperty(API_BASE_URL_SETTING, "http://127.0.0.1:1");
        // The finally block clears the API setting even when an assertion fails, so later tests
        // don't inherit the dead address.
        try {
            launch();
            callBridge("onJavaScriptLoaded");
            callBridge("setOnTokenRefreshListener", "f");
            assertTrue(subscribedTopics().isEmpty());
            startMessagingService().onNewToken("token1");
            // The listener registered as f gets the token, the string 'true' and the default app
            // guid.
            waitUntil(() -> ("(f)('token1', 'true', '" + DEFAULT_APP_GUID + "')").equals(lastEvaluatedJavascript()));
            // The token is persisted under key token in the firebase_token preferences.
            assertEquals("token1", application.getSharedPreferences("firebase_token", 0).getString("token", null));
            assertEquals(Set.of("all", "android", "whitelabel-test", "app-00000000-0000-0000-0000-000000000000-ui"),
                    subscribedTopics());
            // g1 appears twice but counts once, so the Subscription event reports 2 for g1 and g2.
            callBridge("subscribeToApps", "gallery", "[\"g1\",\"g2\",\"g1\"]");
            waitUntil(() -> isSubscribedTo("g1", "g2") && lastEvaluatedJavascript().contains("Subscription', {\"count\":2}"));
            // Not a JSON array: nothing changes; the stored list outlives the page
            callBridge("subscribeToApps", "gallery", "{}");
            // Destroying and relaunching the page proves the stored list is not held by the page
            // itself.
            controller.destroy();
            launch();
            callBridge("onJavaScriptLoaded");
            // The list stored before the relaunch was [g1, g2]. Against the new [g2, g3], g1 is
            // dropped, g3 is added and the event reports a count of 1.
            callBridge("subscribeToApps", "gallery", "[\"g2\",\"g3\"]");
            waitUntil(() -> isSubscribedTo("g2", "g3") && isUnsubscribedFrom("g1")
                    && lastEvaluatedJavascript().contains("{\"count\":1}"));
            // The current app is subscribed as a gallery of its own
            callBridge("setCurrentAppGuid", "g9", true);
            waitUntil(() -> isSubscribedTo("g9"));
            // An empty list for the gallery named g9 removes the current app's own subscription.
            callBridge("subscribeToApps", "g9", "[]");
            waitUntil(() -> isUnsubscribedFrom("g9"));
            callBridge("setCurrentAppGuid", "g9", true);
            // This is checked at once, without waiting. Repeating setCurrentAppGuid for g9 must
            // not subscribe it again.
            assertTrue(isUnsubscribedFrom("g9"));
        } finally {
            System.clearProperty(API_BASE_URL_SETTING);
        }
    }

    @Test
    public void closedPageHearsNothingAndTheNextPageHearsSyncsAndConnectivityOnce() {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("setDataNotificationListener", "closedPageListener");
        callBridge("setOnNetworkConnectivityChangedListener", "closedPageListener");
        WebView closedPageWebView = webView();
        String closedPageJavascript = lastEvaluatedJavascript();
        controller.destroy();
        launch();
        callBridge("onJavaScriptLoaded");
        startMessagingService().onMessageReceived(
                new RemoteMessage("sync" + System.nanoTime(), Map.of("name", "APP_SYNC_REQUIRED", "appGuid", "g5"), null));
        // APP_SYNC_REQUIRED without an isNotification entry posts no notification.
        assertTrue(shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        callBridge("setDataNotificationListener", "f");
        // The sync that arrived before any listener is delivered when f registers. It comes as a
        // JSON map from guid to count, here g5 to 1.
        assertEquals("(f)('{\\\"g5\\\":1}')", lastEvaluatedJavascript());
        callBridge("setOnNetworkConnectivityChangedListener", "f");
        // A null active network makes the broadcast report offline, hence f(false).
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        application.sendBroadcast(connectivityChange);
        idleMainLooper();
        assertEquals("(f)(false)", lastEvaluatedJavascript());
        assertEquals(closedPageJavascript, shadowOf(closedPageWebView).getLastEvaluatedJavascript());
        // Exactly one receiver answers the connectivity action, so the closed page's receiver is
        // no longer registered alongside the new one.
        assertEquals(1, shadowOf(application).getReceiversForIntent(connectivityChange).size());
    }
}
