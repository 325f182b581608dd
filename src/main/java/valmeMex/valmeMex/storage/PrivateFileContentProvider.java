package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public class PrivateFileContentProvider extends ContentProvider
{
    /**
     * Entries are only ever added, so a registered file stays reachable for the life of the
     * process.
     */
    private static final List<FileAccessInfo> allowedFiles = new ArrayList<>();

    public PrivateFileContentProvider() {
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    /**
     * Linear scans; callers hold the allowedFiles lock while using them.
     */
    private static FileAccessInfo getFileAccessInfoByPath(String path)
    {
        for (FileAccessInfo info: allowedFiles)
        {
            if (info.path.equals(path))
            {
                return info;
            }
        }
        return null;
    }

    /**
     * With duplicate ids the first registered entry wins, because the scan follows insertion
     * order.
     */
    private static FileAccessInfo getFileAccessInfoByGuid(String guid)
    {
        for (FileAccessInfo info: allowedFiles)
        {
            if (info.id.equals(guid))
            {
                return info;
            }
        }
        return null;
    }

    public static Uri allowFile(String path, boolean useFileNameForFileDetection)
    {
        synchronized (allowedFiles)
        {
            FileAccessInfo info = getFileAccessInfoByPath(path);

            if (info == null)
            {
                // The id is either the bare file name, which makes the URI's last segment a
                // readable name, or a random UUID.
                info = useFileNameForFileDetection ? new FileAccessInfo(path, new File(path).getName()) : new FileAccessInfo(path);

                allowedFiles.add(info);
                Logger.logDebug("allowed file: " + path + " to be accessed from outside the app");
            }
            else
            {
                Logger.logDebug("file: " + path + " is already allowed to be accessed");
            }

            String authority = AppSheetApplication.getContext().getPackageName();

            return Uri.parse("content://" + authority + "/" + "private_files" + "/" + info.id);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same MIME type, regardless of the file behind it.
        return "application/pdf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return getCursorForQuery(uri, projection);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        return 0;
    }

    /**
     * Returns null instead of throwing when the id is not registered.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        FileAccessInfo fileAccessInfo;

        synchronized (allowedFiles) {
            String path = uri.getPath();
            // Everything after the last slash is the id; for example, /private_files/abc gives
            // abc.
            String id = path.substring(path.lastIndexOf("/") + 1);
            fileAccessInfo = getFileAccessInfoByGuid(id);
        }

        if (fileAccessInfo != null) {

            File file = new File(fileAccessInfo.path);

            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        return null;
    }

    /**
     * Answers only a projection holding exactly DISPLAY_NAME, with the URI's last segment as the
     * value; any other projection gets null.
     */
    private Cursor getCursorForQuery(Uri uri, String[] projection)
    {
        if(projection.length == 1 && projection[0].equals(MediaStore.MediaColumns.DISPLAY_NAME))
        {
            return new SingleFileCursor(projection, new Object[] { uri.getLastPathSegment() });
        }

        return null;
    }

    /**
     * Serves one row whose values come from data in projection order.
     */
    private class SingleFileCursor extends AbstractCursor
    {
        String [] projection;
        Object[] data;

        public SingleFileCursor(String[] projection, Object[] data)
        {
            this.projection = projection;
            this.data = data;
        }

        @Override
        public int getCount()
        {
            // Equals the projection length, which is 1 for the single-column projection
            // getCursorForQuery accepts.
            return projection.length;
        }

        @Override
        public String[] getColumnNames()
        {
            return projection;
        }

        @Override
        public String getString(int column)
        {
            return String.valueOf(data[column]);
        }

        @Override
        public boolean isNull(int column)
        {
            return data[column] == null;
        }

        /**
         * Only string values are supported; each numeric getter returns zero.
         */
        @Override
        public double getDouble(int column)
        {
            return 0;
        }

        @Override
        public float getFloat(int column)
        {
            return 0;
        }

        @Override
        public int getInt(int column)
        {
            return 0;
        }

        @Override
        public long getLong(int column)
        {
            return 0;
        }

        @Override
        public short getShort(int column)
        {
            return 0;
        }
    }

    /**
     * Pairs the public id used in URIs with the real path it opens.
     */
    private static class FileAccessInfo
    {
        public final String id;
        public final String path;

        public FileAccessInfo(final String path) {
            this.id = UUID.randomUUID().toString();
            this.path = path;
        }

        public FileAccessInfo(final String path, final String fileName) {
            this.id = fileName;
            this.path = path;
        }
    }
}
