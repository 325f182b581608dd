/*
 * Shared harness for Robolectric tests of MainActivity. launch builds and resumes the activity and
 * stores the controller and activity in fields that every other helper reads, so a test must
 * launch before using them. Bridge calls look up the object registered on the shadow WebView as
 * "JeeneeAndroid" and invoke one of its methods by reflection, either on the test thread with the
 * looper run afterwards or on a separate thread. Permission requests, loaded URLs and evaluated
 * JavaScript are read back from Robolectric shadows, and waitUntil polls until background work has
 * finished.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import valmeMex.valmeMex.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches MainActivity as Android does and calls its bridge as the web page would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected static final String DEFAULT_APP_GUID = "APP_GUID_PLACEHOLDER";
    protected static final String APP_GUID = "8c3b0d0e-0000-4000-8000-000000000001";
    protected static final String API_BASE_URL_SETTING = "valmeMex.apiBaseUrl";

    /**
     * Kept so subclasses can drive the lifecycle after launch, for example with pause, resume or
     * newIntent.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume. The looper is then idled so
        // that work posted during startup has run before the test looks.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idleMainLooper();
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected WebView webView() {
        return activity.findViewById(R.id.appsheet_webview);
    }

    /**
     * Calls the bridge method with that name and number of arguments, then runs the main looper.
     */
    protected Object callBridge(String methodName, Object... arguments) {
        Object result = invokeBridgeMethod(methodName, arguments);
        idleMainLooper();
        return result;
    }

    /**
     * Calls the bridge method on a thread of its own, as the WebView does; the main looper is not run.
     */
    protected void callBridgeOnItsThread(String methodName, Object... arguments) {
        // FutureTask carries the bridge method's failure back: get() blocks until the call ends
        // and wraps any exception in ExecutionException, which is rethrown as an AssertionError.
        // Work the call posts to the main thread stays queued until the caller idles the looper.
        FutureTask<Object> bridgeCall = new FutureTask<>(() -> invokeBridgeMethod(methodName, arguments));
        new Thread(bridgeCall).start();
        try {
            bridgeCall.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    private Object invokeBridgeMethod(String methodName, Object... arguments) {
        Object bridge = shadowOf(webView()).getJavascriptInterface("JeeneeAndroid");
        try {
            for (Method method : bridge.getClass().getMethods()) {
                // The first public method with this name and argument count is chosen, so
                // overloads that differ only in parameter types can't be told apart, and each
                // argument must convert to its parameter type or invoke throws.
                if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length) {
                    return method.invoke(bridge, arguments);
                }
            }
        } catch (ReflectiveOperationException e) {
            // When the bridge method itself threw, the cause is that exception, and it is reported
            // in place of the reflection wrapper.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no bridge method " + methodName);
    }

    /**
     * The user answers the app's last permission request; returns the permissions it asked for.
     */
    protected String answerPermissionRequest(boolean granted) {
        // Robolectric records a permission request as an activity started for a result, with the
        // names in EXTRA_REQUEST_PERMISSIONS_NAMES; taking it here also removes it from the queue.
        Intent permissionRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so for a grant only the
        // shadow application's grant is added, and it lets later permission checks pass.
        int[] results = new int[permissions.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        permissionRequest.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Sending the request intent back as the result delivers the answers to the activity's
        // permission callback.
        shadowOf(activity).receiveResult(permissionRequest, Activity.RESULT_OK, permissionRequest);
        idleMainLooper();
        // Returns text such as [android.permission.CAMERA].
        return Arrays.toString(permissions);
    }

    protected String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected String lastEvaluatedJavascript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    protected static void idleMainLooper() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the app's background work makes the condition true, for up to 9 s.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms (10,000,000 ns) and idles the looper between checks. A condition that
        // is already true returns at once; after 9000 ms the assertion fails with "timed out".
        long deadline = System.currentTimeMillis() + 9000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            LockSupport.parkNanos(10_000_000);
            idleMainLooper();
        }
    }
}
