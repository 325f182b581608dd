package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import valmeMex.valmeMex.storage.PrivateFileContentProvider;

import static org.robolectric.Shadows.shadowOf;

/** Plays the media store and the camera, gallery or picker that MainActivity starts for a result. */
public abstract class MediaDeviceTestBase extends BridgeTestBase {

    /**
     * Callback template; {0} receives the media token, so cb({0}) reaches the page as cb('token').
     */
    protected static final String MEDIA_CALLBACK = "cb({0})";

    @Before
    public void registerMediaStoreAndLaunch() {
        // MediaStore inserts, such as the camera's output Uri, are then answered by
        // MediaStoreStandIn.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn());
        launch();
        callBridge("onJavaScriptLoaded");
    }

    protected Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The started activity ends well with the item, which then reads as the content, at a device's pace. */
    protected void finishStartedActivity(Intent startedActivity, Uri item, byte[] content) {
        // Each read call waits 50,000 ns (50 microseconds), so copying the content is spread over
        // time.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(content) {
            @Override
            public int read(byte[] buffer, int offset, int length) {
                LockSupport.parkNanos(50_000);
                return super.read(buffer, offset, length);
            }
        });
        shadowOf(activity).receiveResult(startedActivity, Activity.RESULT_OK, new Intent().setData(item));
        // Runs the result handling that MainActivity posts to the main looper.
        idleMainLooper();
    }

    protected void cancelStartedActivity(Intent startedActivity) {
        shadowOf(activity).receiveResult(startedActivity, Activity.RESULT_CANCELED, null);
        idleMainLooper();
    }

    protected String takePhoto() throws IOException {
        callBridge("takePhoto", MEDIA_CALLBACK);
        Intent camera = nextStartedActivity();
        // The camera writes to the Uri that MainActivity passed as EXTRA_OUTPUT, so that Uri is
        // given the JPEG content.
        finishStartedActivity(camera, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpegToTurn());
        return (String) callBridge("returnPhoto");
    }

    /** An 800x400 JPEG whose EXIF says: turn 90 degrees. */
    protected static byte[] jpegToTurn() throws IOException {
        // ExifInterface edits a file, so the JPEG is written to a temp file, tagged, saved and
        // then read back.
        File jpeg = File.createTempFile("photo", ".jpg");
        try (FileOutputStream output = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(jpeg);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(jpeg.toPath());
    }

    /** Numbers new media items; answers queries as the app's own file provider does. */
    private static class MediaStoreStandIn extends PrivateFileContentProvider {
        private int lastItemId;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and grow by one with each insert, so the first photo Uri ends in /1.
            return ContentUris.withAppendedId(uri, ++lastItemId);
        }
    }
}
