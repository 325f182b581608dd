package valmeMex.valmeMex.activities;

import android.app.*;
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
import java.util.concurrent.FutureTask;

import static android.Manifest.permission.*;
import static android.nfc.NfcAdapter.*;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends BridgeTestBase {
  ShadowApplication app;
  ShadowLocationManager lm;
  Location l = new Location("gps");

  // calls the bridge on a thread of its own, as the WebView does
  void js(String n, Object... a) {
    Object b = shadowOf(webView()).getJavascriptInterface("JeeneeAndroid");
    for (var m : b.getClass().getMethods())
      if (m.getName().equals(n) && m.getParameterCount() == a.length) {
        var f = new FutureTask<>(() -> m.invoke(b, a));
        new Thread(f).start();
        try { f.get(); } catch (Exception e) { throw new AssertionError(e); }
      }
    idle();
  }
  void start(String perm) {
    launch();
    call("onJavaScriptLoaded");
    app = shadowOf(activity.getApplication());
    app.grantPermissions(perm);
    lm = shadowOf(activity.getSystemService(LocationManager.class));
  }
  void denied(int code, String p, String job, String cb) {
    app.denyPermissions(p);
    js(job, cb);
    activity.onRequestPermissionsResult(code, new String[]{p}, new int[]{-1});
  }
  void is(String js) {
    assertTrue(lastJs(), lastJs().startsWith(js));
  }
  void toast(String t) {
    idle();
    assertTrue(ShadowToast.showedToast(t));
  }
  void at(double lat) {
    l.setLatitude(lat);
    lm.simulateLocation(l);
    idle();
  }
  @Test
  public void location() {
    start(ACCESS_FINE_LOCATION);
    js("startLocationUpdates", "a({0})");
    at(1.5);
    is("a('{\"lat\":1.5,");
    js("startLocationUpdates", "b({0})", 9000L, 3000L, 100);
    assertEquals(3000, lm.getLocationRequests("gps").get(0).getIntervalMillis());
    at(2);
    is("b('{\"lat\":2.0,");
    js("stopLocationUpdates");
    at(3);
    is("b('{\"lat\":2.0,");
    lm.setProviderEnabled("gps", false);
    js("startLocationUpdates", "c({0})");
    var r = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(r.intent, 0, null);
    is("c('{\"error\":\"Device location is off\"}')");
    denied(200, ACCESS_FINE_LOCATION, "startLocationUpdates", "d({0})");
    is("d('{\"error\":\"Location permission denied\"}')");
  }
  @Test
  public void nfc() {
    start(CAMERA);
    shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
    var a = shadowOf(getDefaultAdapter(activity));
    a.setEnabled(false);
    js("startNFCScan", "n('{0}')");
    toast("NFC is disabled in your device's settings");
    a.setEnabled(true);
    js("startNFCScan", "n('{0}')");
    var d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    Intent tag = new Intent(shadowOf(a.getIntent()).getSavedIntent()).setAction(ACTION_NDEF_DISCOVERED);
    controller.newIntent(new Intent(tag).putExtra(EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(
        NdefRecord.createTextRecord("en", "hi"), NdefRecord.createUri("tel:1"))}));
    is("n('[{\\\"language\\\":\\\"en\\\",\\\"record\\\":\\\"hi\\\"},{\\\"record\\\":\\\"tel:1\\\"}]')");
    assertFalse(d.isShowing());
    js("startNFCScan", "n('{0}')");
    controller.newIntent(tag);
    toast("The NFC tag has no records.");
    js("startNFCScan", "n('{0}')");
    controller.pause();
    assertSame(activity, a.getDisabledActivity());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    controller.resume().newIntent(new Intent(ACTION_NDEF_DISCOVERED, Uri.parse("appsheet://app?appGuid=G#v")));
    assertTrue(lastLoadedUrl().matches(".*&from=G&.*#v"));
    ShadowNfcAdapter.setNfcHardwareExists(false);
    js("startNFCScan", "n");
    toast("Your device does not support NFC");
  }
  void scan(Class<? extends Activity> cls, String text) throws Exception {
    var r = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(cls.getName(), r.intent.getComponent().getClassName());
    Activity s = Robolectric.buildActivity(cls, r.intent).setup().get();
    if (text == null) s.onBackPressed();
    else {
      var m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
      byte[] f = new byte[460800];
      for (int i = 0; i < 307200; i++) f[i] = (byte) (m.get(i % 640, i / 640) ? 0 : -1);
      shadowOf((Camera) ReflectionHelpers.getField(s, "camera")).invokePreviewCallback(f);
    }
    shadowOf(activity).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
  }
  @Test
  public void barcode() throws Exception {
    start(CAMERA);
    js("scanBarcode", "s('{0}')");
    scan(BarcodeScannerActivity.class, "it's \"q\"");
    is("s('it\\'s \\\"q\\\"')");
    js("scanCode", "k('{0}')", "KEY");
    scan(ScanActivity.class, "x1");
    is("k('x1')");
    js("scanBarcode", "s('{0}')");
    scan(BarcodeScannerActivity.class, null);
    is("k('x1')");
  }
  Bundle res(String t) {
    Bundle b = new Bundle();
    b.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(List.of(t)));
    return b;
  }
  @Test
  public void speech() {
    start(RECORD_AUDIO);
    js("startSpeechRecognition", "p('{0}','{1}')");
    var r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    r.triggerOnPartialResults(res("he"));
    is("p('he','true')");
    js("stopSpeechRecognition");
    r.triggerOnResults(res("hello"));
    is("p('hello','')");
    js("startSpeechRecognition", "q('{0}','{1}')");
    r.triggerOnError(ERROR_NO_MATCH);
    is("q('','')");
    js("startSpeechRecognition", "o('{0}','{1}')");
    controller.pause();
    is("o('','')");
    assertTrue(r.isDestroyed());
    controller.resume();
    denied(300, RECORD_AUDIO, "startSpeechRecognition", "z('{0}','{1}')");
    toast("Microphone permission is needed");
    is("z('','')");
  }
}
