/*
 * Tests for photo and video capture and upload through the JavaScript bridge. A second
 * MockWebServer acts as file storage at the valmeMex.storageBaseUrl setting plus "/o". Camera and
 * media permissions are granted before each test. Storage auth is revoked after each test so it
 * cannot carry over. Uploads are read back as recorded requests. Download URLs come through
 * numbered JavaScript callbacks, and local files are checked through the session database's local
 * paths.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.VideoStorage;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase.getLocalPath;

public class UploadJobsTest extends MediaDeviceTestBase {

    private static final String STORAGE_BASE_URL_SETTING = "valmeMex.storageBaseUrl";

    private final MockWebServer storageServer = new MockWebServer();
    /**
     * Each call gets a distinct callback name, urlCallback1 then urlCallback2, so waiting cannot
     * match an answer left from an earlier call.
     */
    private int storageUrlCallbackCount;

    @Before
    public void startStorageServerAndGrantMediaPermissions() throws IOException {
        // Started explicitly before getPort so the plain-HTTP URL can be built.
        storageServer.start();
        System.setProperty(STORAGE_BASE_URL_SETTING, "http://127.0.0.1:" + storageServer.getPort() + "/o");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    @After
    public void revokeStorageAuthAndStopStorageServer() throws IOException {
        callBridge("revokeStorageAuth");
        System.clearProperty(STORAGE_BASE_URL_SETTING);
        storageServer.shutdown();
    }

    private String fileStorageUrl(String mediaToken) {
        String callbackStart = "urlCallback" + ++storageUrlCallbackCount + "('";
        // The bridge puts the URL where {0} stands.
        callBridge("getFileStorageUrl", mediaToken, callbackStart + "{0}')");
        waitUntil(() -> lastEvaluatedJavascript().startsWith(callbackStart));
        // For example, urlCallback1('missing_auth_token') yields missing_auth_token once the
        // prefix and closing quote are removed.
        return lastEvaluatedJavascript().substring(callbackStart.length()).replace("')", "");
    }

    @Test
    public void takePhotoUploadsOnlyWithStorageAuthAndClearPhotoStorageEndsOldSessions() throws Exception {
        // Auth is set and at once revoked, so the photo below is taken with no auth.
        callBridge("setStorageAuth", "A");
        callBridge("revokeStorageAuth");
        String keptPhotoToken = takePhoto();
        waitUntil(() -> getLocalPath(keptPhotoToken) != null);
        // The photo is saved locally, but without auth its URL is the missing_auth_token marker.
        assertEquals("missing_auth_token", fileStorageUrl(keptPhotoToken));
        callBridge("setStorageAuth", "A");
        // Restoring auth does not start an upload of the photo taken without it. No request
        // arrives within one second.
        assertNull(storageServer.takeRequest(1, SECONDS));
        callBridge("printUrlStorage");
        assertTrue(ShadowLog.getLogsForTag("AppSheet").stream().anyMatch(log -> log.msg.startsWith("token: " + keptPhotoToken)));
        File keptPhoto = new File(getLocalPath(keptPhotoToken));
        // A file directly in the files directory, outside any app folder, must survive the
        // clearing calls.
        File fileOutsideApps = new File(activity.getFilesDir(), "outside");
        fileOutsideApps.createNewFile();
        long now = System.currentTimeMillis();
        // A cutoff one minute in the past keeps the just-taken photo.
        callBridge("clearPhotoStorageForApp", DEFAULT_APP_GUID, now - 60000);
        // An empty guid with a cutoff one minute ahead also leaves the photo, the outside file and
        // the token mapping in place.
        callBridge("clearPhotoStorageForApp", "", now + 60000);
        assertEquals(List.of(true, true, true), List.of(keptPhoto.exists(), fileOutsideApps.exists(), getLocalPath(keptPhotoToken) != null));
        callBridge("clearPhotoStorageForCurrentApp");
        assertEquals(List.of(false, false), List.of(keptPhoto.exists(), getLocalPath(keptPhotoToken) != null));

        storageServer.enqueue(new MockResponse());
        String photoToken = takePhoto();
        // The remote name is the app guid, the token and 2, joined by URL-encoded slashes.
        String remoteName = DEFAULT_APP_GUID + "%2F" + photoToken + "%2F2";
        RecordedRequest upload = storageServer.takeRequest(5, SECONDS);
        assertEquals("/o?uploadType=media&name=" + remoteName, upload.getPath());
        assertEquals("Firebase A", upload.getHeader("Authorization"));
        assertEquals(new File(getLocalPath(photoToken)).length(), upload.getBodySize());
        storageServer.enqueue(new MockResponse().setBody("{\"downloadTokens\":\"k1,k2\"}"));
        // Of the downloadTokens "k1,k2", only the first, k1, appears in the URL.
        assertEquals(System.getProperty(STORAGE_BASE_URL_SETTING) + "/" + remoteName + "?alt=media&token=k1", fileStorageUrl(photoToken));
        assertEquals("Firebase A", storageServer.takeRequest().getHeader("Authorization"));
        storageServer.enqueue(new MockResponse().setResponseCode(500));
        // A 500 from storage yields an empty string, and so does a token the app has never seen.
        assertEquals("", fileStorageUrl(photoToken));
        assertEquals("", fileStorageUrl("unknown"));
    }

    @Test
    public void copiesThatCannotBeMadeHoldUpNoLaterUpload() throws IOException {
        // A file stands where the app's folder would be made
        new File(activity.getFilesDir(), "g1").createNewFile();
        String mediaPath = File.createTempFile("media", ".jpg").getPath();
        PhotoStorage.savePhotoToInternalStorage(mediaPath, "g1", 0);
        VideoStorage.saveVideoToInternalStorage(mediaPath, "g1");
        long start = System.currentTimeMillis();
        ReflectionHelpers.callStaticMethod(PhotoStorage.class, "waitForSavingToFinish");
        VideoStorage.waitForSavingToFinish();
        // Waiting on the failed photo and video saves must return within 4 seconds in total rather
        // than block.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void takeVideoUploadsCameraAndGalleryVideosWholeAndRefusesTooLongOnes() throws Exception {
        callBridge("setStorageAuth", "A");
        // Two responses are queued for the two uploads, camera then gallery. The too-long third
        // video gets none.
        storageServer.enqueue(new MockResponse());
        storageServer.enqueue(new MockResponse());
        byte[] video = new byte[6_000_000];
        new Random().nextBytes(video);
        callBridge("takeVideo", MEDIA_CALLBACK);
        Intent camera = nextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        finishStartedActivity(camera, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), video);
        assertEquals("cb('" + callBridge("returnPhoto") + "')", lastEvaluatedJavascript());
        // The received body must equal all 6,000,000 random bytes, so the file was not cut or
        // re-encoded.
        assertArrayEquals(video, storageServer.takeRequest(9, SECONDS).getBody().readByteArray());

        Uri galleryVideo = Uri.parse("content://media/external/video/media/8");
        callBridge("setGalleryEnabledForImagePicker", true);
        callBridge("takeVideo", MEDIA_CALLBACK);
        // The second item of the source dialog, which the gallery switch above enables.
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        finishStartedActivity(nextStartedActivity(), galleryVideo, video);
        assertArrayEquals(video, storageServer.takeRequest(9, SECONDS).getBody().readByteArray());

        // 12000 ms of duration is reported as 12 seconds with tooLong true. The event still gives
        // the full 6000000 bytes.
        ShadowMediaMetadataRetriever.addMetadata(galleryVideo.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        callBridge("takeVideo", MEDIA_CALLBACK);
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        finishStartedActivity(nextStartedActivity(), galleryVideo, video);
        assertEquals("window.onNativeEvent && window.onNativeEvent('VideoTaken', "
                + "{\"fromGallery\":true,\"seconds\":12,\"bytes\":6000000,\"tooLong\":true});", lastEvaluatedJavascript());
        assertEquals("Video too long", shadowOf(getLatestAlertDialog()).getTitle());
    }
}
