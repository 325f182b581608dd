package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import valmeMex.valmeMex.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity as Android does and calls its bridge as the web page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected WebView webView() {
        return activity.findViewById(R.id.appsheet_webview);
    }

    /** Calls the bridge method with that name and number of arguments, then runs the main looper. */
    protected Object call(String name, Object... args) {
        Object result = invoke(name, args);
        idle();
        return result;
    }

    /** Calls the bridge method on a thread of its own, as the WebView does; the main looper is not run. */
    protected void callOnBridgeThread(String name, Object... args) {
        FutureTask<Object> task = new FutureTask<>(() -> invoke(name, args));
        new Thread(task).start();
        try {
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    private Object invoke(String name, Object... args) {
        Object bridge = shadowOf(webView()).getJavascriptInterface("JeeneeAndroid");
        try {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no bridge method " + name);
    }

    protected String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected String lastJs() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the app's background work makes the condition true, for up to 9 s. */
    protected static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 9000; !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000);
        }
    }
}
