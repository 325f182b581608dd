package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import valmeMex.valmeMex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartLoadsTheDefaultAppWithTheLoadingViewShowing() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.appsheet_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(MainActivity.getAppSheetHost() + "?appver=1.0&android=true&from=APP_GUID_PLACEHOLDER&"));
        assertTrue(url, url.endsWith("&whitelabel=true"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
    }
}
