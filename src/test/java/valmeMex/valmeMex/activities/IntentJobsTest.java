package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;

import java.lang.reflect.*;

import okhttp3.mockwebserver.*;

import org.junit.*;

import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.util.SharedPrefUtils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

public class IntentJobsTest extends BridgeTestBase {
    static final String G = "8c3b0d0e-0000-4000-8000-000000000001", H = MainActivity.getAppSheetHost(),
            D = "APP_GUID_PLACEHOLDER", P = "valmeMex.apiBaseUrl", N = "isNotification";
    final MockWebServer s = new MockWebServer();

    @Before
    public void up() throws Exception {
        ((QueueDispatcher) s.getDispatcher()).setFailFast(true);
        s.start();
        System.setProperty(P, "http://127.0.0.1:" + s.getPort());
        Field f = EventLogManager.class.getDeclaredField("listener");
        f.setAccessible(true);
        f.set(EventLogManager.getInstance(), null);
    }

    @After
    public void down() throws Exception {
        System.clearProperty(P);
        InstallReferrerClient.setInstallReferrerForTest(null);
        s.shutdown();
    }

    static Intent view(String u) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(u));
    }

    static Intent ex(String... kv) {
        Intent i = view("appsheet://");
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    void app(String g, String hash) {
        String u = lastLoadedUrl();
        assertTrue(u, u.startsWith(H + "?appver=") && u.contains("&from=" + g + "&") && u.endsWith("&whitelabel=true" + hash));
    }

    void shortcut() throws Exception {
        assertEquals("/api/shortcutinfo/" + G, s.takeRequest(10, SECONDS).getPath());
    }

    @Test
    public void linksAndNewIntentOpenAppWithHash() {
        launch(view("appsheet://app?appGuid=" + G + "#view"));
        app(G, "#view");
        launch(view(H + "/start/" + G + "#view"));
        app(G, "#view");
        launch();
        controller.newIntent(view("appsheet://app?appGuid=" + G + "#v"));
        idleMainLooper();
        app(G, "#v");
    }

    @Test
    public void notificationTaps() {
        launch(ex(N, "true", "name", "OPEN_APP", "appGuid", G));
        app(G, "");
        launch(ex(N, "true", "name", "DEEP_LINK", "appGuid", G, "hashState", "#v"));
        app(G, "#v");
        launch(ex(N, "true", "name", "DEEP_LINK", "appGuid", G, "hashState", "view"));
        app(G, "");
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Invalid deep link."));
    }

    @Test
    public void urlAndReturnTicketOnlyUnderHost() {
        launch(ex("url", H + "/x"));
        assertEquals(H + "/x", lastLoadedUrl());
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), H + "/x");
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());
        launch(view("appsheet://login?returnticket=" + H + "/t"));
        assertEquals(H + "/t", lastLoadedUrl());
        launch(ex("url", "https://evil.example/x"));
        app(D, "");
        launch(view("appsheet://login?returnticket=https://evil.example/t"));
        app(D, "");
    }

    @Test
    public void appIdTemplateAndShortcutLink() throws Exception {
        launch(ex("appid", "a"));
        app("a", "");
        launch(ex("template", "b"));
        app("b", "");
        launch(view("appsheet://?appId=c&createShortcut=false"));
        app("c", "");
        callBridge("onJavaScriptLoaded");
        assertEquals("window.onNativeEvent && window.onNativeEvent('ShortcutAppStart', {});", lastEvaluatedJavascript());
        launch(ex("appid", G).putExtra("createShortcut", true));
        app(G, "");
        shortcut();
        launch(ex("template", G).putExtra("createShortcut", true));
        shortcut();
    }

    @Test
    public void installReferrer() throws Exception {
        launch();
        app(D, "");
        InstallReferrerClient.setInstallReferrerForTest("utm_source=" + G + "&utm_medium=x");
        launch();
        app(G, "");
        assertEquals(G, SharedPrefUtils.getInstance().getReferrerGuid());
        shortcut();
    }

    @Test
    public void laterLaunchStartsStoredReferrer() {
        SharedPrefUtils.getInstance().setReferrerGuid(G);
        launch();
        app(G, "");
    }

    void bg(String m) {
        callBridgeOnItsThread(m, G, "#x");
        String u = lastLoadedUrl();
        idleMainLooper();
        assertNotEquals(u, lastLoadedUrl());
        app(G, "#x");
    }

    @Test
    public void bridgeNavigation() throws Exception {
        launch();
        bg("navigateToApp");
        assertTrue(lastLoadedUrl().contains("closeAfterSync=false"));
        bg("navigateToAppAndCloseAfterSync");
        assertTrue(lastLoadedUrl().contains("closeAfterSync=true"));
        activity.onBackPressed();
        assertTrue(lastEvaluatedJavascript().contains("JeeneeAndroid.goBack(true)"));
        shadowOf(webView()).setCanGoBack(true);
        callBridge("goBack", true);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertNull(getLatestAlertDialog());
        shadowOf(webView()).setCanGoBack(false);
        callBridge("goBack", true);
        getLatestAlertDialog().dismiss();
        callBridge("goBack", false);
        getLatestAlertDialog().getButton(-1).performClick();
        idleMainLooper();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        callBridge("closeAppSheet", "");
        assertTrue(activity.isFinishing());
    }
}
