package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import org.junit.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import java.util.List;
import valmeMex.valmeMex.R;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WebSessionJobsTest.DebugShadow.class)
public class WebSessionJobsTest extends BridgeTestBase {
    static final String THEME = "window.AppModel.AppTemplate.Presentation.DisplayTheme";

    @Implements(WebView.class)
    public static class DebugShadow extends ShadowWebView {
        static boolean debug;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            debug = on;
        }
    }

    @Before
    public void noServer() {
        System.setProperty("valmeMex.apiBaseUrl", "http://127.0.0.1:1");
    }

    @After
    public void clear() {
        System.clearProperty("valmeMex.apiBaseUrl");
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    void answer(String json) {
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    @Test
    public void jsWaitsForPageLoad() {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("onJavaScriptLoaded"); // no earlier events follow the query now
        assertEquals("AppState.UserInformation.Id", lastEvaluatedJavascript());
        answer("\"u1\"");
        assertTrue(logged("Crashlytics", "u1"));
        controller.destroy();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://?appId=g1&createShortcut=false")));
        callBridge("setCurrentAppGuid", "g2", false);
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertNull(lastEvaluatedJavascript());
        callBridge("onJavaScriptLoaded");
        assertEquals("window.onNativeEvent && window.onNativeEvent('ShortcutAppStart', {});", lastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(THEME, lastEvaluatedJavascript());
    }

    @Test
    public void loadingView() throws Exception {
        launch();
        View loading = activity.findViewById(R.id.loading_view);
        callBridgeOnItsThread("hideLoadingView");
        idleMainLooper();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), MainActivity.getAppSheetHost(), null);
        idleMainLooper();
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void statusBarColor() {
        launch();
        callBridge("setStatusBarColor", "#77FF00");
        assertEquals(0xFF77FF00, activity.getWindow().getStatusBarColor());
        callBridge("setStatusBarColor", "red");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        callBridge("setStatusBarColor", "not-a-colour");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        assertTrue(logged("AppSheet", "\"not-a-colour\""));
    }

    String cancelItem() {
        callBridge("takePhoto", "f({0})");
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        return items[items.length - 1].toString();
    }

    @Test
    public void localization() {
        launch();
        callBridge("setGalleryEnabledForImagePicker", true);
        callBridge("setNativeLocalizationStrings", "{\"Cancel\":\"Abbrechen\"}");
        assertEquals("Abbrechen", cancelItem());
        for (String reset : List.of("undefined", "", "{bad")) {
            callBridge("setNativeLocalizationStrings", "{\"Cancel\":\"Abbrechen\"}");
            callBridge("setNativeLocalizationStrings", reset);
            assertEquals("Cancel", cancelItem());
        }
    }

    @Test
    public void templateAppGuidAndTheme() {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("setCurrentTemplate", "Inventory");
        assertEquals("Inventory", activity.getCurrentAppLongName());
        assertTrue(logged("Crashlytics", "appName: Inventory"));
        callBridge("setCurrentAppGuid", "g3", true);
        assertTrue(logged("Crashlytics", "appGuid: g3"));
        assertEquals(THEME, lastEvaluatedJavascript());
        answer("\"Dark\"");
        callBridge("externalLink", "https://example.com/a");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalContentActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("dark_theme", false));
    }

    @Test
    public void smallCalls() {
        launch();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=a");
        callBridge("clearCookies");
        assertNull(cookies.getCookie(MainActivity.getAppSheetHost()));
        DebugShadow.debug = false;
        callBridge("enableWebViewDebugging");
        assertTrue(DebugShadow.debug);
        callBridge("logError", "boom", "details");
        assertTrue(ShadowLog.getLogsForTag("AppSheet").stream().anyMatch(l -> l.msg.equals("details") && l.throwable.getMessage().equals("boom")));
        callBridge("setOnSyncRequiredListener", "f");
        callBridge("setAuthCookie", "c");
        callBridge("pushToWearable");
        callBridge("printFiles");
        for (String name : List.of("setOnSyncRequiredListener", "setAuthCookie", "pushToWearable", "printFiles"))
            assertTrue(name, logged("AppSheet", "JeeneeAndroid - " + name));
    }
}
