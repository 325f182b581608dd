/*
 * Receives an activity's result code and the Intent it returned.
 */
package valmeMex.valmeMex.generic;

import android.content.Intent;

public interface ActivityResultHandler {
    void onActivityResult(int resultCode, Intent data);
}
