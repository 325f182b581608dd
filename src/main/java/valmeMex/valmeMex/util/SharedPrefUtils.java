package valmeMex.valmeMex.util;

import android.content.Context;
import android.content.SharedPreferences;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * The app's own settings: whether the first launch (the install referrer check) is done, and the
 * app guid the install referrer named.
 */
public class SharedPrefUtils {

    private static final String PREFERENCES_NAME = "app_preferences";
    private static final String FIRST_LAUNCH_DONE_KEY = "first_launch_done";
    private static final String REFERRER_GUID_KEY = "referrer_guid";

    /**
     * The instance holds no state; every call reads the preferences afresh.
     */
    private static final SharedPrefUtils INSTANCE = new SharedPrefUtils();

    private SharedPrefUtils() {
    }

    public static SharedPrefUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @return true until {@link #setFirstLaunch()} is called
     */
    public boolean isFirstLaunch() {
        // The default of false means a fresh install, or one with cleared data, reports a first
        // launch.
        return !getPreferences().getBoolean(FIRST_LAUNCH_DONE_KEY, false);
    }

    /**
     * Marks the first launch as done.
     */
    public void setFirstLaunch() {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        getPreferences().edit().putBoolean(FIRST_LAUNCH_DONE_KEY, true).apply();
    }

    public boolean hasReferrerGuid() {
        return getReferrerGuid() != null;
    }

    /**
     * @return the stored referrer app guid, or null
     */
    public String getReferrerGuid() {
        return getPreferences().getString(REFERRER_GUID_KEY, null);
    }

    public void setReferrerGuid(String appGuid) {
        // Putting null removes the key, after which hasReferrerGuid returns false.
        getPreferences().edit().putString(REFERRER_GUID_KEY, appGuid).apply();
    }

    private static SharedPreferences getPreferences() {
        return AppSheetApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
