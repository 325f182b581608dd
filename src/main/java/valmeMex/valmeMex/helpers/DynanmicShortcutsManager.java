package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Collections;

import valmeMex.valmeMex.util.RunnableEx;

/**
 * The launcher's dynamic shortcut for the app in use, named and iconed as the homescreen shortcut.
 */
public final class DynanmicShortcutsManager {

    private DynanmicShortcutsManager() {
    }

    /**
     * Fetches the app's name and icon from the server in the background and makes the app the
     * dynamic shortcut, with the app guid as its id; failures are logged.
     */
    public static void createDynamicShortcut(final Context context, final String appGuid) {
        // Dynamic shortcuts exist from Android 7.1 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        // The fetch does network work, so it runs on the shared background thread, queued behind
        // any earlier work.
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                try {
                    Pair<String, Bitmap> nameAndIcon = HomescreenShortcutManager.fetchShortcutNameAndIcon(appGuid);
                    // The app guid as id is what recreateShortcutIfExistsWithWrongName matches
                    // pinned shortcuts against.
                    ShortcutInfo shortcut = new ShortcutInfo.Builder(context, appGuid)
                            .setShortLabel(nameAndIcon.first)
                            .setLongLabel(nameAndIcon.first)
                            .setIcon(Icon.createWithBitmap(nameAndIcon.second))
                            .setIntent(new Intent(Intent.ACTION_VIEW, HomescreenShortcutManager.createAppSheetUriToStartApp(appGuid)))
                            .build();
                    // setDynamicShortcuts replaces all earlier dynamic shortcuts, so only the last
                    // app handled here has one.
                    boolean success = context.getSystemService(ShortcutManager.class)
                            .setDynamicShortcuts(Collections.singletonList(shortcut));
                    Logger.logDebug("dynamic shortcut for app " + appGuid + " set: " + success);
                } catch (Exception e) {
                    Logger.logDebugException("failed to create dynamic shortcut. AppGuid: " + appGuid, e);
                }
            }
        });
    }

    /**
     * Updates the pinned shortcut with the given one's id when its short label differs.
     */
    public static void recreateShortcutIfExistsWithWrongName(Context context, ShortcutInfo shortcut) {
        // ShortcutManager exists from Android 7.1 on; unlike createDynamicShortcut, this method
        // doesn't check the version, so callers must.
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        for (ShortcutInfo pinned : sm.getPinnedShortcuts()) {
            if (pinned.getId().equals(shortcut.getId())
                    && !TextUtils.equals(pinned.getShortLabel(), shortcut.getShortLabel())) {
                // Shortcut ids are unique within the app, so at most one pin can match, and the
                // loop ends after it.
                sm.updateShortcuts(Collections.singletonList(shortcut));
                Logger.logDebug("updated the name of the pinned shortcut " + shortcut.getId());
                return;
            }
        }
    }
}
