package valmeMex.valmeMex.activities;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.*;
import com.google.firebase.messaging.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;
import java.util.*;
import okhttp3.mockwebserver.*;
import valmeMex.valmeMex.notifications.*;
import valmeMex.valmeMex.storage.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends BridgeTestBase {
    Context ctx = RuntimeEnvironment.getApplication();
    FirebaseMessaging fm = FirebaseMessaging.getInstance();

    @Before
    public void reset() {
        org.robolectric.util.ReflectionHelpers.setStaticField(FirebaseTokenContainer.class, "instance", null);
        topics().forEach(fm::unsubscribeFromTopic);
    }

    MyFirebaseMessagingService svc() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    Set<String> topics() {
        return fm.getSubscribedTopics();
    }

    boolean has(String... g) {
        return topics().containsAll(FirebaseTopicGenerator.convertAppGuidsToTopics(List.of(g)));
    }

    boolean none(String g) {
        return Collections.disjoint(topics(), FirebaseTopicGenerator.getTopicsForAppGuid(g));
    }

    @Test
    public void newToken() {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("setOnTokenRefreshListener", "f");
        assertTrue(topics().isEmpty());
        svc().onNewToken("t1");
        waitUntil(() -> "(f)('t1', 'true', 'APP_GUID_PLACEHOLDER')".equals(lastEvaluatedJavascript()));
        assertEquals("t1", ctx.getSharedPreferences("firebase_token", 0).getString("token", null));
        assertEquals(Set.of("all", "android", "whitelabel-test", "app-00000000-0000-0000-0000-000000000000-ui"), topics());
    }

    @Test
    public void notificationOpensItsApp() {
        var s = svc();
        for (String g : List.of("g7", "g8"))
            s.onMessageReceived(new RemoteMessage(g, Map.of("isNotification", "true", "name", "OPEN_APP", "appGuid", g),
                new RemoteMessage.Notification("T" + g, "B")));
        var nm = ctx.getSystemService(NotificationManager.class);
        var all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        Intent i = null;
        for (var n : all) {
            i = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals("T" + i.getStringExtra("appGuid"), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("B", n.extras.getString(Notification.EXTRA_TEXT));
            assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        }
        assertEquals(MainActivity.class.getName(), ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        launch(i);
        assertTrue(lastLoadedUrl().contains("&from=" + i.getStringExtra("appGuid") + "&"));
    }

    @Test
    public void syncMessageWaitsForListener() {
        launch();
        callBridge("setDataNotificationListener", "f");
        controller.destroy();
        launch();
        callBridge("onJavaScriptLoaded");
        svc().onMessageReceived(new RemoteMessage("s" + System.nanoTime(), Map.of("name", "APP_SYNC_REQUIRED", "appGuid", "g5"), null));
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        callBridge("setDataNotificationListener", "f");
        assertEquals("(f)('{\\\"g5\\\":1}')", lastEvaluatedJavascript());
    }

    @Test
    public void subscribeToApps() {
        svc().onNewToken("t0");
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("subscribeToApps", "gal", "[\"g1\",\"g2\",\"g1\"]");
        waitUntil(() -> has("g1", "g2") && lastEvaluatedJavascript().contains("Subscription', {\"count\":2}"));
        callBridge("subscribeToApps", "gal", "[\"g2\",\"g3\"]");
        waitUntil(() -> has("g2", "g3") && none("g1") && lastEvaluatedJavascript().contains("{\"count\":1}"));
        callBridge("subscribeToApps", "gal", "{}");
        controller.destroy();
        launch();
        assertTrue(has("g2", "g3"));
        callBridge("subscribeToApps", "gal", "[\"g3\"]");
        waitUntil(() -> none("g2") && has("g3"));
    }

    @Test
    public void currentAppGuid() throws Exception {
        var server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        System.setProperty("valmeMex.apiBaseUrl", "http://127.0.0.1:" + server.getPort());
        try {
            svc().onNewToken("t0");
            launch();
            callBridge("setCurrentAppGuid", "g9", true);
            waitUntil(() -> has("g9"));
            assertEquals("/api/shortcutinfo/g9", server.takeRequest(5, SECONDS).getPath());
            callBridge("subscribeToApps", "g9", "[]");
            waitUntil(() -> none("g9"));
            callBridge("setCurrentAppGuid", "g9", true);
            assertTrue(none("g9"));
        } finally {
            System.clearProperty("valmeMex.apiBaseUrl");
            server.shutdown();
        }
    }

    @Test
    public void connectivityListener() {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("setOnNetworkConnectivityChangedListener", "f");
        for (String s : List.of("DISCONNECTED", "CONNECTED")) {
            shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.valueOf(s), 1, 0, true, State.valueOf(s)));
            ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleMainLooper();
            assertEquals("(f)(" + s.equals("CONNECTED") + ")", lastEvaluatedJavascript());
        }
    }
}
