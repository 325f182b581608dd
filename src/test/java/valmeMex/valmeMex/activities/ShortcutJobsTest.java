package valmeMex.valmeMex.activities;

import android.content.*;
import android.content.pm.*;
import android.net.ConnectivityManager;

import org.junit.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.security.KeyStore;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// own sandbox: FileDownloader's client is made after this trust store is set
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShortcutJobsTest.Launcher.class)
public class ShortcutJobsTest extends BridgeTestBase {
    static final String G = "8c3b0d0e-0000-4000-8000-000000000001";
    static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();

    @BeforeClass
    public static void trust() throws Exception {
        File f = File.createTempFile("trust", ".p12");
        f.deleteOnExit();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("icons", CERT.certificate());
        try (var out = new FileOutputStream(f)) {
            ks.store(out, "pw".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", f.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "pw");
    }

    @Implements(ShortcutManager.class)
    public static class Launcher extends ShadowShortcutManager { // as a device: pinning a pinned id changes nothing
        @Implementation
        protected boolean requestPinShortcut(ShortcutInfo s, IntentSender i) {
            return getPinnedShortcuts().stream().anyMatch(p -> p.getId().equals(s.getId())) || super.requestPinShortcut(s, i);
        }
    }

    final MockWebServer api = new MockWebServer(), icons = new MockWebServer();

    @Before
    public void start() throws Exception {
        icons.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        System.setProperty("valmeMex.apiBaseUrl", "http://127.0.0.1:" + api.getPort());
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("valmeMex.apiBaseUrl");
        api.shutdown();
        icons.shutdown();
    }

    void info(String iconUrl) {
        api.enqueue(new MockResponse().setBody("{\"HomescreenAppName\":\"Stock\""
                + (iconUrl == null ? "}" : ",\"IconUrl\":\"" + iconUrl + "\"}")));
    }

    String icon() throws Exception {
        var png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB), "png", png);
        icons.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        return "https://127.0.0.1:" + icons.getPort() + "/i.png";
    }

    ShortcutManager sm() {
        return activity.getSystemService(ShortcutManager.class);
    }

    /** Waits for the shortcut labelled "Stock" among the given ones. */
    ShortcutInfo stock(Supplier<List<ShortcutInfo>> shortcuts) {
        Predicate<ShortcutInfo> stock = s -> "Stock".contentEquals(s.getShortLabel());
        waitUntil(() -> shortcuts.get().stream().anyMatch(stock));
        return shortcuts.get().stream().filter(stock).findFirst().get();
    }

    void assertStock(ShortcutInfo s) {
        assertEquals(G, s.getId());
        assertEquals("Stock", s.getShortLabel());
        var b = s.getIcon().getBitmap();
        assertEquals(List.of(192, 192), List.of(b.getWidth(), b.getHeight()));
    }

    ShortcutInfo pinned() throws Exception {
        return stock(() -> sm().getPinnedShortcuts());
    }

    @Test
    public void bridgePinsShortcutThatOpensTheApp() throws Exception {
        launch();
        info(icon());
        callBridge("createShortcut", G);
        ShortcutInfo s = pinned();
        assertStock(s);
        assertEquals("appsheet://?appId=" + G + "&createShortcut=false", s.getIntent().getDataString());
        launch(s.getIntent());
        assertTrue(lastLoadedUrl().contains("&from=" + G + "&"));
    }

    @Test
    public void intentRenamesPinnedShortcut() throws Exception {
        launch();
        ShortcutInfo old = new ShortcutInfo.Builder(activity, G).setShortLabel("Old").setIntent(new Intent(Intent.ACTION_VIEW)).build();
        sm().requestPinShortcut(old, null);
        info(icon());
        launch(new Intent().putExtra(MainActivity.EXTRA_APP_ID_EXTRA, G).putExtra("createShortcut", true));
        assertStock(pinned());
    }

    void fails(String toast) throws Exception {
        callBridge("createShortcut", G);
        waitUntil(() -> ShadowToast.showedToast(toast));
    }

    @Test
    public void failuresShowToastsAndPinNothing() throws Exception {
        launch();
        info(null);
        fails("App icon is missing. Can't create shortcut.");
        info("http://127.0.0.1/i.png");
        fails("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");
        shadowOf(sm()).setIsRequestPinShortcutSupported(false);
        info(icon());
        fails("Your launcher does not support pinned shortcuts");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fails("Offline. Can't create shortcut.");
        assertEquals(3, api.getRequestCount());
        assertTrue(sm().getPinnedShortcuts().isEmpty());
    }

    @Test
    public void currentAppBecomesDynamicShortcut() throws Exception {
        launch();
        info(icon());
        callBridge("setCurrentAppGuid", G, false);
        assertStock(stock(() -> sm().getDynamicShortcuts()));
    }
}
