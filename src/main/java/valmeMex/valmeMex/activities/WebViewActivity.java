package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;

/**
 * An activity that hosts a WebView with a JavaScript bridge. Dispatches activity results to
 * handlers registered per request code and asks for runtime permissions one request at a time.
 */
public abstract class WebViewActivity extends Activity {

    /**
     * Filled in onCreate by initializeActivityResultHandlers, with one handler per request code.
     */
    private final Map<Integer, ActivityResultHandler> activityResultHandlers = new HashMap<>();
    /**
     * Read only by setupWebView, so changing it afterwards has no effect.
     */
    private boolean allowCustomViews = false;

    // The permission request that waits for its result, if any
    private PermissionResultCallback pendingPermissionCallback;
    /**
     * These are meaningful only while pendingPermissionCallback is not null.
     */
    private int pendingPermissionRequestCode;
    private String pendingPermissionRefusedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so a recreated activity has its handlers again before results are
        // delivered.
        initializeActivityResultHandlers();
    }

    /**
     * Whether the web page may show full-screen custom views (such as full-screen video). Must be
     * called before {@link #setupWebView()}.
     */
    protected void setAllowCustomViews(boolean allowCustomViews) {
        this.allowCustomViews = allowCustomViews;
    }

    /**
     * Registers the activity result handlers through {@link #addOnActivityResultHandler}.
     */
    protected abstract void initializeActivityResultHandlers();

    /**
     * Registers the handler for the results of the given request code, replacing any earlier one.
     */
    protected void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        activityResultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes without a handler fall through to the default handling.
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        if (handler != null) {
            handler.onActivityResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns on JavaScript and DOM storage, adds the JavaScript bridge and the chrome client.
     */
    protected void setupWebView() {
        WebView webView = getWebView();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page sees the bridge object only from the next page load onward, so this must run
        // before the page is loaded.
        webView.addJavascriptInterface(getJavascriptInterface(), getJavascriptInterfaceName());
        webView.setWebChromeClient(allowCustomViews ? new CustomViewChromeClient() : new WebChromeClient());
    }

    protected abstract WebView getWebView();

    /**
     * @return the object that is exposed to the page's JavaScript
     */
    protected abstract Object getJavascriptInterface();

    /**
     * @return the name under which the page's JavaScript sees {@link #getJavascriptInterface()}
     */
    protected abstract String getJavascriptInterfaceName();

    /**
     * Evaluates the JavaScript in the web view on the UI thread; may be called from any thread.
     */
    protected void executeJavascript(final String javascript, final ValueCallback<String> valueCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript must run on the UI thread. The callback, if any, receives the
                // result as a JSON string.
                getWebView().evaluateJavascript(javascript, valueCallback);
            }
        });
    }

    protected void executeJavascript(String javascript) {
        executeJavascript(javascript, null);
    }

    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    protected void displayErrorDialog(String title, String message, String buttonText) {
        displayErrorDialog(title, message, buttonText, null, null);
    }

    /**
     * Shows a dialog with one button that runs onButtonClick (null just dismisses), and a second
     * button that dismisses it when secondButtonText is not null. May be called from any thread.
     */
    protected void displayErrorDialog(final String title, final String message, final String buttonText,
                                      final DialogInterface.OnClickListener onButtonClick, final String secondButtonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = getAlertDialogBuilder(WebViewActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(buttonText, onButtonClick);
                if (secondButtonText != null) {
                    builder.setNegativeButton(secondButtonText, null);
                }
                builder.show();
            }
        });
    }

    protected void explicitlyRequestPermission(List<String> permissions, int requestCode, PermissionResultCallback callback) {
        explicitlyRequestPermission(permissions, requestCode, callback, null);
    }

    /**
     * Asks for the permissions the app does not hold yet. The callback gets Status.Success at once
     * when all are already granted, otherwise when the user has answered: Success if all were
     * granted, else Failure, and then a non-null refusedMessage is shown in a dialog.
     *
     * @throws IllegalStateException while an earlier request still waits for its answer
     */
    protected void explicitlyRequestPermission(List<String> permissions, int requestCode,
                                               PermissionResultCallback callback, String refusedMessage) {
        // One request at a time: the answer is matched through the single pending callback, which
        // a second request would overwrite.
        if (pendingPermissionCallback != null) {
            throw new IllegalStateException("A permission request is already in progress");
        }
        // Also true for an empty list, which then gets Success with an empty result array.
        if (hasPermissions(permissions)) {
            // All zeros, that is PackageManager.PERMISSION_GRANTED
            int[] results = new int[permissions.size()];
            callback.onPermissionResult(results, Status.Success);
            return;
        }
        // Stored before requestPermissions so the answer always finds them.
        pendingPermissionCallback = callback;
        pendingPermissionRequestCode = requestCode;
        pendingPermissionRefusedMessage = refusedMessage;
        Logger.logDebug("requesting permissions: " + permissions);
        // Asks for every listed permission, including ones already granted.
        requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    private boolean hasPermissions(List<String> permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with nothing pending, go to the default handling.
        if (pendingPermissionCallback == null || requestCode != pendingPermissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        PermissionResultCallback callback = pendingPermissionCallback;
        String refusedMessage = pendingPermissionRefusedMessage;
        // Cleared before the callback runs so the callback may start a new request.
        pendingPermissionCallback = null;
        pendingPermissionRefusedMessage = null;

        // An empty result from an interrupted request counts as refused and shows the refused
        // message too.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!allGranted && refusedMessage != null) {
            displayErrorDialog(getString(R.string.permission_not_granted_dialog_title), refusedMessage,
                    getString(R.string.permission_not_granted_ok_text));
        }
        // grantResults are passed on as given; for example, [0, -1] gives Failure.
        callback.onPermissionResult(grantResults, allGranted ? Status.Success : Status.Failure);
    }

    /**
     * Lets the web views of this app be inspected from a desktop browser's developer tools.
     */
    protected void makeWebViewDebuggable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This setting covers the whole process, so it applies to every WebView of the
                // app, not just this one.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
    }

    /**
     * Shows the page's full-screen views over the activity's content and removes them again.
     */
    private class CustomViewChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time. A second one is refused by hiding it at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The view goes into the decor view, over the content, and fills it.
            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            // A hide without a shown view is ignored.
            if (customView == null) {
                return;
            }
            ((ViewGroup) getWindow().getDecorView()).removeView(customView);
            customView = null;
            // The page is told only after the view has been removed.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }
}
