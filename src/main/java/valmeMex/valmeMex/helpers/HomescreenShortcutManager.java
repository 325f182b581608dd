/*
 * Puts a home-screen shortcut for an app, identified by its GUID, on the launcher. The public
 * entry posts work to a background thread, which checks connectivity, fetches the app's shortcut
 * name and icon URL from the server, downloads and resizes the icon, and then adds the shortcut.
 * Below API 26 it broadcasts a launcher install intent; from API 26 up it asks ShortcutManager to
 * pin one. Both kinds of shortcut open a URI built from the app GUID. Success and failure are
 * reported through callbacks, which the public entry turns into toasts.
 */
package valmeMex.valmeMex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.generic.RunnableWithParam;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager {

    /**
     * Width and height in pixels that every downloaded icon is resized to before it becomes the
     * shortcut icon.
     */
    private final static int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager() {
        //static helpers only, no instances
    }

    public static void createHomescreenShortcutWithToast(final Context context, final String appId) {
        HomescreenShortcutManager.createHomescreenShortcut(
                context,
                appId,
                new Runnable() {
                    @Override
                    public void run() {
                        // Only below API 26 is a toast shown; from 26 up, reaching onSuccess means
                        // the pin request was handed to ShortcutManager, not that the user
                        // accepted it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Toaster.displayToast("Successfully created shortcut");
                        }
                    }
                },
                new RunnableWithParam<Exception>() {
                    @Override
                    public void run() {
                        // The exception set by the failure path supplies the text, so an
                        // unsupported launcher shows "cannot pin shortcuts" and an offline device
                        // shows the offline message.
                        Toaster.displayLongToast(mParam != null
                                ? mParam.getMessage()
                                : "Failed to create shortcut.\nMake sure device has internet connectivity.");
                    }
                }
        );
    }

    private static void createHomescreenShortcut(
            final Context context,
            final String appId,
            final Runnable onSuccess,
            final RunnableWithParam<Exception> onFailure) {
        // The work blocks on network calls, so it runs on the shared background thread rather than
        // on the caller's thread.
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() throws Exception {
                createHomeScreenShortcut(appId, context, onSuccess, onFailure);
            }
        });
    }

    private static void createHomescreenShortcut(final Context context, final String title, final String appGuid, final Bitmap icon) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            HomescreenShortcutManager.createHomescreenShortcutOreoVersion(context, title, appGuid, icon);
        } else {
            HomescreenShortcutManager.createHomescreenShortcutPreOreo(context, title, appGuid, icon);
        }
    }

    private static void createHomescreenShortcutPreOreo(final Context context, final String title, final String appGuid, final Bitmap icon) {
        // Intent to start activity from homescreen shortcut
        Intent shortcutIntent = new Intent();

        shortcutIntent.setData(createAppSheetUriToStartApp(appGuid));

        // Intent to add to homescreen
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

        // The shortcut is added by broadcasting the launcher's install action, and the result of
        // that broadcast is not observed.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);
    }

    private static void createHomescreenShortcutOreoVersion(final Context context, final String title, final String appGuid, final Bitmap icon) {
        final ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, createAppSheetUriToStartApp(appGuid));
        // The app GUID is the shortcut ID, so each app has at most one pinned shortcut, and the
        // same ID is used when checking for an existing one with a stale name.
        final ShortcutInfo shortcut = new ShortcutInfo.Builder(context, appGuid)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(Icon.createWithBitmap(icon))
                .setIntent(shortcutIntent)
                .build();
        final Intent pinnedShortcutCallbackIntent = new Intent();
        final PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, 0);

        // The check runs after the shortcut is built but before any request; the thrown exception
        // reaches createHomeScreenShortcut, which passes it to onFailure.
        if (!sm.isRequestPinShortcutSupported()) {
            Toaster.displayToast("Your launcher does not support pinned shortcuts");
            throw new RuntimeException("cannot pin shortcuts");
        }

        // Runs before the pin request, so DynanmicShortcutsManager deals with any shortcut already
        // known under this ID first.
        DynanmicShortcutsManager.recreateShortcutIfExistsWithWrongName(context, shortcut);
        sm.requestPinShortcut(
                shortcut,
                successCallback.getIntentSender());
    }

    static Uri createAppSheetUriToStartApp(String appGuid) {
        String urlScheme = AppSheetApplication.getContext().getString(R.string.url_scheme);
        return Uri.parse(
                urlScheme +"://" +
                "?appId=" + appGuid +
                "&createShortcut=false");
    }

    /** Creates a new shortcut - throws an exception if fails */
    private static void createHomeScreenShortcut(
            final String appGuid,
            final Context context,
            final Runnable onSuccess,
            final RunnableWithParam<Exception> onFailure) throws Exception {
        try {
            // Checked first so that an offline device fails at once with a readable message
            // instead of a network error.
            if (!Util.isConnectedToInternet(AppSheetApplication.getContext())) {
                throw new Exception("Offline. Can't create shortcut.");
            }

            Pair<String, Bitmap> nameAndIcon = fetchShortcutNameAndIcon(appGuid);
            HomescreenShortcutManager.createHomescreenShortcut(
                    context,
                    nameAndIcon.first,
                    appGuid,
                    nameAndIcon.second);
            Logger.logDebug("successfully installed homescreen shortcut for app: " + nameAndIcon.first);
            // onSuccess runs only after the platform call has returned without throwing.
            Util.run(onSuccess);
        } catch (Exception e) {
            Logger.logDebug("failed to create homeScreen shortcut. AppGuid: " + appGuid);
            CrashlyticsHelper.logException(e);
            // setParam is only called on a non-null onFailure. After the callback runs, the
            // exception is rethrown to the background runner, so the failure is both reported and
            // propagated.
            if (onFailure != null) {
                onFailure.setParam(e);
            }
            Util.run(onFailure);
            throw e;
        }
    }

    /**
     * Fetches the app's shortcut name from the server and downloads its icon at the default size;
     * also used for the dynamic shortcut. Blocks, and throws an exception if fails.
     */
    static Pair<String, Bitmap> fetchShortcutNameAndIcon(final String appGuid) throws Exception {
        // execute() is a synchronous call, which is why this method must run off the main thread;
        // a null body is treated as a missing icon.
        AppSheetShortcutInfo appSheetShortcutInfo = Services.APPSHEET
                .getShortcutInfo(appGuid)
                .execute()
                .body();
        if (appSheetShortcutInfo == null
                || Util.isNullOrEmpty(appSheetShortcutInfo.IconUrl)) {
            throw new Exception("App icon is missing. Can't create shortcut.");
        } else if (appSheetShortcutInfo.IconUrl.startsWith("http://")) {
            // The prefix check rejects plain http icon URLs before any download is tried.
            throw new Exception("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");
        }

        Response response = FileDownloader.downloadFileSync(appSheetShortcutInfo.IconUrl, null);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Turning off inScaled keeps the decoded pixel size as stored, so the resize below starts
        // from the real image size.
        opt.inScaled = false;
        Bitmap bm;
        try {
            bm = BitmapFactory.decodeStream(response.body().byteStream(), new Rect(0, 0, 0, 0), opt);
        } finally {
            // Closed in finally so the response is released even when decoding throws.
            response.close();
        }

        // The name is passed through as the server sent it; only the icon is resized, to 192 by
        // 192.
        return Pair.create(
                appSheetShortcutInfo.HomescreenAppName,
                BitmapUtil.resizeBitmap(bm, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE));
    }
}
