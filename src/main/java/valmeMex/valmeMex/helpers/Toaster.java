/*
 * Both public methods pass their own length to display, which posts the Toast to the main looper
 * and builds it with the application context instead of a caller's.
 */
package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Shows toasts from any thread by posting them to the main thread.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void displayToast(String text) {
        display(text, Toast.LENGTH_SHORT);
    }

    public static void displayLongToast(String text) {
        display(text, Toast.LENGTH_LONG);
    }

    private static void display(final String text, final int duration) {
        // Each call makes a new Handler on the main looper and returns at once, so the toast
        // appears only once the main thread runs the posted task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppSheetApplication.getContext(), text, duration).show();
            }
        });
    }
}
