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
        call("onJavaScriptLoaded");
        call("onJavaScriptLoaded"); // no earlier events follow the query now
        assertEquals("AppState.UserInformation.Id", lastJs());
        answer("\"u1\"");
        assertTrue(logged("Crashlytics", "u1"));
        controller.destroy();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://?appId=g1&createShortcut=false")));
        call("setCurrentAppGuid", "g2", false);
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertNull(lastJs());
        call("onJavaScriptLoaded");
        assertEquals("window.onNativeEvent && window.onNativeEvent('ShortcutAppStart', {});", lastJs());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(THEME, lastJs());
    }

    @Test
    public void loadingView() throws Exception {
        launch();
        View loading = activity.findViewById(R.id.loading_view);
        callOnBridgeThread("hideLoadingView");
        idle();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), MainActivity.getAppSheetHost(), null);
        idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void statusBarColor() {
        launch();
        call("setStatusBarColor", "#77FF00");
        assertEquals(0xFF77FF00, activity.getWindow().getStatusBarColor());
        call("setStatusBarColor", "red");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        call("setStatusBarColor", "not-a-colour");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        assertTrue(logged("AppSheet", "\"not-a-colour\""));
    }

    String cancelItem() {
        call("takePhoto", "f({0})");
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        return items[items.length - 1].toString();
    }

    @Test
    public void localization() {
        launch();
        call("setGalleryEnabledForImagePicker", true);
        call("setNativeLocalizationStrings", "{\"Cancel\":\"Abbrechen\"}");
        assertEquals("Abbrechen", cancelItem());
        for (String reset : List.of("undefined", "", "{bad")) {
            call("setNativeLocalizationStrings", "{\"Cancel\":\"Abbrechen\"}");
            call("setNativeLocalizationStrings", reset);
            assertEquals("Cancel", cancelItem());
        }
    }

    @Test
    public void templateAppGuidAndTheme() {
        launch();
        call("onJavaScriptLoaded");
        call("setCurrentTemplate", "Inventory");
        assertEquals("Inventory", activity.getCurrentAppLongName());
        assertTrue(logged("Crashlytics", "appName: Inventory"));
        call("setCurrentAppGuid", "g3", true);
        assertTrue(logged("Crashlytics", "appGuid: g3"));
        assertEquals(THEME, lastJs());
        answer("\"Dark\"");
        call("externalLink", "https://example.com/a");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalContentActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("dark_theme", false));
    }

    @Test
    public void smallCalls() {
        launch();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=a");
        call("clearCookies");
        assertNull(cookies.getCookie(MainActivity.getAppSheetHost()));
        DebugShadow.debug = false;
        call("enableWebViewDebugging");
        assertTrue(DebugShadow.debug);
        call("logError", "boom", "details");
        assertTrue(ShadowLog.getLogsForTag("AppSheet").stream().anyMatch(l -> l.msg.equals("details") && l.throwable.getMessage().equals("boom")));
        call("setOnSyncRequiredListener", "f");
        call("setAuthCookie", "c");
        call("pushToWearable");
        call("printFiles");
        for (String name : List.of("setOnSyncRequiredListener", "setAuthCookie", "pushToWearable", "printFiles"))
            assertTrue(name, logged("AppSheet", "JeeneeAndroid - " + name));
    }
}
