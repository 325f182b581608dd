package valmeMex.valmeMex;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import valmeMex.valmeMex.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, which plays the Android host: boots the application from the
 * manifest, launches MainActivity with the intent given on the command line and prints what the
 * WebView loaded. No argument: the launcher intent; an "intent:" URI: that intent with its extras;
 * any other URI: ACTION_VIEW of it.
 */
public class Start {

    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so the argument travels as a system property.
        // An empty string selects the launcher intent.
        System.setProperty("start.intent", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when the launch test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            String given = System.getProperty("start.intent");
            Intent intent;
            if (given.isEmpty()) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else if (given.startsWith("intent:")) {
                // URI_INTENT_SCHEME parses the action, component and extras carried in the URI.
                intent = Intent.parseUri(given, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(given));
            }
            // setup takes the activity through create, start and resume, as a real launch does.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // Tasks posted during startup run before the loaded URL is read.
            ShadowLooper.idleMainLooper();
            WebView webView = activity.findViewById(R.id.appsheet_webview);
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
