package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.util.*;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase.getLocalPath;

// also holds the device stand-ins that MediaJobsTest uses
public class UploadJobsTest extends BridgeTestBase {
    static final String G = "APP_GUID_PLACEHOLDER";
    static List<Uri> deleted = new ArrayList<>();
    MockWebServer server = new MockWebServer();
    String base;
    int n;

    // the media store, and a documents app "docs"
    public static class P extends ContentProvider {
        int n;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return "docs".equals(u.getAuthority()) ? new MatrixCursor(p) {{ addRow(new Object[]{"a'b.txt"}); }} : null;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, ++n); }
        public int delete(Uri u, String s, String[] a) { deleted.add(u); return 1; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static void providers() {
        deleted.clear();
        ShadowContentResolver.registerProviderInternal("media", new P());
        ShadowContentResolver.registerProviderInternal("docs", new P());
    }

    // an 800x400 JPEG whose EXIF says: turn 90 degrees
    static byte[] jpeg() throws IOException {
        File f = File.createTempFile("img", ".jpg");
        Bitmap.createBitmap(800, 400, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(f));
        ExifInterface e = new ExifInterface(f.getPath());
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        e.saveAttributes();
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivityForResult().intent; }

    // the started activity i ends with code; u (camera output or picked item) holds b
    static void result(Activity a, Intent i, int code, Uri u, byte[] b, Intent... data) {
        if (b != null) shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(b));
        shadowOf(a).receiveResult(i, code, data.length > 0 ? data[0] : new Intent().setData(u));
        idleMainLooper();
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/o";
        System.setProperty("valmeMex.storageBaseUrl", base);
        providers();
        launch();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        callBridge("onJavaScriptLoaded");
    }

    @After
    public void tearDown() throws IOException {
        callBridge("revokeStorageAuth");
        System.clearProperty("valmeMex.storageBaseUrl");
        server.shutdown();
    }

    String photo() throws Exception {
        callBridge("takePhoto", "cb({0})");
        Intent i = next(activity);
        result(activity, i, -1, i.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), jpeg());
        return (String) callBridge("returnPhoto");
    }

    String url(String token) throws Exception { // what getFileStorageUrl's callback gets
        String cb = "f" + ++n + "('";
        callBridge("getFileStorageUrl", token, cb + "{0}')");
        waitUntil(() -> lastEvaluatedJavascript().startsWith(cb));
        return lastEvaluatedJavascript().substring(cb.length(), lastEvaluatedJavascript().length() - 2);
    }

    @Test
    public void uploadsAndGivesUrl() throws Exception {
        callBridge("setStorageAuth", "A");
        server.enqueue(new MockResponse());
        String t = photo(), name = G + "%2F" + t + "%2F1", local = activity.getFilesDir() + "/" + G + "/1";
        RecordedRequest r = server.takeRequest(5, SECONDS);
        assertEquals("/o?uploadType=media&name=" + name, r.getPath());
        assertEquals("Firebase A", r.getHeader("Authorization"));
        assertEquals(new File(local).length(), r.getBodySize());
        assertEquals(local, getLocalPath(t));
        assertEquals(local, valmeMex.valmeMex.storage.PhotoStorage.getInstance(activity).getPhotoPathForToken(activity, t));

        server.enqueue(new MockResponse().setBody("{\"downloadTokens\":\"k1,k2\"}"));
        assertEquals(base + "/" + name + "?alt=media&token=k1", url(t));
        assertEquals("Firebase A", server.takeRequest().getHeader("Authorization"));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("", url(t));
        assertEquals("", url("unknown"));
    }

    @Test
    public void withoutAuthKeepsSession() throws Exception {
        callBridge("setStorageAuth", "A");
        callBridge("revokeStorageAuth");
        String t = photo();
        waitUntil(() -> getLocalPath(t) != null);
        assertEquals("missing_auth_token", url(t));
        callBridge("setStorageAuth", "A");
        assertNull(server.takeRequest(300, MILLISECONDS));
        callBridge("printUrlStorage");
        assertTrue(ShadowLog.getLogsForTag("AppSheet").stream().anyMatch(l -> l.msg.startsWith("token: " + t)));
        long now = System.currentTimeMillis();
        callBridge("clearPhotoStorageForApp", G, now - 60000);
        assertNotNull(getLocalPath(t));
        callBridge("clearPhotoStorageForApp", G, now + 1);
        assertNull(getLocalPath(t));
    }
}
