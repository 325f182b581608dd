/*
 * Robolectric tests of the device features the page reaches through the bridge: location updates,
 * NFC tag reading, barcode and code scanning, and speech recognition. Each test starts from a
 * launched activity whose page has reported itself loaded. It calls the bridge from a separate
 * thread as the WebView does, plays the user's or the hardware's part through shadows (permission
 * answers, simulated fixes, NFC intents, camera frames, recognizer events), then checks the last
 * JavaScript evaluated and the toasts shown. The callback templates carry {0} and {1} slots, and
 * the expected strings show how the values are quoted and escaped when they fill those slots.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends BridgeTestBase {

    /**
     * Size of the fake camera preview. The QR code is drawn at this size, and the frame holds one
     * byte per pixel: 640 × 480 = 307,200 bytes.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    @Before
    public void launchPage() {
        launch();
        callBridge("onJavaScriptLoaded");
    }

    @Test
    public void locationUpdatesRunUntilStoppedOrFailWhenDeniedOrOff() {
        callBridgeFromPage("startLocationUpdates", "onLocation({0})");
        // The first request is denied. The grant on the next line only affects later requests in
        // this test, so the next start needs no prompt.
        answerPermissionRequest(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The denial reaches the page as a JSON error object, passed as a single-quoted string.
        assertJavascript("onLocation('{\"error\":\"Location permission denied\"}')");

        ShadowLocationManager locationManager = shadowOf(activity.getSystemService(LocationManager.class));
        // With five arguments, the startLocationUpdates overload that has five parameters is
        // chosen, since bridge methods are matched by name and argument count.
        callBridgeFromPage("startLocationUpdates", "onLocation({0})", 9000L, 3000L, 100);
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(1.5);
        locationManager.simulateLocation(location);
        idleMainLooper();
        // Only the start is checked, because the JSON carries more fields after lat.
        assertTrue(lastEvaluatedJavascript().startsWith("onLocation('{\"lat\":1.5"));
        callBridgeFromPage("stopLocationUpdates");
        // Stopping removes the app's request from the GPS provider.
        assertTrue(locationManager.getLocationRequests(GPS_PROVIDER).isEmpty());

        locationManager.setProviderEnabled(GPS_PROVIDER, false);
        callBridgeFromPage("startLocationUpdates", "onLocation({0})");
        // With GPS off, the app starts an activity for a result. Answering it with RESULT_CANCELED
        // makes the app report that device location is off.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertJavascript("onLocation('{\"error\":\"Device location is off\"}')");
    }

    @Test
    public void nfcScanSendsRecordsOrToastsWhenOffAbsentOrEmptyAndATagsAppLinkOpensTheApp() {
        // Declaring the NFC feature lets getDefaultAdapter return an adapter whose shadow this
        // test controls.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfcAdapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        nfcAdapter.setEnabled(false);
        startNfcScan();
        assertToastShown("NFC is disabled in your device's settings");

        nfcAdapter.setEnabled(true);
        startNfcScan();
        // With NFC on, the scan shows a dialog while it waits for a tag.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The tag intent is copied from the intent inside the pending intent the scan handed to
        // the adapter, with the NDEF action set, so it reaches the activity as the adapter would
        // deliver it. This copy carries no messages.
        Intent tagWithoutRecords = new Intent(shadowOf(nfcAdapter.getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "hi"), NdefRecord.createUri("tel:1"));
        controller.newIntent(new Intent(tagWithoutRecords).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
        // A text record gives its language and text, and a URI record gives only its text,
        // together as a JSON array. Each JSON quote is escaped with a backslash because the array
        // sits inside a single-quoted JavaScript string.
        assertJavascript("onTag('[{\\\"language\\\":\\\"en\\\",\\\"record\\\":\\\"hi\\\"},{\\\"record\\\":\\\"tel:1\\\"}]')");
        // Reading a tag dismisses the scan dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        startNfcScan();
        controller.newIntent(tagWithoutRecords);
        // An NDEF intent without EXTRA_NDEF_MESSAGES gets a toast instead of a callback.
        assertToastShown("The NFC tag has no records.");

        startNfcScan();
        controller.pause();
        // Pausing turns off foreground dispatch for this activity.
        assertSame(activity, nfcAdapter.getDisabledActivity());
        Uri appLinkOnTag = Uri.parse("appsheet://app?appGuid=" + APP_GUID + "#view");
        controller.resume().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, appLinkOnTag));
        // A tag holding an app link loads that app: the URL gains a from parameter with the GUID
        // and keeps the #view fragment.
        assertTrue(lastLoadedUrl().contains("&from=" + APP_GUID + "&") && lastLoadedUrl().endsWith("#view"));

        // With no NFC hardware, the scan only shows a toast.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        startNfcScan();
        assertToastShown("Your device does not support NFC");
    }

    @Test
    public void scanSendsTheEscapedTextAndCancelSendsNothing() throws Exception {
        // Camera permission is granted first, so the scan opens the scanner without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        callBridgeFromPage("scanBarcode", "onScan('{0}')");
        scanWithCamera(BarcodeScannerActivity.class, "it's \"quoted\"");
        // The apostrophe and the double quotes in the scanned text are escaped with backslashes,
        // so they can't end the single-quoted JavaScript argument.
        assertJavascript("onScan('it\\'s \\\"quoted\\\"')");
        callBridgeFromPage("scanCode", "onCode('{0}')", "scanner key");
        scanWithCamera(ScanActivity.class, null);
        // scanCode opens ScanActivity. Cancelling it evaluates no JavaScript, so the last script
        // is still the earlier onScan call.
        assertJavascript("onScan('it\\'s \\\"quoted\\\"')");
    }

    @Test
    public void speechSendsResultsOrEmptyTextWhenDeniedFailedOrPaused() {
        startSpeechRecognition("onDenied");
        answerPermissionRequest(false);
        // Granted after the denial, so later starts in this test need no prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertToastShown("Microphone permission is needed");
        // A denial shows a toast and still calls back, with both arguments empty.
        assertJavascript("onDenied('','')");

        startSpeechRecognition("onSpeech");
        // Taken after the second start. The error and pause checks below reuse this same object,
        // so the test relies on the app keeping one recognizer across these starts.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hi")));
        recognizer.triggerOnPartialResults(results);
        // A partial result passes its text with 'true' as the second argument; the final result,
        // delivered after stop, passes '' instead.
        assertJavascript("onSpeech('hi','true')");
        callBridgeFromPage("stopSpeechRecognition");
        recognizer.triggerOnResults(results);
        assertJavascript("onSpeech('hi','')");

        startSpeechRecognition("onFailed");
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // A recognition error ends the session with both arguments empty.
        assertJavascript("onFailed('','')");
        startSpeechRecognition("onPaused");
        controller.pause();
        assertJavascript("onPaused('','')");
        // Pausing the activity ends an active recognition with empty arguments and destroys the
        // recognizer.
        assertTrue(recognizer.isDestroyed());
    }

    /** Calls the bridge from another thread, as the WebView does, and runs the main looper. */
    private void callBridgeFromPage(String methodName, Object... arguments) {
        callBridgeOnItsThread(methodName, arguments);
        idleMainLooper();
    }

    private void startNfcScan() {
        callBridgeFromPage("startNFCScan", "onTag('{0}')");
    }

    private void startSpeechRecognition(String callbackName) {
        callBridgeFromPage("startSpeechRecognition", callbackName + "('{0}','{1}')");
    }

    /** Shows the scanner the app started a QR code of the text through its camera, or cancels it if null. */
    private void scanWithCamera(Class<? extends BarcodeScannerActivity> scannerClass, String text) throws Exception {
        // Takes the scanner request the app queued and checks that it targets the expected scanner
        // class.
        Intent scanRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(scannerClass.getName(), scanRequest.getComponent().getClassName());
        // The scanner is built from that request, so it receives the same extras.
        BarcodeScannerActivity scanner = Robolectric.buildActivity(scannerClass, scanRequest).setup().get();
        if (text == null) {
            // The back press cancels the scan without a result text.
            scanner.onBackPressed();
        } else {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
            byte[] previewFrame = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT];
            for (int pixel = 0; pixel < previewFrame.length; pixel++) {
                // Pixels are stored row by row: on a frame 640 wide, index 641 is x = 1, y = 1.
                // Dark QR modules become 0 and light ones 255.
                boolean dark = code.get(pixel % PREVIEW_WIDTH, pixel / PREVIEW_WIDTH);
                previewFrame[pixel] = (byte) (dark ? 0 : 255);
            }
            // The scanner's private camera field is read by reflection, so the frame can be pushed
            // through that camera's preview callback.
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            shadowOf(camera).invokePreviewCallback(previewFrame);
        }
        // The scanner's result code and intent are handed back to MainActivity as the answer to
        // its request.
        shadowOf(activity).receiveResult(scanRequest, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private void assertJavascript(String expectedJavascript) {
        assertEquals(expectedJavascript, lastEvaluatedJavascript());
    }

    private static void assertToastShown(String text) {
        // The looper is idled first, so a toast posted to the main thread has been shown before
        // the check.
        idleMainLooper();
        assertTrue(ShadowToast.showedToast(text));
    }
}
