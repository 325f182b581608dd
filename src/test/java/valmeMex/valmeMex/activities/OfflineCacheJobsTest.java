/*
 * Tests cacheFiles and offline serving. Each listed URL is fetched from a local MockWebServer with
 * the app-host cookie. The page then gets one progress call per URL, a completion call and finally
 * the given callback. Afterwards the WebView client answers from the cache only when there is no
 * active network, until clearCache. The collecting helper runs the main looper one task at a time,
 * because only the last evaluated script can be read.
 */
package valmeMex.valmeMex.activities;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OfflineCacheJobsTest extends BridgeTestBase {

    private final MockWebServer fileServer = new MockWebServer();

    @After
    public void stopFileServer() throws Exception {
        fileServer.shutdown();
    }

    @Test
    public void cacheFilesSendsTheCookieAndReportsProgressAndCompletion() throws Exception {
        // The cookie value holds several = signs and must reach the server unchanged.
        CookieManager.getInstance().setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=t0k=n==");
        // Responses go out in queue order, so the first fetch gets 404 and the second gets b; the
        // expected calls assume /a is fetched before /b.
        fileServer.enqueue(new MockResponse().setResponseCode(404));
        fileServer.enqueue(new MockResponse().setBody("b"));
        String missingUrl = fileServerUrl("/a");
        String foundUrl = fileServerUrl("/b");
        String progress = "onCachingProgress({\"cacheName\":\"Inventory\",\"url\":\"";
        // Counts add up: after /a, 1 processed and 1 failed; after /b, 2 processed and still 1
        // failed, out of 2 in all.
        assertEquals(List.of(
                progress + missingUrl + "\",\"success\":false,\"processedCount\":1,\"failedCount\":1,\"totalCount\":2})",
                progress + foundUrl + "\",\"success\":true,\"processedCount\":2,\"failedCount\":1,\"totalCount\":2})",
                "onCachingComplete({\"cacheName\":\"Inventory\",\"totalCount\":2,\"cachedUrls\":[\"" + foundUrl
                        + "\"],\"failedUrls\":[\"" + missingUrl + "\"]})",
                "cb()"), cacheFilesAndCollectPageCalls(missingUrl, foundUrl));
        assertEquals(".JEENEEATH=t0k=n==", fileServer.takeRequest().getHeader("Cookie"));
        assertEquals(".JEENEEATH=t0k=n==", fileServer.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void offlinePageGetsCachedFilesUntilClearCacheAndABadListChangesNothing() throws Exception {
        fileServer.enqueue(new MockResponse().setHeader("Content-Type", "text/css; charset=utf-8").setBody("p{}"));
        String cachedUrl = fileServerUrl("/a");
        cacheFilesAndCollectPageCalls(cachedUrl);
        // While online the client returns null, so the WebView fetches the file itself.
        assertNull(interceptRequest(cachedUrl));
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // A JSON object instead of a list: nothing more is fetched and otherCallback() is never
        // evaluated.
        callBridge("cacheFiles", "{\"url\":\"" + fileServerUrl("/b") + "\"}", "Other", "otherCallback()");
        // Waits until no thread named Thread- that started after the snapshot is still alive, so
        // any background work for the bad list has ended before the checks.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")));
        idleMainLooper();
        assertEquals("cb()", lastEvaluatedJavascript());
        assertEquals(1, fileServer.getRequestCount());

        goOffline();
        WebResourceResponse response = interceptRequest(cachedUrl);
        // The cached Content-Type header is split into the mime type text/css and the encoding
        // UTF-8.
        assertEquals("text/css", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals("p{}", new String(response.getData().readAllBytes()));
        // /b was never cached, so offline it also gets null.
        assertNull(interceptRequest(fileServerUrl("/b")));
        callBridge("clearCache");
        assertNull(interceptRequest(cachedUrl));
    }

    private String fileServerUrl(String path) {
        return "http://127.0.0.1:" + fileServer.getPort() + path;
    }

    /** Launches, caches the URLs as "Inventory" and returns the page's calls up to cb(), as "name(arguments)". */
    private List<String> cacheFilesAndCollectPageCalls(String... urls) throws Exception {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("cacheFiles", new Gson().toJson(urls), "Inventory", "cb()");
        List<String> pageCalls = new ArrayList<>();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Gives up after 9 seconds and returns what it has collected, so a missing cb() shows up
        // as a list mismatch.
        long deadline = System.currentTimeMillis() + 9000;
        while (!"cb()".equals(lastEvaluatedJavascript()) && System.currentTimeMillis() < deadline) {
            if (mainLooper.isIdle()) {
                // Idle means the download thread has not posted yet; sleep briefly rather than
                // spin.
                Thread.sleep(5);
            } else {
                String javascriptBefore = lastEvaluatedJavascript();
                mainLooper.runOneTask();
                // Records only when the script has changed, so two identical calls in a row count
                // as one.
                if (!lastEvaluatedJavascript().equals(javascriptBefore)) {
                    // Strips the guard prefix through && window. and the trailing ;, so window.f
                    // && window.f(x); becomes f(x).
                    pageCalls.add(lastEvaluatedJavascript().replaceAll("^.*&& window\\.|;$", ""));
                }
            }
        }
        return pageCalls;
    }

    /** Asks the WebView's client for its answer to a request of that URL. */
    private WebResourceResponse interceptRequest(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, arguments) -> Uri.parse(url));
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request);
    }

    private void goOffline() {
        // With no active network info, the device reads as offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }
}
