/*
 * Drives MainActivity with view links, notification taps, launch extras, an install referrer and
 * bridge calls, then checks which start URL the WebView loads and what follows. A local
 * MockWebServer stands in for the API. Before each test it is started and the API base URL system
 * property is pointed at its port. After each test the property and the test install referrer are
 * cleared and the server is shut down. The shared start-URL and shortcut checks let each test
 * chain several launches in a row.
 */
package valmeMex.valmeMex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.util.SharedPrefUtils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

public class IntentJobsTest extends BridgeTestBase {

    /**
     * Read once; every accepted start URL and trusted page in these tests must begin with this
     * host.
     */
    private static final String APP_SHEET_HOST = MainActivity.getAppSheetHost();

    private final MockWebServer apiServer = new MockWebServer();

    @Before
    public void startApiServer() throws Exception {
        ((QueueDispatcher) apiServer.getDispatcher()).setFailFast(true);
        apiServer.start();
        // Set only after start(), because the port is known only then.
        System.setProperty(API_BASE_URL_SETTING, "http://127.0.0.1:" + apiServer.getPort());
        EventLogManager.getInstance().setEventLogListener(null);
    }

    @After
    public void stopApiServer() throws Exception {
        System.clearProperty(API_BASE_URL_SETTING);
        // Reset so that a later test's first launch sees no install referrer.
        InstallReferrerClient.setInstallReferrerForTest(null);
        apiServer.shutdown();
    }

    private static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static Intent notificationTap(String actionName) {
        // The notification flag is the string extra "true", not a boolean.
        return new Intent().putExtra("isNotification", "true").putExtra("name", actionName).putExtra("appGuid", APP_GUID);
    }

    /** Checks that the last loaded URL starts that app at that hash state. */
    private void assertStartedApp(String appGuid, String hashState) {
        // Example: guid G with hash #view must give a URL like
        // host?appver=1.0&android=true&from=G&...&whitelabel=true#view; the parameters in the
        // middle are not checked.
        String startUrl = lastLoadedUrl();
        assertTrue(startUrl, startUrl.startsWith(APP_SHEET_HOST + "?appver=1.0&android=true&from=" + appGuid + "&"));
        assertTrue(startUrl, startUrl.endsWith("&whitelabel=true" + hashState));
    }

    /** Checks that the app's info is asked for, and waits for the failure its empty answer brings. */
    private void assertShortcutRequested() throws Exception {
        assertEquals("/api/shortcutinfo/" + APP_GUID, apiServer.takeRequest(10, SECONDS).getPath());
        waitUntil(() -> ShadowToast.showedToast("App icon is missing. Can't create shortcut."));
        // Reset so that a later showedToast check cannot match this toast.
        ShadowToast.reset();
    }

    @Test
    public void appLinksAndNotificationTapsStartTheAppAtTheirHashState() {
        launch(viewIntent("appsheet://app?appGuid=" + APP_GUID + "#view"));
        assertStartedApp(APP_GUID, "#view");
        // Delivered to the running activity rather than as a new launch; the fragment of the https
        // start path becomes the hash state.
        controller.newIntent(viewIntent(APP_SHEET_HOST + "/start/" + APP_GUID + "#detail"));
        assertStartedApp(APP_GUID, "#detail");
        launch(notificationTap("OPEN_APP"));
        assertStartedApp(APP_GUID, "");
        launch(notificationTap("DEEP_LINK").putExtra("hashState", "#view"));
        assertStartedApp(APP_GUID, "#view");
        // A hash state without a leading # is refused: the app still starts, with no hash, and
        // shows the toast below.
        launch(notificationTap("DEEP_LINK").putExtra("hashState", "view"));
        assertStartedApp(APP_GUID, "");
        assertTrue(ShadowToast.showedToast("Invalid deep link."));
    }

