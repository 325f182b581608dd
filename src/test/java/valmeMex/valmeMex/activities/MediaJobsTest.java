package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import org.junit.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.util.Arrays;

import static android.content.Intent.*;
import static android.provider.MediaStore.*;
import static java.util.List.of;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.showedToast;
import static valmeMex.valmeMex.activities.UploadJobsTest.*;

public class MediaJobsTest extends BridgeTestBase {
    static final String CB = "cb({0})";

    @Before
    public void setUp() {
        providers();
        launch();
        callBridge("onJavaScriptLoaded");
        callBridge("setMaxImageResolution", "200");
    }

    /** The user answers the permission request; gives the permissions asked. */
    String answer(boolean ok) {
        String n = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        Intent r = next(activity);
        String[] p = r.getStringArrayExtra(n + "NAMES");
        int[] g = new int[p.length];
        if (ok) shadowOf(activity.getApplication()).grantPermissions(p);
        else Arrays.fill(g, -1);
        result(activity, r, -1, null, null, new Intent().putExtra(n + "NAMES", p).putExtra(n + "RESULTS", g));
        return Arrays.toString(p);
    }

    void photoReached(Intent i, Uri u) throws IOException {
        result(activity, i, -1, u, jpeg());
        String t = (String) callBridge("returnPhoto");
        assertEquals("cb('" + t + "')", lastEvaluatedJavascript());
        assertNull(callBridge("returnPhoto"));
        byte[] b = android.util.Base64.decode((String) callBridge("getBase64Photo", t), 0);
        Bitmap p = BitmapFactory.decodeByteArray(b, 0, b.length);
        assertEquals(of(100, 200), of(p.getWidth(), p.getHeight()));
    }

    @Test
    public void takePhoto() throws Exception {
        callBridge("takePhoto", CB);
        answer(false);
        assertEquals("Permission needed", shadowOf(getLatestAlertDialog()).getTitle());
        callBridge("takePhoto", CB);
        assertEquals("[android.permission.CAMERA]", answer(true));
        Intent i = next(activity);
        Uri out = i.getParcelableExtra(EXTRA_OUTPUT);
        result(activity, i, 0, out, null);
        assertTrue(showedToast("Failed to save image"));
        assertEquals(of(out), deleted);
        callBridge("takePhoto", CB);
        i = next(activity);
        assertEquals(ACTION_IMAGE_CAPTURE, i.getAction());
        photoReached(i, i.getParcelableExtra(EXTRA_OUTPUT));
    }

    @Test
    public void choosePhoto() throws Exception {
        callBridge("setGalleryEnabledForImagePicker", true);
        callBridge("setNativeLocalizationStrings", "{'Select photo source':'Fuente'}");
        callBridge("takePhoto", CB);
        assertEquals("Fuente", shadowOf(getLatestAlertDialog()).getTitle());
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        assertTrue(answer(true).contains("READ_EXTERNAL_STORAGE"));
        Intent i = next(activity);
        assertEquals(ACTION_PICK, i.getAction());
        photoReached(i, Uri.parse("content://media/external/images/media/7"));
    }

    /** A video of s seconds taken or picked. */
    Uri video(Intent i, Uri u, int s) {
        ShadowMediaMetadataRetriever.addMetadata(u.toString(), 9, s + "000");
        result(activity, i, -1, u, new byte[3000]);
        return u;
    }

    @Test
    public void takeVideo() throws Exception {
        callBridge("takeVideo", CB);
        answer(true);
        Intent i = next(activity);
        assertEquals(ACTION_VIDEO_CAPTURE, i.getAction());
        File copy = new File(activity.getFilesDir(), G + "/" + video(i, i.getParcelableExtra(EXTRA_OUTPUT), 4).getLastPathSegment());
        assertEquals("cb('" + callBridge("returnPhoto") + "')", lastEvaluatedJavascript());
        waitUntil(() -> copy.length() == 3000);
        callBridge("setGalleryEnabledForImagePicker", true);
        callBridge("takeVideo", CB);
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        answer(true);
        video(next(activity), Uri.parse("content://media/external/video/media/8"), 12);
        assertEquals("window.onNativeEvent && window.onNativeEvent('VideoTaken', "
                + "{\"fromGallery\":true,\"seconds\":12,\"bytes\":3000,\"tooLong\":true});", lastEvaluatedJavascript());
        assertEquals("Video too long", shadowOf(getLatestAlertDialog()).getTitle());
    }

    @Test
    public void chooseFile() throws Exception {
        callBridge("chooseFile", "cb('{0}','{1}')");
        Intent i = next(activity);
        assertEquals(ACTION_GET_CONTENT, i.getAction());
        result(activity, i, -1, Uri.parse("content://docs/d/1"), "hi".getBytes());
        String t = lastEvaluatedJavascript().split("'")[1];
        assertEquals("cb('" + t + "','a\\'b.txt')", lastEvaluatedJavascript());
        assertEquals("aGk=", callBridge("getBase64Photo", t));
        File copy = new File(activity.getFilesDir(), G + "/a'b.txt");
        waitUntil(() -> copy.length() == 2);
        callBridge("chooseFile", CB);
        result(activity, next(activity), 0, null, null);
        assertTrue(showedToast("Error while choosing file"));
    }

    File file(String name, long t) throws IOException {
        File f = new File(activity.getFilesDir(), name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(t);
        return f;
    }

    @Test
    public void clearPhotoStorage() throws Exception {
        long t = System.currentTimeMillis();
        File old = file(G + "/o", t - 9000), nu = file(G + "/n", t + 9000), other = file("r", t - 9000);
        callBridge("clearPhotoStorageForApp", G, t);
        assertEquals(of(false, true), of(old.exists(), nu.exists()));
        callBridge("clearPhotoStorageForApp", "", t);
        assertTrue(other.exists());
        nu.setLastModified(t - 9000);
        callBridge("clearPhotoStorageForCurrentApp");
        assertFalse(nu.exists());
    }
}
