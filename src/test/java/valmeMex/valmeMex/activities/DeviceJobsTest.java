package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.location.*;
import android.net.Uri;
import android.nfc.*;
import android.os.Bundle;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.util.*;

import static android.Manifest.permission.*;
import static android.nfc.NfcAdapter.*;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends BridgeTestBase {
    ShadowLocationManager lm;
    // on another thread, as the WebView calls
    void js(String n, Object... a) {
        callBridgeOnItsThread(n, a);
        idleMainLooper();
    }
    void start(String p) {
        launch();
        callBridge("onJavaScriptLoaded");
        shadowOf(activity.getApplication()).grantPermissions(p);
        lm = shadowOf(activity.getSystemService(LocationManager.class));
    }
    void denied(int code, String p, Runnable job) {
        shadowOf(activity.getApplication()).denyPermissions(p);
        job.run();
        activity.onRequestPermissionsResult(code, new String[]{p}, new int[]{-1});
    }
    void is(String js) { assertTrue(lastEvaluatedJavascript(), lastEvaluatedJavascript().startsWith(js)); }
    void toast(String t) { idleMainLooper(); assertTrue(ShadowToast.showedToast(t)); }
    void at(double lat, String js) {
        var l = new Location("gps");
        l.setLatitude(lat);
        lm.simulateLocation(l);
        idleMainLooper();
        is(js);
    }
    @Test public void location() {
        start(ACCESS_FINE_LOCATION);
        js("startLocationUpdates", "a({0})");
        at(1.5, "a('{\"lat\":1.5");
        js("startLocationUpdates", "b({0})", 9000L, 3000L, 100);
        assertEquals(3000, lm.getLocationRequests("gps").get(0).getIntervalMillis());
        at(2, "b('{\"lat\":2.0");
        js("stopLocationUpdates");
        at(3, "b('{\"lat\":2.0");
        lm.setProviderEnabled("gps", false);
        js("startLocationUpdates", "c({0})");
        var sa = shadowOf(activity);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, 0, null);
        is("c('{\"error\":\"Device location is off\"}')");
        denied(200, ACCESS_FINE_LOCATION, () -> js("startLocationUpdates", "d({0})"));
        is("d('{\"error\":\"Location permission denied\"}')");
    }
    void nfcScan() { js("startNFCScan", "n('{0}')"); }
    @Test public void nfc() {
        start(CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        var a = shadowOf(getDefaultAdapter(activity));
        a.setEnabled(false);
        nfcScan();
        toast("NFC is disabled in your device's settings");
        a.setEnabled(true);
        nfcScan();
        var d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        var tag = new Intent(shadowOf(a.getIntent()).getSavedIntent()).setAction(ACTION_NDEF_DISCOVERED);
        controller.newIntent(new Intent(tag).putExtra(EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(
                NdefRecord.createTextRecord("en", "hi"), NdefRecord.createUri("tel:1"))}));
        is("n('[{\\\"language\\\":\\\"en\\\",\\\"record\\\":\\\"hi\\\"},{\\\"record\\\":\\\"tel:1\\\"}]')");
        assertFalse(d.isShowing());
        nfcScan();
        controller.newIntent(tag);
        toast("The NFC tag has no records.");
        nfcScan();
        controller.pause();
        assertSame(activity, a.getDisabledActivity());
        controller.resume().newIntent(new Intent(ACTION_NDEF_DISCOVERED, Uri.parse("appsheet://app?appGuid=G#v")));
        assertTrue(lastLoadedUrl().matches(".*from=G&.*#v"));
        ShadowNfcAdapter.setNfcHardwareExists(false);
        nfcScan();
        toast("Your device does not support NFC");
    }
    void scan(Class<? extends BarcodeScannerActivity> cls, String t) throws Exception {
        var r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        var s = Robolectric.buildActivity(cls, r.intent).setup().get();
        if (t == null) s.onBackPressed();
        else {
            var m = new QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, 640, 480);
            var f = new byte[307200];
            for (int i = 0; i < f.length; i++) f[i] = (byte) (m.get(i % 640, i / 640) ? 0 : -1);
            shadowOf((Camera) ReflectionHelpers.getField(s, "camera")).invokePreviewCallback(f);
        }
        shadowOf(activity).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }
    @Test public void barcode() throws Exception {
        start(CAMERA);
        js("scanBarcode", "s('{0}')");
        scan(BarcodeScannerActivity.class, "it's \"q\"");
        is("s('it\\'s \\\"q\\\"')");
        js("scanCode", "k('{0}')", "K");
        scan(ScanActivity.class, "x1");
        is("k('x1')");
        js("scanBarcode", "s('{0}')");
        scan(BarcodeScannerActivity.class, null);
        is("k('x1')");
    }
    void speak(String c) { js("startSpeechRecognition", c + "('{0}','{1}')"); }
    @Test public void speech() {
        start(RECORD_AUDIO);
        speak("p");
        var r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        var b = new Bundle();
        b.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(List.of("hi")));
        r.triggerOnPartialResults(b);
        is("p('hi','true')");
        js("stopSpeechRecognition");
        r.triggerOnResults(b);
        is("p('hi','')");
        speak("q");
        r.triggerOnError(ERROR_NO_MATCH);
        is("q('','')");
        speak("o");
        controller.pause();
        is("o('','')");
        assertTrue(r.isDestroyed());
        controller.resume();
        denied(300, RECORD_AUDIO, () -> speak("z"));
        toast("Microphone permission is needed");
        is("z('','')");
    }
}
