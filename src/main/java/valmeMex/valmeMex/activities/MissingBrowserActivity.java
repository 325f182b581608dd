package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Says that a web browser is needed to sign in and offers to install one from the app store.
 */
public class MissingBrowserActivity extends Activity {

    private static final String BROWSER_STORE_URI = "market://details?id=com.android.chrome";
    private static final String BROWSER_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=com.android.chrome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);
        findViewById(R.id.missing_browser_install_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store app link comes first. The web page is the fallback and needs a
                // browser, so the toast shows only when neither opens.
                if (!tryToView(BROWSER_STORE_URI) && !tryToView(BROWSER_STORE_WEB_URL)) {
                    Toaster.displayToast(getString(R.string.missing_browser_no_store));
                }
            }
        });
    }

    /**
     * @return false when no installed app can open the uri
     */
    private boolean tryToView(String uri) {
        try {
            // startActivity throws ActivityNotFoundException when no app handles the uri, and that
            // becomes false.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
