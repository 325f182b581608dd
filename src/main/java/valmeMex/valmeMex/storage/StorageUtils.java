package valmeMex.valmeMex.storage;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * The app-private copies of media live under the files directory, in one folder per app guid.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static String getInternalStoragePath(String directory, String fileName) {
        // e.g. an app guid as the directory gives filesDir/<guid>/<fileName>. The folder is not
        // created here.
        File folder = new File(AppSheetApplication.getContext().getFilesDir(), directory);
        return new File(folder, fileName).getAbsolutePath();
    }

    public static boolean createFileAndDirectoryIfMissing(File file) {
        try {
            File parent = file.getParentFile();
            // Returns false only when the folder is missing and can't be made.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            // An existing file counts as success and is not truncated here.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.logDebugException("failed to create file: " + file, e);
            return false;
        }
    }

    /**
     * Opens content: and file: URIs through the content resolver and anything else as a path.
     * @return the stream, or null when it can't be opened
     */
    public static InputStream getInputStream(String pathOrUri) {
        try {
            // file: URIs also go through the content resolver, which opens them as files.
            if (pathOrUri.startsWith("content:") || pathOrUri.startsWith("file:")) {
                return AppSheetApplication.getContext().getContentResolver().openInputStream(Uri.parse(pathOrUri));
            }
            // Anything else is treated as a plain path. A missing file is logged and null is
            // returned.
            return new FileInputStream(pathOrUri);
        } catch (Exception e) {
            Logger.logDebugException("failed to open: " + pathOrUri, e);
            return null;
        }
    }

    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toByteArray();
    }

    /**
     * Copies the rest of the input to the output; closes neither.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // With a non-empty buffer, read blocks until at least one byte is available or returns -1
        // at the end. So > 0 stops only at the end of the stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    public static void tryCloseStream(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // A close failure is only logged, so it never replaces an exception thrown by the work
            // before it.
            Logger.logDebugException("failed to close stream", e);
        }
    }

    /**
     * Deletes the app's private files last modified before the given time.
     */
    public static void deleteOldFilesFromInternalStorage(String appGuid, long before) {
        // null when the folder does not exist or can't be listed, leaving nothing to delete.
        File[] files = new File(AppSheetApplication.getContext().getFilesDir(), appGuid).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files directly in the folder are deleted; subfolders are left. before is
            // in ms since the epoch, like lastModified.
            if (file.isFile() && file.lastModified() < before && file.delete()) {
                Logger.logDebug("deleted old file: " + file.getName());
            }
        }
    }
}
