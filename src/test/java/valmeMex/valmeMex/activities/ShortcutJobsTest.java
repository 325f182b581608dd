/*
 * Tests for home-screen shortcuts built from what a local HTTPS MockWebServer returns: first a
 * shortcut info JSON, then, when asked, a PNG icon. A self-made certificate is written once into a
 * PKCS12 trust store that becomes the JVM default. The server presents that certificate and the
 * API setting points at the server's port. Each test queues responses in the order the app will
 * request them. Pinned and dynamic shortcuts are then read back from the ShortcutManager shadow,
 * which LauncherShortcutManager replaces.
 */
package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Native graphics: real bitmaps, and a sandbox of its own whose HTTP clients trust the server
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShortcutJobsTest.LauncherShortcutManager.class)
public class ShortcutJobsTest extends BridgeTestBase {

    private static final HeldCertificate SERVER_CERTIFICATE = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();

    /** The API and the icon host. */
    private final MockWebServer server = new MockWebServer();

    /** A launcher as on a device: asking to pin an id already pinned changes nothing. */
    @Implements(ShortcutManager.class)
    public static class LauncherShortcutManager extends ShadowShortcutManager {
        @Implementation
        protected boolean requestPinShortcut(ShortcutInfo shortcut, IntentSender resultIntent) {
            // An id already pinned returns true without calling super, so the existing entry keeps
            // its label. The rename from Old to Stock in the first test cannot come from a second
            // pin request.
            boolean isPinned = getPinnedShortcuts().stream().anyMatch(pinned -> pinned.getId().equals(shortcut.getId()));
            return isPinned || super.requestPinShortcut(shortcut, resultIntent);
        }
    }

    @BeforeClass
    public static void trustTheServer() throws Exception {
        // The store is written to a temp file because javax.net.ssl.trustStore takes a path.
        File trustStoreFile = File.createTempFile("trust", ".p12");
        trustStoreFile.deleteOnExit();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load with null input creates an empty store ready for entries.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", SERVER_CERTIFICATE.certificate());
        try (FileOutputStream trustStoreOutput = new FileOutputStream(trustStoreFile)) {
            // This password must match the trustStorePassword property set below, or the default
            // trust manager cannot open the file.
            trustStore.store(trustStoreOutput, "password".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
    }

    @Before
    public void startServer() {
        // useHttps is called before the first getPort, which starts the server. The false turns
        // off proxy tunnelling.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(SERVER_CERTIFICATE).build().sslSocketFactory(), false);
        System.setProperty(API_BASE_URL_SETTING, "https://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty(API_BASE_URL_SETTING);
        // Shutting down each test frees the port. A fresh server comes with the next test
        // instance.
        server.shutdown();
    }

    private void serveShortcutInfo(String appName, String iconUrl) throws Exception {
        // With a null iconUrl, JSONObject.put removes the key, so the body has no IconUrl at all.
        JSONObject shortcutInfo = new JSONObject().put("HomescreenAppName", appName).put("IconUrl", iconUrl);
        server.enqueue(new MockResponse().setBody(shortcutInfo.toString()));
    }

    /** Serves the shortcut info, then its icon: a 48x48 PNG. */
    private void serveShortcutInfoAndIcon(String appName) throws Exception {
        // The icon URL points at the same server, so the next queued response answers the icon
        // request.
        serveShortcutInfo(appName, "https://127.0.0.1:" + server.getPort() + "/icon.png");
        Buffer png = new Buffer();
        // PNG is lossless, so the quality argument of 100 has no effect. The 48x48 source becomes
        // 192x192 on the shortcut, as waitForTheAppsShortcut checks.
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        server.enqueue(new MockResponse().setBody(png));
    }

    private ShortcutManager shortcutManager() {
        return activity.getSystemService(ShortcutManager.class);
    }

    /** Waits until the shortcuts are the app's alone, so named; checks its 192x192 icon. */
    private ShortcutInfo waitForTheAppsShortcut(String appName, Supplier<List<ShortcutInfo>> shortcuts) {
        // Both the count and the label are polled, because the shortcut appears asynchronously
        // after two server responses.
        waitUntil(() -> shortcuts.get().size() == 1 && appName.contentEquals(shortcuts.get().get(0).getShortLabel()));
        ShortcutInfo shortcut = shortcuts.get().get(0);
        assertEquals(APP_GUID, shortcut.getId());
        Bitmap icon = shortcut.getIcon().getBitmap();
        assertEquals(List.of(192, 192), List.of(icon.getWidth(), icon.getHeight()));
        return shortcut;
    }

    private void assertCreateShortcutShowsToast(String toast) {
        callBridge("createShortcut", APP_GUID);
        waitUntil(() -> ShadowToast.showedToast(toast));
    }

    @Test
    public void createShortcutPinsTheAppsLinkAndTheIntentRenamesIt() throws Exception {
        launch();
        serveShortcutInfoAndIcon("Old");
        callBridge("createShortcut", APP_GUID);
        waitForTheAppsShortcut("Old", () -> shortcutManager().getPinnedShortcuts());
        serveShortcutInfoAndIcon("Stock");
        // The extras ask for a shortcut at launch, which fetches the second info and renames the
        // pinned entry to Stock.
        launch(new Intent().putExtra(MainActivity.EXTRA_APP_ID_EXTRA, APP_GUID).putExtra("createShortcut", true));
        ShortcutInfo shortcut = waitForTheAppsShortcut("Stock", () -> shortcutManager().getPinnedShortcuts());
        // The shortcut's own URL carries createShortcut=false, so opening it does not start
        // another shortcut request.
        assertEquals("appsheet://?appId=" + APP_GUID + "&createShortcut=false", shortcut.getIntent().getDataString());
    }

    @Test
    public void createShortcutFailuresShowTheirToastAndPinNothing() throws Exception {
        launch();
        // With no icon URL, the app never asks for an icon.
        serveShortcutInfo("Stock", null);
        assertCreateShortcutShowsToast("App icon is missing. Can't create shortcut.");
        // An http icon URL is refused before any request is made.
        serveShortcutInfo("Stock", "http://127.0.0.1/icon.png");
        assertCreateShortcutShowsToast(
                "Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");
        shadowOf(shortcutManager()).setIsRequestPinShortcutSupported(false);
        serveShortcutInfoAndIcon("Stock");
        assertCreateShortcutShowsToast("Your launcher does not support pinned shortcuts");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertCreateShortcutShowsToast("Offline. Can't create shortcut.");
        // Offline, nothing is asked of the server
        assertEquals(4, server.getRequestCount());
        assertTrue(shortcutManager().getPinnedShortcuts().isEmpty());
    }

    @Test
    public void setCurrentAppGuidMakesTheAppTheDynamicShortcut() throws Exception {
        // The page reports the app that the intent started
        launch(new Intent().putExtra("template", APP_GUID));
        serveShortcutInfoAndIcon("Stock");
        // false as the second argument still sets the dynamic shortcut from the served info and
        // icon.
        callBridge("setCurrentAppGuid", APP_GUID, false);
        waitForTheAppsShortcut("Stock", () -> shortcutManager().getDynamicShortcuts());
    }
}
