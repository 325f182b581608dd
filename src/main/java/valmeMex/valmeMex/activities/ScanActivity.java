package valmeMex.valmeMex.activities;

/**
 * The scanner for the web app's scanCode: extras "callback" and "custom_api_key", and the result
 * contract of {@link BarcodeScannerActivity}. The vendor scanner SDK that the key is for is not
 * available in this build, so the key is not used and the codes are decoded with zxing.
 */
public class ScanActivity extends BarcodeScannerActivity {
}
