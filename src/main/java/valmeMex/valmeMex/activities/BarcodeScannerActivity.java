/*
 * Shows the camera preview on a full-screen SurfaceView and decodes each preview frame with zxing
 * until one holds a code. The camera opens in onResume when the permission is already held, or in
 * onRequestPermissionsResult once it is granted, and is released in onPause and onDestroy. The
 * preview needs both an open camera and a ready surface, so openCamera and surfaceCreated each try
 * to start it and whichever comes second succeeds. The first frame that decodes sets the result
 * and finishes the activity.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Scans a barcode or QR code with the camera. Finishes with RESULT_OK and the extras "callback" (as
 * it was given) and "text" (the decoded text), or with RESULT_CANCELED when the user goes back or
 * refuses the camera permission.
 */
public class BarcodeScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int PERMISSION_REQUEST_FOR_CAMERA = 1;

    /**
     * One reader serves every frame; it is reset after each decode so nothing from one frame
     * carries into the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreviewIfReady does nothing
     * while it is false.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    /**
     * Read once when the camera opens and used to wrap every frame's bytes, so frames are taken to
     * be this size.
     */
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);

        // A recreated activity gets the answer to the request its first instance made
        if (savedInstanceState == null && !hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_FOR_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the camera is opened by onRequestPermissionsResult instead, once
        // the user grants it.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera serves one client at a time, so it is freed whenever the activity leaves the
        // foreground; onResume opens it again.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to repeat after onPause: releaseCamera does nothing once camera is null.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_FOR_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Guards against opening twice, for example when onResume and a permission grant both call
        // this.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null on a device without a back-facing camera and throws when
            // the camera is unavailable; both cases end below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.logDebugException("failed to open the camera", e);
        }
        if (camera == null) {
            Toaster.displayToast(getString(R.string.barcode_camera_unavailable));
            finish();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        startPreviewIfReady();
    }

    private void startPreviewIfReady() {
        // Called from openCamera and from surfaceCreated; the earlier of the two returns here and
        // the later one starts the preview.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Logger.logDebugException("failed to start the camera preview", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame is delivered to a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes one NV21 preview frame; a frame without a readable code is skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // A frame can still arrive after release; with no camera it is ignored.
        if (camera == null) {
            return;
        }
        // Takes the whole frame uncropped and not mirrored; only the luminance plane at the start
        // of the NV21 data is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("callback", getIntent().getStringExtra("callback"));
        resultIntent.putExtra("text", result.getText());
        setResult(RESULT_OK, resultIntent);
        // Released before finishing so that later frames cannot decode again and set a second
        // result.
        releaseCamera();
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview starts again only after the next surfaceCreated.
        surfaceReady = false;
    }
}
