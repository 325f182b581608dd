/*
 * Creates media URIs for new photos and videos, records each one under a random token in the
 * assetmapping table, and copies photos into app-internal storage on a pool thread.
 * createUniqueUri produces the token and its mapping. savePhotoToInternalStorage later copies or
 * resizes the captured file into a per-directory internal path. getPhotoFile and getPhoto resolve
 * a token back to that internal copy. A static counter links the two sides: each queued save
 * raises it, and getPhotoFile blocks in waitForSavingToFinish until it drops to zero or about five
 * seconds pass.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.ExifUtils;
import valmeMex.valmeMex.util.Util;

public class PhotoStorage
{
    /**
     * Created lazily in getInstance under singletonLocker; the storage directory is computed once,
     * from the Context of the first call.
     */
    private static PhotoStorage instance;
    private static final Object singletonLocker = new Object();
    /**
     * Number of photo saves queued by savePhotoToInternalStorage and not yet finished; shared by
     * every caller because it is static.
     */
    private static final AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    /**
     * Public Pictures/<app name> directory; createUniqueUri only places files here on devices
     * below Android Q.
     */
    private File photoStorageDirectory;

    private PhotoStorage()
    {

    }

    /**
     * Later calls ignore their Context, because the instance and its directory already exist.
     */
    public static PhotoStorage getInstance(Context context)
    {
        synchronized (singletonLocker)
        {
            if(instance == null)
            {
                instance = new PhotoStorage();
                instance.initializePhotoStorageDirectory(context);
            }
        }

        return instance;
    }

    /**
     * Repeats the directory creation from initialization, doing nothing when the directory is
     * already present.
     */
    public void onStoragePermissionGranted()
    {
        if(!photoStorageDirectory.exists())
        {
            photoStorageDirectory.mkdirs();
        }
    }

    private void initializePhotoStorageDirectory(Context context)
    {
        photoStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));

        if(!photoStorageDirectory.exists())
        {
            photoStorageDirectory.mkdirs();
        }
    }

    /**
     * The returned token is the key for later lookups: a random UUID names the file, for example
     * Track_<uuid>.jpg, and the same UUID is stored in assetmapping against the new location.
     */
    public UriTokenPair createUniqueUri(Context context, boolean isVideo)
    {
        String guid = UUID.randomUUID().toString();
        String fileName = generateFileNameForToken(guid, isVideo);
        Uri uri;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            //use content resolver scoped storage
            if (isVideo)
            {
                uri = createNewVideo(context, fileName);
            }
            else
            {
                uri = createNewImage(context, fileName);
            }

            // On Q and above the mapping stores a content URI string, while below Q it stores an
            // absolute path, so assetmapping values come in both forms and readers pass them
            // through Uri.parse.
            setFilePathForToken(context, guid, uri.toString());
        }
        else
        {
            // before Q: plain file in the public pictures directory
            File file = new File(photoStorageDirectory, fileName);
            uri = Uri.fromFile(file);
            setFilePathForToken(context, guid, file.getAbsolutePath());
        }

        return new UriTokenPair(uri, guid);
    }

    /**
     * Inserts an image row placed by RELATIVE_PATH under Pictures/<app name> and returns the URI
     * the resolver assigns to it.
     */
    private Uri createNewImage(Context context, String fileName)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.app_name));
        return resolver.insert(imageCollection, contentValues);
    }

    private Uri createNewVideo(Context context, String fileName)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        // Videos go to a sibling folder, Movies/<app name> Video, not the photo folder.
        contentValues.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + context.getString(R.string.app_name) + " Video");
        return resolver.insert(videoCollection, contentValues);
    }

    /**
     * imagePath must be a URI string, since it is parsed rather than treated as a file path; a
     * SecurityException from the resolver is logged and not rethrown.
     */
    public void deleteExternalImage(Context context, String imagePath)
    {
        ContentResolver resolver = context.getContentResolver();

        try
        {
            resolver.delete(Uri.parse(imagePath), null, null);
        }
        catch (SecurityException e)
        {
            Logger.logDebugException("Error!", e);
        }
    }

    /**
     * Opens and closes a new database helper on every call, so no connection outlives the insert.
     */
    public void setFilePathForToken(Context context, String token, String photoPath)
    {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement("insert into assetmapping (id, asseturl) values (? ,?)");
        statement.bindAllArgsAsStrings(new String[] { token, photoPath });
        statement.execute();
        statement.close();
        database.close();
        helper.close();
    }

    /**
     * Polls the upload-session store every 100 ms; for example, if the path never appears,
     * attempts 1 to 30 sleep (about 3 s), and on attempt 31 it falls back to the assetmapping
     * entry instead.
     */
    public String getPhotoPathForToken(Context context, String token)
    {
        String filePath = StorageUploadSessionDataBase.getLocalPath(token);

        int n = 0;
        while(filePath == null)
        {
            n += 1;
            if(n > 30)
            {
                Logger.logDebug("PhotoStorage: using gallery photo");
                filePath = getFilePathOrUriForToken(context, token);
                break;
            }

            Logger.logDebug("PhotoStorage: sleeping " + n);

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            filePath = StorageUploadSessionDataBase.getLocalPath(token);
        }

        return filePath;
    }

    /**
     * When no row matches the token, SQLiteStatement.simpleQueryForString throws
     * SQLiteDoneException instead of returning null.
     */
    public String getFilePathOrUriForToken(Context context, String token)
    {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        SQLiteStatement statement = database.compileStatement("select asseturl from assetmapping where id=?");
        statement.bindString(1, token);
        String filepath = statement.simpleQueryForString();
        statement.close();
        database.close();
        helper.close();
        return filepath;
    }

    /**
     * With width at or below zero the file is copied byte for byte; otherwise it is decoded at
     * that width and re-encoded as JPEG. The work runs on the thread pool, so the method returns
     * before the copy exists.
     */
    public static void savePhotoToInternalStorage(final String photoPath, final String directory, final int width)
    {
        // Read on the caller's thread before queueing, as the baseline for the size ratio logged
        // after resizing.
        final long originalFileSize = new File(photoPath).length();
        Logger.logDebug("Image log: Original image size: " + originalFileSize);

        // Incremented before the work is queued so that waitForSavingToFinish already sees it as
        // pending; it is decremented on every path, including early returns.
        currentlySavingCounter.incrementAndGet();

        ThreadPoolManager.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // getPhotoFile rebuilds this same path from the token's stored name, so the
                // directory passed here must equal the appGuid used there.
                String internalStoragePath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(Uri.parse(photoPath)));
                File newFile = new File(internalStoragePath);

                if(!StorageUtils.createFileAndDirectoryIfMissing(newFile))
                {
                    Logger.logDebug("Failed to create internal storage file for photo");
                    currentlySavingCounter.decrementAndGet();
                    return;
                }

                InputStream is = null;
                FileOutputStream fos = null;

                try
                {
                    is = StorageUtils.getInputStream(photoPath);

                    // This return still runs the finally block, which closes the streams and
                    // decrements the counter.
                    if(is == null)
                    {
                        return;
                    }

                    // Exif is read from a second stream, leaving is unread so the copy or decode
                    // below starts at the first byte.
                    ExifUtils.Exif exif = ExifUtils.getExif(StorageUtils.getInputStream(photoPath));
                    int widthOriginal = NumberUtils.toInt(exif.getAttribute("ImageWidth"), 0);
                    // For example, a setting of 1000 against an ImageWidth of 4000 gives 0.25.
                    float widthRatio = (float)width / widthOriginal;

                    if(width <= 0)
                    {
                        fos = new FileOutputStream(newFile);
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = is.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, read);
                        }
                    }
                    else
                    {
                        Bitmap bitmap = BitmapUtil.loadResizedBitmap(is, width);
                        Logger.logDebug("Image log: Original image width: " + widthOriginal + "\t settings width: " + width + "\t width ratio: " + widthRatio);
                        // The Exif dimensions are set to the decoded bitmap's size so the tags
                        // written back below describe the stored pixels.
                        ExifUtils.setExifDimensions(exif, bitmap.getWidth(), bitmap.getHeight());
                        boolean success = writeBitmapToFile(bitmap, newFile);
                        Logger.logDebug("PhotoStorage: copied resized photo to internal storage. success: " + success);
                    }

                    //Check size of resized file
                    float sizeRatio = (float)newFile.length() / originalFileSize;
                    long sBefore = newFile.length();
                    Logger.logDebug("Image log: Image size after resize: " + sBefore + ".\t size ratio: " + sizeRatio);
                    // Pixel count scales with the square of the width ratio: with a ratio of 0.25
                    // the expected size ratio is about 0.0625, so this logs only if the file fell
                    // below about 0.0208 of the original.
                    if(widthRatio * widthRatio > sizeRatio * 3.0F)
                    {
                        CrashlyticsHelper.logException(new Throwable("Image log: Suspicious drop in image size after resizing"));
                    }

                    //Rotate image to correct orientation
                    BitmapUtil.rotateToCorrectOrientation(internalStoragePath, ExifUtils.getOrientation(exif));
                    // Rotation rewrites the file using the orientation read earlier; the Exif
                    // captured before any rewrite is then written back onto the new file.
                    ExifUtils.resetExifOrientationIfNeeded(exif);
                    ExifUtils.addExifToFile(newFile, exif);

                    //Check if rotated image is smaller
                    Logger.logDebug("Image log: Image size after rotate: " + newFile.length() + ".\t ratio: " + (float)newFile.length() / sBefore);
                    // Logs when rotation left the file under a quarter of its size; for example,
                    // 800000 bytes before and under 200000 after.
                    if(sBefore > newFile.length()*4)
                    {
                        CrashlyticsHelper.logException(new Throwable("Image log: Suspicious drop in image size after rotation"));
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    CrashlyticsHelper.logException(e);
                }
                finally
                {
                    StorageUtils.tryCloseStream(is);
                    StorageUtils.tryCloseStream(fos);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });
    }

    /**
     * Resolves a picked item to its DATA column path; when the query yields no cursor, no row or a
     * null value, it returns the intent's raw data string instead.
     */
    public static String getFilePath(Intent data)
    {
        Uri selectedImageUri = data.getData();
        String filePath = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        if (null != selectedImageUri)
        {
            Cursor cursor = AppSheetApplication.getContext().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

            if (cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }

                cursor.close();
            }
        }

        if (filePath != null)
        {
            return filePath;
        }

        Logger.logDebug("PhotoStorage: Failed to getFilePath. uri: " + selectedImageUri + "\t returning: " + data.getDataString());

        return data.getDataString();
    }

    /**
     * Polls every 10 ms; for example, if saves never finish, n climbs to 500 after 499 sleeps
     * (about 5 s) and the loop gives up.
     */
    private static void waitForSavingToFinish()
    {
        int n = 0;
        while(currentlySavingCounter.get() != 0)
        {
            if(++n < 500)
            {
                Logger.logDebug("PhotoStorage.waitForSavingToFinish: Sleeping for 10 ms");

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }

        Logger.logDebug("Image log: Done waiting, n: " + n);

        // n reaches exactly 500 only when the loop gave up, so an earlier exit skips this report.
        if(n == 500)
        {
            Logger.logDebug("Image log: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable("Image log: Waited for 5 sec, but saving isn't finished yet"));
        }
    }

    /**
     * Returns true only after the JPEG compression and close complete; an IOException yields false
     * and closes the stream.
     */
    private static boolean writeBitmapToFile(Bitmap bitmap, File destFile)
    {
        FileOutputStream out = null;
        try
        {
            if(!destFile.exists())
            {
                StorageUtils.createFileAndDirectoryIfMissing(destFile);
            }

            out = new FileOutputStream(destFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, BitmapUtil.JPEG_QUALITY, out);
            out.flush();
            out.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            StorageUtils.tryCloseStream(out);
        }

        return false;
    }

    /**
     * Returns null, and logs, both when no internal copy exists and when decoding throws an
     * IOException.
     */
    public Bitmap getPhoto(Context context, String appGuid, String token, int maxWidth)
    {
        File file = getPhotoFile(context, token, appGuid);

        if(file != null && file.isFile())
        {
            FileInputStream fis = null;

            try
            {
                fis = new FileInputStream(file);
                return BitmapUtil.loadResizedBitmap(fis, maxWidth);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                StorageUtils.tryCloseStream(fis);
            }
        }

        Logger.logDebug("PhotoStorage: Failed to getPhoto.");
        CrashlyticsHelper.logException(new Throwable("Failed to getPhoto"));

        return null;
    }

    /**
     * Blocks until queued photo saves finish, then maps the token's stored path or URI to its file
     * name under appGuid's internal directory, returning that file only if it exists.
     */
    public File getPhotoFile(Context context, String token, String appGuid)
    {
        waitForSavingToFinish();

        String photoUri = getFilePathOrUriForToken(context, token);
        String fileNameFromUri = Util.fileNameFromUri(Uri.parse(photoUri));
        String internalStoragePath = StorageUtils.getInternalStoragePath(appGuid, fileNameFromUri);
        File internalStorageFile = new File(internalStoragePath);

        if(internalStorageFile.isFile())
        {
            return internalStorageFile;
        }

        Logger.logDebug("Failed to retrieve PhotoFile for token " + token);
        return null;
    }

    /**
     * For example, a token abc with isVideo false gives Track_abc.jpg.
     */
    private String generateFileNameForToken(String token, boolean isVideo)
    {
        return String.format("Track_%s.%s", token, isVideo ? "mp4" : "jpg");
    }

    /**
     * Immutable result of createUniqueUri: the URI to write the media to and the token that later
     * finds it.
     */
    public static class UriTokenPair
    {
        private final Uri uri;
        private final String token;

        public UriTokenPair(Uri uri, String token)
        {
            this.uri = uri;
            this.token = token;
        }

        public Uri getUri()
        {
            return uri;
        }

        public String getToken()
        {
            return token;
        }
    }
}
