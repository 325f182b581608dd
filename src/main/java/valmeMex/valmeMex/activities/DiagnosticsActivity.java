/*
 * Builds the diagnostics text once in onCreate from formatted string resources and shows it in one
 * TextView; it is not refreshed while the screen stays open. The pending count comes from the same
 * uploadsession table that the upload helper writes, read through its own short-lived database
 * helper.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.util.Util;

/**
 * Shows facts that help support, one per line: app version, Android version, device, connectivity
 * and the number of files that wait to be uploaded.
 */
public class DiagnosticsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        // Each fact is one formatted resource string; connectivity is shown through the yes or no
        // resource.
        String facts = getString(R.string.diagnostics_app_version, getAppVersion()) + "\n"
                + getString(R.string.diagnostics_android_version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT) + "\n"
                + getString(R.string.diagnostics_device, Build.MANUFACTURER, Build.MODEL) + "\n"
                + getString(R.string.diagnostics_connected, getString(Util.isConnectedToInternet(this)
                        ? R.string.diagnostics_yes : R.string.diagnostics_no)) + "\n"
                + getString(R.string.diagnostics_pending_uploads, countPendingUploads());
        ((TextView) findViewById(R.id.diagnostics_text)).setText(facts);
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // The version then shows as an empty string instead of failing the screen.
            Logger.logDebugException("failed to get version name", e);
            return "";
        }
    }

    private long countPendingUploads() {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(this);
        SQLiteDatabase database = helper.getReadableDatabase();
        // Counts every session not marked uploaded, including ones never attempted because storage
        // auth was missing and ones whose upload failed.
        SQLiteStatement statement = database.compileStatement("select count(*) from uploadsession where uploaded = 0");
        long count = statement.simpleQueryForLong();
        statement.close();
        database.close();
        // Opened and closed within the call; this runs on the UI thread during onCreate.
        helper.close();
        return count;
    }
}
