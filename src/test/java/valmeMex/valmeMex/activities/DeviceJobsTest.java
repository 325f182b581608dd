package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.*;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends BridgeTestBase {

    /** Calls the bridge on a thread of its own, as the WebView's bridge thread does. */
    void js(String name, Object... args) throws Exception {
        Object b = shadowOf(webView()).getJavascriptInterface("JeeneeAndroid");
        Throwable[] err = {null};
        Thread t = new Thread(() -> {
            try {
                for (Method m : b.getClass().getMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) m.invoke(b, args);
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        t.start();
        t.join();
        idle();
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    void start() {
        launch();
        call("onJavaScriptLoaded");
    }

    void deny(int code, String p) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(p);
        activity.onRequestPermissionsResult(code, new String[]{p}, new int[]{-1});
        idle();
    }

    @Test
    public void location() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        js("startLocationUpdates", "a({0})");
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(1.5);
        shadowOf(lm).simulateLocation(l);
        idle();
        assertTrue(lastJs(), lastJs().startsWith("a('{\"lat\":1.5,\"lng\":0.0,"));
        js("startLocationUpdates", "b({0})", 9000L, 3000L, 102);
        assertEquals(3000, shadowOf(lm).getLocationRequests(NETWORK_PROVIDER).get(0).getIntervalMillis());
        l.setProvider(NETWORK_PROVIDER);
        shadowOf(lm).simulateLocation(l);
        idle();
        assertTrue(lastJs(), lastJs().startsWith("b('{\"lat\":1.5,"));
        js("stopLocationUpdates");
        l.setLatitude(2);
        shadowOf(lm).simulateLocation(l);
        idle();
        assertTrue(lastJs(), lastJs().startsWith("b('{\"lat\":1.5,"));

        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        js("startLocationUpdates", "c({0})");
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, r.intent.getAction());
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("c('{\"error\":\"Device location is off\"}')", lastJs());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        js("startLocationUpdates", "d({0})");
        deny(200, ACCESS_FINE_LOCATION);
        assertEquals("d('{\"error\":\"Location permission denied\"}')", lastJs());
    }

    @Test
    public void noNfc() throws Exception {
        start();
        js("startNFCScan", "n('{0}')");
        assertTrue(ShadowToast.showedToast("Your device does not support NFC"));
    }

    @Test
    public void nfc() throws Exception {
        start();
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter a = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(a).setEnabled(false);
        js("startNFCScan", "n('{0}')");
        assertTrue(ShadowToast.showedToast("NFC is disabled in your device's settings"));
        shadowOf(a).setEnabled(true);
        js("startNFCScan", "n('{0}')");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertSame(activity, shadowOf(a).getEnabledActivity());
        Intent tag = new Intent(shadowOf(shadowOf(a).getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        controller.newIntent(new Intent(tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(
                NdefRecord.createTextRecord("en", "hi"), NdefRecord.createUri("https://a.b/c"))}));
        idle();
        assertEquals("n('" + escapeEcmaScript("[{\"language\":\"en\",\"record\":\"hi\"},{\"record\":\"https://a.b/c\"}]") + "')", lastJs());
        assertFalse(d.isShowing());
        js("startNFCScan", "n('{0}')");
        controller.newIntent(tag);
        idle();
        assertTrue(ShadowToast.showedToast(activity.getString(valmeMex.valmeMex.R.string.nfc_error_no_records)));
        js("startNFCScan", "n('{0}')");
        controller.pause();
        assertSame(activity, shadowOf(a).getDisabledActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.resume();
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("appsheet://app?appGuid=G#v")));
        assertTrue(lastLoadedUrl(), lastLoadedUrl().contains("&from=G&") && lastLoadedUrl().endsWith("#v"));
    }
}
