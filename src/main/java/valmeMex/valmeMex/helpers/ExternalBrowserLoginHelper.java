package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

/**
 * Sign-in that has to happen in the device's browser. The browser comes back to the app through
 * the <code>&lt;url_scheme&gt;://login?returnticket=</code> link that MainActivity handles.
 */
public final class ExternalBrowserLoginHelper {

    private ExternalBrowserLoginHelper() {
    }

    /**
     * Opens the sign-in page in the browser, or, when no app can open it, the screen that asks
     * for a browser to be installed.
     */
    public static void initiateExternalBrowserLogin(Activity activity, Uri loginUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, loginUri);
        // BROWSABLE limits the match to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logDebugException("no browser for sign-in", e);
            // MissingBrowserActivity is in this app, so this start doesn't go through the browser
            // lookup that just failed.
            activity.startActivity(new Intent(activity, MissingBrowserActivity.class));
        }
    }
}
