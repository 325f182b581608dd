/*
 * Checks the photo and file pickers end to end: permission prompts, choosing between camera and
 * gallery, cancelling, and reading the result back by token. It uses the started-activity helpers
 * of MediaDeviceTestBase.
 */
package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.showedToast;

public class MediaJobsTest extends MediaDeviceTestBase {

    /** The page got the photo's token once, and gets the photo resized and turned. */
    private void assertPhotoReachedThePage(String photoToken) {
        assertEquals("cb('" + photoToken + "')", lastEvaluatedJavascript());
        // The token is handed out only once: a second returnPhoto gives null.
        assertNull(callBridge("returnPhoto"));
        byte[] photoBytes = Base64.decode((String) callBridge("getBase64Photo", photoToken), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        // With max resolution 200, the 800x400 photo is scaled so its long side is 200, giving
        // 200x100, and is then turned 90 degrees into 100x200.
        assertEquals(List.of(100, 200), List.of(photo.getWidth(), photo.getHeight()));
    }

    @Test
    public void takePhotoAsksForPermissionAndReturnsTheResizedPhoto() throws Exception {
        callBridge("setMaxImageResolution", "200");
        callBridge("takePhoto", MEDIA_CALLBACK);
        answerPermissionRequest(false);
        // Refusing the permission leads to a dialog with this title.
        assertEquals("Permission needed", shadowOf(getLatestAlertDialog()).getTitle());

        callBridge("takePhoto", MEDIA_CALLBACK);
        assertEquals("[android.permission.CAMERA]", answerPermissionRequest(true));
        Intent camera = nextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        cancelStartedActivity(camera);
        assertTrue(showedToast("Failed to save image"));
        // Cancelling the camera also deletes the output Uri that was made for it.
        assertEquals(List.of(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), shadowOf(activity.getContentResolver()).getDeletedUris());

        assertPhotoReachedThePage(takePhoto());

        callBridge("setGalleryEnabledForImagePicker", true);
        // Native strings from the page replace the picker's own, so the chooser title reads
        // Fuente.
        callBridge("setNativeLocalizationStrings", "{'Select photo source':'Fuente'}");
        callBridge("takePhoto", MEDIA_CALLBACK);
        assertEquals("Fuente", shadowOf(getLatestAlertDialog()).getTitle());
        // Item 1 of the chooser is the gallery, which asks for storage permission before
        // ACTION_PICK.
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        assertTrue(answerPermissionRequest(true).contains("READ_EXTERNAL_STORAGE"));
        Intent gallery = nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        finishStartedActivity(gallery, Uri.parse("content://media/external/images/media/7"), jpegToTurn());
        // The gallery photo is fetched by returnPhoto, as with the camera.
        assertPhotoReachedThePage((String) callBridge("returnPhoto"));
    }

    @Test
    public void chooseFileReturnsTokenAndEscapedNameAndKeepsACopy() throws Exception {
        // Two placeholders: {0} gets the file token and {1} gets the display name.
        callBridge("chooseFile", "cb('{0}','{1}')");
        Intent picker = nextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri document = Uri.parse("content://docs/document/1");
        RoboCursor documentName = new RoboCursor();
        documentName.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        // The display name comes from this cursor; its apostrophe tests the escaping.
        documentName.setResults(new Object[][] {{"a'b.txt"}});
        shadowOf(activity.getContentResolver()).setCursor(document, documentName);
        finishStartedActivity(picker, document, "hi".getBytes());
        // The token is the text between the first two single quotes of the callback.
        String fileToken = lastEvaluatedJavascript().split("'")[1];
        // The apostrophe in the name is escaped with a backslash so the JavaScript string stays
        // closed.
        assertEquals("cb('" + fileToken + "','a\\'b.txt')", lastEvaluatedJavascript());
        assertEquals("aGk=", callBridge("getBase64Photo", fileToken));
        File privateCopy = new File(activity.getFilesDir(), DEFAULT_APP_GUID + "/a'b.txt");
        // The private copy is written in the background under the default app's folder with the
        // raw name, so the test waits for both bytes.
        waitUntil(() -> privateCopy.length() == 2);

        callBridge("chooseFile", MEDIA_CALLBACK);
        cancelStartedActivity(nextStartedActivity());
        assertTrue(showedToast("Error while choosing file"));
    }
}
