package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

import valmeMex.valmeMex.storage.PrivateFileContentProvider;

/**
 * Shares text, and optionally a file, with any app the user picks.
 */
public final class ShareManager {

    private static final String SHARED_FILES_FOLDER = "shared_files";

    private ShareManager() {
    }

    /**
     * Shows a chooser over ACTION_SEND with the subject and text and, when given, the file (with
     * read access granted to the chosen app).
     */
    public static void shareWithAnyApp(final Activity activity, String subject, String text, Uri fileOrNull) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (fileOrNull != null) {
            send.putExtra(Intent.EXTRA_STREAM, fileOrNull);
            // Without this grant, the chosen app can't read the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The type comes from the name's extension: photo.png gives image/png, and an unknown
            // extension falls back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(fileOrNull.getLastPathSegment());
            send.setType(type != null ? type : "application/octet-stream");
        } else {
            send.setType("text/plain");
        }
        // With a null title, the system shows its default chooser title.
        final Intent chooser = Intent.createChooser(send, null);
        // Starting the chooser on the UI thread lets this method be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(chooser);
            }
        });
    }

    /**
     * Writes the base64 file data to a cache file with the given name and shares it with the
     * subject and text. Data that isn't base64 gets a toast instead.
     */
    public static void createFileAndShareWithAnyApp(Activity activity, String subject, String text, String fileName, String fileDataBase64) {
        byte[] data;
        try {
            // Base64.DEFAULT accepts line breaks in the data; for example, "aGk=" decodes to the
            // two bytes of "hi".
            data = Base64.decode(fileDataBase64, Base64.DEFAULT);
        } catch (RuntimeException e) {
            // Not base64, or no data at all
            Logger.logDebugException("file to share is not base64", e);
            Toaster.displayToast("The file could not be shared");
            return;
        }
        // Only the name's last part is used, so the file stays in the cache folder.
        File file = new File(new File(activity.getCacheDir(), SHARED_FILES_FOLDER), new File(String.valueOf(fileName)).getName());
        // A null name gives a file called "null". An existing file with the same name is
        // overwritten. A failed mkdirs shows up as the write's IOException.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.logDebugException("failed to write file to share: " + file, e);
            Toaster.displayToast("The file could not be shared");
            return;
        }
        // The file is shared as this provider URI, which the read grant in shareWithAnyApp applies
        // to.
        Uri uri = PrivateFileContentProvider.allowFile(file.getAbsolutePath(), true);
        shareWithAnyApp(activity, subject, text, uri);
    }
}
