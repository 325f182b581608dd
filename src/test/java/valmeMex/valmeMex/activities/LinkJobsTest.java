package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.TextView;
import org.junit.*;
import org.robolectric.util.ReflectionHelpers;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;
import static android.content.Intent.*;
import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

public class LinkJobsTest extends BridgeTestBase {

    @Before
    public void up() {
        ReflectionHelpers.<java.util.List<?>>getStaticField(PrivateFileContentProvider.class, "allowedFiles").clear();
        launch();
    }

    Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    <T extends Activity> T start(Class<T> c) {
        Intent i = next(activity);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return buildActivity(c, i).setup().get();
    }

    void assertFile(Uri uri) throws Exception {
        var cr = activity.getContentResolver();
        try (var in = cr.openInputStream(uri); var c = cr.query(uri, new String[]{DISPLAY_NAME}, null, null, null)) {
            assertEquals("%PDF-1", new Buffer().readFrom(in).readUtf8());
            c.moveToFirst();
            assertEquals("report.pdf", c.getString(0));
        }
    }

    PdfViewerActivity pdf(MockWebServer s, MockResponse r) throws Exception {
        s.enqueue(r);
        callBridge("externalLink", "http://127.0.0.1:" + s.getPort() + "/report.pdf");
        var p = start(PdfViewerActivity.class);
        assertEquals(".JEENEEATH=abc", s.takeRequest().getHeader("Cookie"));
        waitUntil(p::isFinishing);
        return p;
    }

    @Test
    public void pdfLink() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=abc");
        callBridge("setCurrentTemplate", "Sales");
        try (var s = new MockWebServer()) {
            var p = pdf(s, new MockResponse().setBody("%PDF-1"));
            assertEquals("Sales", "" + ((TextView) p.findViewById(R.id.pdf_app_name)).getText());
            assertFile(next(p).getData());
            p = pdf(s, new MockResponse().setResponseCode(404));
            assertNull(next(p));
            assertTrue(showedToast(p.getString(R.string.pdf_download_failed)));
        }
    }

    @Test
    public void intentAndOtherLinks() {
        callBridge("externalLink", "intent://scan/#Intent;scheme=zxing;package=com.x;component=com.x/.Y;end");
        var i = next(activity);
        assertEquals("zxing://scan/", i.getDataString());
        assertNull(i.getComponent());
        assertTrue(i.hasCategory(CATEGORY_BROWSABLE));
        assertEquals(activity.getPackageName(), i.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        callBridge("externalLink", "intent://scan/#Intent;scheme=zxing");
        assertTrue(showedToast("An error has occurred"));
        System.setProperty("valmeMex.apiBaseUrl", "http://127.0.0.1:1");
        callBridge("onJavaScriptLoaded");
        callBridge("setCurrentAppGuid", "g1", false);
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Dark\"");
        callBridge("externalLink", "https://e.com/page");
        var w = (WebView) ((ViewGroup) start(ExternalContentActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://e.com/page", shadowOf(w).getLastLoadedUrl());
        assertEquals(android.graphics.Color.BLACK, shadowOf(w).getBackgroundColor());
        System.clearProperty("valmeMex.apiBaseUrl");
    }

    @Test
    public void browserAndMap() {
        callBridge("openInNativeBrowser", "https://e.com/a");
        var i = next(activity);
        assertEquals(ACTION_VIEW + "https://e.com/a", i.getAction() + i.getData());
        callBridge("openMap", "geo:0,0?q=Main+St");
        i = next(activity);
        assertEquals("geo:0,0?q=Main+St", i.getDataString());
        assertEquals("com.google.android.apps.maps", i.getComponent().getPackageName());
        shadowOf(getApplication()).checkActivities(true);
        callBridge("openInNativeBrowser", "https://e.com/b");
        assertTrue(showedToast("No app can handle url: https://e.com/b"));
    }

    @Test
    public void signInAndMissingBrowser() {
        callBridge("GoogleSignIn", "https://e.com/s");
        assertEquals("https://e.com/s", next(activity).getDataString());
        assertTrue(lastEvaluatedJavascript().contains("sign-in continues in the browser"));
        callBridge("triggerChromeInstall");
        var m = start(MissingBrowserActivity.class);
        m.findViewById(R.id.missing_browser_install_button).performClick();
        assertEquals("market://details?id=com.android.chrome", next(m).getDataString());
    }

    @Test
    public void shareTextAndFile() throws Exception {
        callBridge("shareText", "S", "T");
        Intent send = next(activity).getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, send.getAction());
        assertEquals("S T", send.getStringExtra(EXTRA_SUBJECT) + " " + send.getStringExtra(EXTRA_TEXT));
        callBridge("shareText", "S", "T", "report.pdf", "JVBERi0x");
        send = next(activity).getParcelableExtra(EXTRA_INTENT);
        assertFile(send.getParcelableExtra(EXTRA_STREAM));
    }

    @Test
    public void diagnostics() {
        callBridge("openDiagnosticsActivity");
        var facts = "" + ((TextView) start(DiagnosticsActivity.class).findViewById(R.id.diagnostics_text)).getText();
        assertTrue(facts.contains("App version: 1.0") && facts.contains("Pending uploads: 0"));
    }
}
