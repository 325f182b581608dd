/*
 * Robolectric tests for bridge calls tied to the page session: the queuing of JavaScript until the
 * page loads, the theme passed to external pages, the loading view, the status bar colour,
 * localized dialog text, cookies, WebView debugging and log output. Every test points the API at a
 * closed local port and clears that setting afterwards. WebContentsDebuggingShadow keeps in a
 * static flag the value the app passes to setWebContentsDebuggingEnabled. Many checks read logged
 * messages by tag through ShadowLog.
 */
package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import valmeMex.valmeMex.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WebSessionJobsTest.WebContentsDebuggingShadow.class)
public class WebSessionJobsTest extends BridgeTestBase {

    /** Records whether the app turned on WebView debugging. */
    @Implements(WebView.class)
    public static class WebContentsDebuggingShadow extends ShadowWebView {
        /**
         * Static because setWebContentsDebuggingEnabled is static. The cookie test resets it to
         * false before the call so the assertion cannot pass on a value from an earlier test.
         */
        private static boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }
    }

    @Before
    public void pointApiAtNoServer() {
        // Port 1 on loopback refuses connections at once, so no API call hangs.
        System.setProperty(API_BASE_URL_SETTING, "http://127.0.0.1:1");
    }

    @After
    public void clearApiSetting() {
        System.clearProperty(API_BASE_URL_SETTING);
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(logItem -> logItem.msg.contains(text));
    }

    @Test
    public void javascriptWaitsForThePageAndTheAppsDarkThemeReachesExternalPages() {
        launch();
        callBridge("onJavaScriptLoaded");
        // Once that page is closed, events wait for the next one
        controller.destroy();
        // The launch URL is an appsheet link with an appId and createShortcut=false.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://?appId=" + APP_GUID + "&createShortcut=false")));
        callBridge("setCurrentTemplate", "Inventory");
        assertEquals("Inventory", activity.getCurrentAppLongName());
        assertTrue(logged("Crashlytics", "appName: Inventory"));
        callBridge("setCurrentAppGuid", "other-app", false);
        assertTrue(logged("Crashlytics", "appGuid: other-app"));
        // Two seconds pass with no evaluation, because nothing is sent until the new page reports
        // onJavaScriptLoaded.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertNull(lastEvaluatedJavascript());
        callBridge("onJavaScriptLoaded");
        // The queued event from the launch URL is delivered only now.
        assertEquals("window.onNativeEvent && window.onNativeEvent('ShortcutAppStart', {});", lastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        // 100 ms later the app asks the page for its display theme.
        assertEquals("window.AppModel.AppTemplate.Presentation.DisplayTheme", lastEvaluatedJavascript());
        // WebView hands back values JSON-encoded, hence the quoted "Dark".
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Dark\"");
        callBridge("externalLink", "https://example.com/page");
        Intent externalPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalContentActivity.class.getName(), externalPage.getComponent().getClassName());
        assertTrue(externalPage.getBooleanExtra("dark_theme", false));
        callBridge("onJavaScriptLoaded");
        // A second onJavaScriptLoaded asks for the user id, which is then logged.
        assertEquals("AppState.UserInformation.Id", lastEvaluatedJavascript());
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"user-1\"");
        assertTrue(logged("Crashlytics", "user-1"));
    }

    @Test
    public void loadingViewShowsAtLaunchAndEachPageStartUntilThePageHidesIt() {
        launch();
        View loadingView = activity.findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        // The bridge is called on its own thread, so the view change posted to the main thread is
        // seen only after the looper idles.
        callBridgeOnItsThread("hideLoadingView");
        idleMainLooper();
        assertEquals(View.INVISIBLE, loadingView.getVisibility());
        // Each page start shows the loading view again.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), lastLoadedUrl(), null);
        idleMainLooper();
        assertEquals(View.VISIBLE, loadingView.getVisibility());
    }

    @Test
    public void setStatusBarColorTakesParsableColorsAndLogsOthers() {
        launch();
        callBridge("setStatusBarColor", "#77FF00");
        // #77FF00 has no alpha digits and parses to full alpha, 0xFF77FF00.
        assertEquals(0xFF77FF00, activity.getWindow().getStatusBarColor());
        callBridge("setStatusBarColor", "not-a-colour");
        assertEquals(0xFF77FF00, activity.getWindow().getStatusBarColor());
        // An unparsable value leaves the previous colour and is logged in quotes.
        assertTrue(logged("AppSheet", "\"not-a-colour\""));
    }

    /** Opens the photo source dialog; its last item is the cancel button. */
    private String cancelItemText() {
        // With the gallery enabled, takePhoto opens the source dialog, whose last item is read.
        callBridge("takePhoto", "photoTaken({0})");
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        return items[items.length - 1].toString();
    }

    @Test
    public void localizationStringsTranslateUntilUndefinedOrBadJsonResetsThem() {
        launch();
        callBridge("setGalleryEnabledForImagePicker", true);
        // Both "undefined" and malformed JSON must restore the English text after Abbrechen was
        // set.
        for (String resettingStrings : List.of("undefined", "{bad")) {
            callBridge("setNativeLocalizationStrings", "{\"Cancel\":\"Abbrechen\"}");
            assertEquals("Abbrechen", cancelItemText());
            callBridge("setNativeLocalizationStrings", resettingStrings);
            assertEquals("Cancel", cancelItemText());
        }
    }

    @Test
    public void cookiesDebuggingErrorsAndCallsWithoutEffectReachTheirServicesOrTheLog() {
        launch();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=session");
        callBridge("clearCookies");
        assertNull(cookieManager.getCookie(MainActivity.getAppSheetHost()));
        // Cleared first, so the assertion proves this call set the flag.
        WebContentsDebuggingShadow.debuggingEnabled = false;
        callBridge("enableWebViewDebugging");
        assertTrue(WebContentsDebuggingShadow.debuggingEnabled);
        callBridge("logError", "boom", "details");
        assertTrue(ShadowLog.getLogsForTag("AppSheet").stream()
                .anyMatch(logItem -> logItem.msg.equals("details") && logItem.throwable.getMessage().equals("boom")));
        callBridge("setOnSyncRequiredListener", "syncRequired");
        callBridge("setAuthCookie", "cookie");
        callBridge("pushToWearable");
        callBridge("printFiles");
        // Each of these calls must log JeeneeAndroid followed by its own name. The method name is
        // the assertion message, so a failure names the call that logged nothing.
        for (String methodName : List.of("setOnSyncRequiredListener", "setAuthCookie", "pushToWearable", "printFiles")) {
            assertTrue(methodName, logged("AppSheet", "JeeneeAndroid - " + methodName));
        }
    }
}
