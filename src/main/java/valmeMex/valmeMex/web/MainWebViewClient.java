package valmeMex.valmeMex.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.Util;

/**
 * The main WebView's client: answers requests from the offline cache while the device is offline,
 * shows the loading view when a page starts and clears the history after a load when MainActivity
 * asks for it.
 */
public class MainWebViewClient extends WebViewClient {

    private final MainActivity activity;
    private final OfflineCache offlineCache;

    public MainWebViewClient(MainActivity activity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        this.activity = activity;
        this.offlineCache = offlineCache;
    }

    /**
     * Offline, a cached URL is answered from the cache; anything else goes to the network as usual.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // When online, returning null lets the WebView fetch as usual; connectivity is checked
        // again for each request.
        if (Util.isConnectedToInternet(activity)) {
            return null;
        }
        // A null from the cache also leaves the request to the WebView.
        return offlineCache.getCachedResponse(activity, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showLoadingView();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Reading the flag resets it, so one request clears the history after one finished load
        // only.
        if (activity.getAndResetShouldClearHistoryAfterLoad()) {
            view.clearHistory();
        }
    }
}
