// Stand-in for AndroidX Core (androidx.core:core), which no package registry reachable from this
// build serves. Written from this app's callers; only the members they call.
package androidx.core.content;

import android.content.Context;
import android.os.Build;

public class ContextCompat {

    private ContextCompat() {
    }

    /**
     * @return the colour resource as ARGB in the context's theme
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
