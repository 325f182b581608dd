/*
 * Starts the download on a pool thread in onCreate, then switches to the UI thread to either hand
 * the saved file to a viewer app through a content Uri or show a failure toast. The activity
 * finishes in both cases, so it only stays up as a progress screen while downloading. The file
 * lands in the cache folder that ShareManager shares from.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;
import valmeMex.valmeMex.storage.StorageUtils;

/**
 * Downloads the PDF at the "pdf_url" extra (with the sign-in cookie of "extra_auth_cookie"), offers
 * it to a PDF viewer app and finishes. Shows the app's long name and a progress indicator meanwhile.
 */
public class PdfViewerActivity extends Activity {

    // The folder ShareManager shares from: allowFile knows a file by its name, so one name is one file
    private static final String PDF_DIRECTORY = "shared_files";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        ((TextView) findViewById(R.id.pdf_app_name)).setText(getIntent().getStringExtra("appLongName"));

        final String pdfUrl = getIntent().getStringExtra("pdf_url");
        final String authCookie = getIntent().getStringExtra("extra_auth_cookie");
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, so it runs off the UI thread.
                final File pdfFile = download(pdfUrl, authCookie);
                // Toasts and startActivity need the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pdfFile == null) {
                            Toaster.displayToast(getString(R.string.pdf_download_failed));
                        } else {
                            showPdf(pdfFile);
                        }
                        // The viewer runs as its own activity, so this one is done whether or not
                        // it opened.
                        finish();
                    }
                });
            }
        });
    }

    /**
     * @return the downloaded file in the cache directory, or null when the download failed
     */
    private File download(String pdfUrl, String authCookie) {
        try (Response response = FileDownloader.downloadFileSync(pdfUrl, authCookie)) {
            // Any non-2xx status gives null; the try-with-resources closes the response on every
            // path.
            if (!response.isSuccessful()) {
                Logger.logDebug("PDF download failed with HTTP " + response.code() + ": " + pdfUrl);
                return null;
            }
            File directory = new File(getCacheDir(), PDF_DIRECTORY);
            // The folder may already exist; mkdirs then does nothing.
            directory.mkdirs();
            String fileName = new File(Uri.parse(pdfUrl).getPath()).getName();
            File pdfFile = new File(directory, fileName.isEmpty() ? "document.pdf" : fileName);
            // FileOutputStream overwrites a file of the same name, so a later PDF with the same
            // name replaces the earlier one.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(pdfFile)) {
                StorageUtils.copy(in, out);
            }
            return pdfFile;
        } catch (Exception e) {
            Logger.logDebugException("failed to download PDF: " + pdfUrl, e);
            return null;
        }
    }

    private void showPdf(File pdfFile) {
        // Viewer apps cannot read the cache folder directly, so the file is offered as a content
        // Uri instead.
        Uri contentUri = PrivateFileContentProvider.allowFile(pdfFile.getAbsolutePath(), true);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(contentUri, "application/pdf");
        // Gives the receiving app read access to that content Uri for this intent.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles application/pdf.
            Toaster.displayToast(getString(R.string.pdf_no_viewer));
        }
    }
}
