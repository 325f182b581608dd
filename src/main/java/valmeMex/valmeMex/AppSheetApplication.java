package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps the application context for the static helpers that take no Context.
 */
public class AppSheetApplication extends Application {

    /**
     * Null until onCreate runs; then holds the application context, which outlives every activity.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
