package valmeMex.valmeMex.activities;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OfflineCacheJobsTest extends BridgeTestBase {
    final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Launches, caches the URLs and returns the page's JS calls up to cb(), shortened to "name(args)". */
    List<String> cache(String... urls) throws Exception {
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("cacheFiles", new com.google.gson.Gson().toJson(urls), "Inventory", "cb()");
        List<String> js = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 9000; !"cb()".equals(lastEvaluatedJavascript()) && System.currentTimeMillis() < end; ) {
            if (main.isIdle()) Thread.sleep(5);
            else {
                String before = lastEvaluatedJavascript();
                main.runOneTask();
                if (!lastEvaluatedJavascript().equals(before)) js.add(lastEvaluatedJavascript().replaceAll("^.*&& window\\.|;$", ""));
            }
        }
        return js;
    }

    WebResourceResponse request(String url) {
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), r);
    }

    void offline() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void cachesWithCookieReportingProgressFailuresAndCompletion() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.getAppSheetHost(), ".JEENEEATH=t0k=n==");
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("b"));
        String u1 = url("/a"), u2 = url("/b"), p = "onCachingProgress({\"cacheName\":\"Inventory\",\"url\":\"";
        assertEquals(List.of(
                p + u1 + "\",\"success\":false,\"processedCount\":1,\"failedCount\":1,\"totalCount\":2})",
                p + u2 + "\",\"success\":true,\"processedCount\":2,\"failedCount\":1,\"totalCount\":2})",
                "onCachingComplete({\"cacheName\":\"Inventory\",\"totalCount\":2,\"cachedUrls\":[\"" + u2
                        + "\"],\"failedUrls\":[\"" + u1 + "\"]})",
                "cb()"), cache(u1, u2));
        for (String path : List.of("/a", "/b")) {
            var r = server.takeRequest();
            assertEquals(path, r.getPath());
            assertEquals(".JEENEEATH=t0k=n==", r.getHeader("Cookie"));
        }
    }

    @Test
    public void offlineAnswersCachedUrlsUntilCleared() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/css; charset=utf-8").setBody("p{}"));
        String u1 = url("/a");
        cache(u1);
        assertNull(request(u1));
        offline();
        WebResourceResponse r = request(u1);
        assertEquals("text/css", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        assertEquals("p{}", new String(r.getData().readAllBytes()));
        assertNull(request(url("/b")));
        callBridge("clearCache");
        assertNull(request(u1));
    }

    @Test
    public void bodyThatIsNotAJsonArrayChangesNothing() throws Exception {
        server.enqueue(new MockResponse().setBody("a"));
        String u1 = url("/a");
        cache(u1);
        var threads = Thread.getAllStackTraces().keySet();
        callBridge("cacheFiles", "{\"url\":\"" + url("/b") + "\"}", "Other", "cb2()");
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!threads.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        idleMainLooper();
        assertEquals("cb()", lastEvaluatedJavascript());
        assertEquals(1, server.getRequestCount());
        offline();
        assertNotNull(request(u1));
    }
}
