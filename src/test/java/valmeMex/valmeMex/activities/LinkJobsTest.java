/*
 * Exercises the bridge calls that leave the page. externalLink sends PDFs to PdfViewerActivity,
 * intent: URLs to a browsable intent and other pages to ExternalContentActivity, and further calls
 * open the browser, maps, sign-in, a browser install screen, a share sheet and diagnostics. Each
 * started activity is taken from the Robolectric queue and, where its screen matters, built and
 * set up with that same intent. Before each test the provider's static allowedFiles list is
 * emptied through reflection and MainActivity is launched, so files shared in one test cannot be
 * opened in the next.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

public class LinkJobsTest extends BridgeTestBase {

    @Before
    public void forgetSharedFilesAndLaunch() {
        ReflectionHelpers.<List<?>>getStaticField(PrivateFileContentProvider.class, "allowedFiles").clear();
        launch();
    }

    /**
     * Pops the oldest intent this activity started; null if it started none.
     */
    private static Intent nextStartedActivity(Activity starter) {
        return shadowOf(starter).getNextStartedActivity();
    }

    private <T extends Activity> T startNextActivity(Class<T> activityClass) {
        Intent intent = nextStartedActivity(activity);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Fails first if the intent names another activity, then runs the named one through its
        // full setup.
        return buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Reads both the bytes and the display name through the content resolver, so this passes only
     * if the provider serving the Uri allows that file.
     */
    private void assertSharedReport(Uri reportUri) throws Exception {
        String[] nameColumn = {OpenableColumns.DISPLAY_NAME};
        try (InputStream report = activity.getContentResolver().openInputStream(reportUri);
             Cursor reportName = activity.getContentResolver().query(reportUri, nameColumn, null, null, null)) {
            assertEquals("%PDF-1", new Buffer().readFrom(report).readUtf8());
            reportName.moveToFirst();
            assertEquals("report.pdf", reportName.getString(0));
        }
    }

    private PdfViewerActivity openPdfLink(MockWebServer pdfServer, MockResponse pdfResponse) throws Exception {
        pdfServer.enqueue(pdfResponse);
        callBridge("externalLink", pdfServer.url("/report.pdf").toString());
        PdfViewerActivity pdfViewer = startNextActivity(PdfViewerActivity.class);
        // The cookie set for the app host must also reach the PDF server, which is on another
        // host.
        assertEquals(".JEENEEATH=abc", pdfServer.takeRequest().getHeader("Cookie"));
        // The viewer finishes itself after the download, whether it succeeded or failed.
        waitUntil(pdfViewer::isFinishing);
        return pdfViewer;
    }

    @Test
    public void externalLinkOpensPdfsIntentUrlsAndPagesOrToastsWhenItCannot() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=abc");
        callBridge("onJavaScriptLoaded");
        // An empty cache list named Sales Catalog; the PDF viewer later shows this name as the app
        // name.
        callBridge("cacheFiles", "[]", "Sales Catalog", "cachingDone()");
        waitUntil(() -> "cachingDone()".equals(lastEvaluatedJavascript()));
        try (MockWebServer pdfServer = new MockWebServer()) {
            PdfViewerActivity pdfViewer = openPdfLink(pdfServer, new MockResponse().setBody("%PDF-1"));
            assertEquals("Sales Catalog", ((TextView) pdfViewer.findViewById(R.id.pdf_app_name)).getText().toString());
            // On success the viewer starts another activity whose data is the downloaded report.
            assertSharedReport(nextStartedActivity(pdfViewer).getData());
            pdfViewer = openPdfLink(pdfServer, new MockResponse().setResponseCode(404));
            assertNull(nextStartedActivity(pdfViewer));
            assertTrue(showedToast(pdfViewer.getString(R.string.pdf_download_failed)));
        }

        callBridge("externalLink", "intent://scan/#Intent;scheme=zxing;package=com.x;component=com.x/.Y;end");
        Intent browsableIntent = nextStartedActivity(activity);
        assertEquals("zxing://scan/", browsableIntent.getDataString());
        assertNull(browsableIntent.getComponent());
        assertTrue(browsableIntent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without the end marker the link opens nothing and a generic error toast is shown.
        callBridge("externalLink", "intent://scan/#Intent;scheme=zxing");
        assertTrue(showedToast("An error has occurred"));

        System.setProperty(API_BASE_URL_SETTING, "http://127.0.0.1:1");
        callBridge("setCurrentAppGuid", APP_GUID, false);
        // Answers the last evaluated script with "Dark"; the external page's WebView opened below
        // then gets a black background.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Dark\"");
        callBridge("externalLink", "https://e.com/page");
        WebView externalWebView = (WebView) shadowOf(startNextActivity(ExternalContentActivity.class)).getContentView();
        assertEquals("https://e.com/page", shadowOf(externalWebView).getLastLoadedUrl());
        assertEquals(Color.BLACK, shadowOf(externalWebView).getBackgroundColor());
        System.clearProperty(API_BASE_URL_SETTING);
    }

    @Test
    public void browserMapAndSignInOpenTheirAppsOrToastWhenNone() {
        callBridge("openInNativeBrowser", "https://e.com/a");
        Intent browserIntent = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, browserIntent.getAction());
        assertEquals("https://e.com/a", browserIntent.getDataString());
        callBridge("openMap", "geo:0,0?q=Main+St");
        Intent mapIntent = nextStartedActivity(activity);
        assertEquals("geo:0,0?q=Main+St", mapIntent.getDataString());
        // Map links go to a fixed maps package rather than to any handler.
        assertEquals("com.google.android.apps.maps", mapIntent.getComponent().getPackageName());
        callBridge("GoogleSignIn", "https://e.com/sign-in");
        assertEquals("https://e.com/sign-in", nextStartedActivity(activity).getDataString());
        // The page is also told that sign-in continues in the browser.
        assertTrue(lastEvaluatedJavascript().contains("sign-in continues in the browser"));
        callBridge("triggerChromeInstall");
        MissingBrowserActivity missingBrowser = startNextActivity(MissingBrowserActivity.class);
        missingBrowser.findViewById(R.id.missing_browser_install_button).performClick();
        assertEquals("market://details?id=com.android.chrome", nextStartedActivity(missingBrowser).getDataString());

        // From here on, startActivity fails when no activity resolves the intent, so the browser
        // call below only shows a toast.
        shadowOf(getApplication()).checkActivities(true);
        callBridge("openInNativeBrowser", "https://e.com/b");
        assertTrue(showedToast("No app can handle url: https://e.com/b"));
    }

    @Test
    public void shareTextSharesTheTextAndTheFile() throws Exception {
        callBridge("shareText", "Subject", "Text");
        // The started activity is a chooser, and the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent sendIntent = nextStartedActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sendIntent.getAction());
        assertEquals("Subject", sendIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", sendIntent.getStringExtra(Intent.EXTRA_TEXT));
        // Given a file name and base64 content, the share adds an EXTRA_STREAM Uri that serves the
        // file as report.pdf.
        callBridge("shareText", "Subject", "Text", "report.pdf", "JVBERi0x");
        sendIntent = nextStartedActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertSharedReport(sendIntent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openDiagnosticsActivityShowsVersionAndPendingUploads() {
        callBridge("openDiagnosticsActivity");
        String facts = ((TextView) startNextActivity(DiagnosticsActivity.class).findViewById(R.id.diagnostics_text)).getText().toString();
        // Version 1.0 and zero pending uploads are what a fresh test app reports.
        assertTrue(facts.contains("App version: 1.0") && facts.contains("Pending uploads: 0"));
    }
}
