/*
 * Reads a whole asset as UTF-8 text, and logs and returns null when it can't be read.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valmeMex.valmeMex.storage.StorageUtils;

public final class AssetHelper {

    private AssetHelper() {
    }

    /**
     * @return the text of the asset, or null when it can't be read
     */
    public static String getAsset(Context context, String name) {
        // It starts as null so the finally block can still run when opening the asset fails.
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            return new String(StorageUtils.readAll(is), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logDebugException("failed to read asset: " + name, e);
            // Callers must treat null as a missing or unreadable asset.
            return null;
        } finally {
            StorageUtils.tryCloseStream(is);
        }
    }
}
