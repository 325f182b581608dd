package valmeMex.valmeMex.helpers;

/**
 * The crash-report service is not reachable from this build: exceptions and keys are logged.
 */
public final class CrashlyticsHelper {

    private CrashlyticsHelper() {
    }

    public static void logException(Throwable throwable) {
        // This goes to the log at error level with the stack trace, since logDebugException uses
        // Log.e.
        Logger.logDebugException("Crashlytics: exception", throwable);
    }

    public static void setAppName(String appName) {
        setKey("appName", appName);
    }

    public static void setAppGuid(String appGuid) {
        setKey("appGuid", appGuid);
    }

    public static void setUserId(String userId) {
        setKey("userId", userId);
    }

    private static void setKey(String key, String value) {
        // Values are logged as given, null included.
        Logger.logDebug("Crashlytics", key + ": " + value);
    }
}
