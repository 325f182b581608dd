package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.StorageUtils;

public final class BitmapUtil {

    public static final int JPEG_QUALITY = 100;

    private BitmapUtil() {
    }

    /**
     * @return the bitmap as a JPEG, base64-encoded on one line
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG keeps no transparency, so transparent pixels do not survive the round trip.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the image, scaled down to maxWidth (keeping its aspect ratio) when it is wider.
     * Never scales up; a maxWidth of zero or less keeps the image's size.
     * @throws IOException when the stream can't be read or holds no image
     */
    public static Bitmap loadResizedBitmap(InputStream is, int maxWidth) throws IOException {
        byte[] data = StorageUtils.readAll(is);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are
        // allocated and the returned bitmap is null.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        // Decode at the largest power-of-two reduction that stays at least maxWidth wide, then
        // scale the rest of the way.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while the reduced width still reaches maxWidth. For a width of
        // 4000 and maxWidth 1000, 4000/2 = 2000 and 4000/4 = 1000 both qualify but 4000/8 = 500
        // does not, so the image decodes at size 4, about 1000 wide.
        while (maxWidth > 0 && bounds.outWidth / (options.inSampleSize * 2) >= maxWidth) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("could not decode image");
        }
        if (maxWidth <= 0 || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        // The height keeps the aspect ratio: a 1000x750 decode at maxWidth 800 gives 800 * 750 /
        // 1000 = 600. The floor of 1 keeps very wide images from getting zero height.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
        return resizeBitmap(bitmap, maxWidth, height);
    }

    /**
     * Turns the JPEG at path upright for EXIF orientations 3, 6 and 8 (rotating it 180, 90 or 270
     * degrees) and writes it back in place. Other orientations leave the file as it is.
     */
    public static void rotateToCorrectOrientation(String path, int exifOrientation) {
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return;
        }
        // The full-size image is decoded. A file that is not an image is logged and left
        // untouched.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Logger.logDebug("could not decode image to rotate: " + path);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the result's width and height are swapped relative to the source.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // This rewrites the file at the same path. The compressed output holds only pixels, so any
        // EXIF data has to be written again afterwards.
        try (OutputStream out = new FileOutputStream(path)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Logger.logDebugException("failed to write rotated image: " + path, e);
        }
    }
}
