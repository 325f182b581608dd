package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra in its own WebView, where the links it follows also open.
 * With the "dark_theme" extra the page is shown dark.
 */
public class ExternalContentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // JavaScript is on, but no bridge object is added, unlike in WebViewActivity.
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the links the page follows in this WebView
        webView.setWebViewClient(new WebViewClient());

        if (getIntent().getBooleanExtra("dark_theme", false)) {
            // The black background shows until the darkened page draws.
            webView.setBackgroundColor(Color.BLACK);
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
        }

        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