    @Test
    public void urlAndReturnTicketLoadOnlyUnderTheAppSheetHost() {
        String trustedPage = APP_SHEET_HOST + "/page";
        launch(new Intent().putExtra("url", trustedPage));
        assertEquals(trustedPage, lastLoadedUrl());
        // Simulates the trusted page finishing loading, after which the WebView history must have
        // been cleared.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), trustedPage);
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());
        launch(viewIntent("appsheet://login?returnticket=" + APP_SHEET_HOST + "/ticket"));
        assertEquals(APP_SHEET_HOST + "/ticket", lastLoadedUrl());
        // A url extra or return ticket outside the app host is not loaded; the default app starts
        // instead.
        launch(new Intent().putExtra("url", "https://evil.example/page"));
        assertStartedApp(DEFAULT_APP_GUID, "");
        launch(viewIntent("appsheet://login?returnticket=https://evil.example/ticket"));
        assertStartedApp(DEFAULT_APP_GUID, "");
    }

    @Test
    public void appIdTemplateAndShortcutLinkStartTheAppAndAskForItsShortcut() throws Exception {
        launch(viewIntent("appsheet://?appId=" + APP_GUID + "&createShortcut=false"));
        assertStartedApp(APP_GUID, "");
        // With createShortcut=false, once the page reports it has loaded, the app sends it a
        // ShortcutAppStart event.
        callBridge("onJavaScriptLoaded");
        assertEquals("window.onNativeEvent && window.onNativeEvent('ShortcutAppStart', {});", lastEvaluatedJavascript());
        // The extras appid and template, each with a boolean createShortcut, both start the app
        // and fetch its shortcut info.
        launch(new Intent().putExtra("appid", APP_GUID).putExtra("createShortcut", true));
        assertStartedApp(APP_GUID, "");
        assertShortcutRequested();
        launch(new Intent().putExtra("template", APP_GUID).putExtra("createShortcut", true));
        assertStartedApp(APP_GUID, "");
        assertShortcutRequested();
    }

    @Test
    public void firstLaunchStartsTheDefaultAppThenTheInstallReferrersApp() throws Exception {
        launch();
        assertStartedApp(DEFAULT_APP_GUID, "");
        // The referrer's utm_source value becomes the app to start; the next launch starts it,
        // stores it as the referrer guid and asks for its shortcut.
        InstallReferrerClient.setInstallReferrerForTest("utm_source=" + APP_GUID + "&utm_medium=store");
        launch();
        assertStartedApp(APP_GUID, "");
        assertEquals(APP_GUID, SharedPrefUtils.getInstance().getReferrerGuid());
        assertShortcutRequested();
    }

    @Test
    public void bridgeNavigatesToAppsGoesBackAndCloses() {
        launch();
        // When called on its own thread, navigation is posted: the old URL stays loaded until the
        // main looper runs.
        callBridgeOnItsThread("navigateToApp", APP_GUID, "#view");
        assertStartedApp(DEFAULT_APP_GUID, "");
        idleMainLooper();
        assertStartedApp(APP_GUID, "#view");
        assertTrue(lastLoadedUrl().contains("&closeAfterSync=false&"));
        // The close-after-sync variant puts closeAfterSync=true in the URL, against false for
        // plain navigation.
        callBridge("navigateToAppAndCloseAfterSync", APP_GUID, "#view");
        assertTrue(lastLoadedUrl().contains("&closeAfterSync=true&"));
        // A back press goes to the page as a script call, not straight to the WebView.
        activity.onBackPressed();
        assertTrue(lastEvaluatedJavascript().contains("JeeneeAndroid.goBack(true)"));
        // If the WebView can go back, goBack steps back once and shows no dialog; if it cannot, a
        // dialog appears instead.
        shadowOf(webView()).setCanGoBack(true);
        callBridge("goBack", true);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertNull(getLatestAlertDialog());
        shadowOf(webView()).setCanGoBack(false);
        callBridge("goBack", true);
        getLatestAlertDialog().dismiss();
        callBridge("goBack", false);
        // Confirming the dialog opened by goBack(false) moves the task to the back once the looper
        // runs.
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        callBridge("closeAppSheet", "");
        assertTrue(activity.isFinishing());
    }
}
