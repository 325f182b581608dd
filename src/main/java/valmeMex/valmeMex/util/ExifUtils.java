package valmeMex.valmeMex.util;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.StorageUtils;

/**
 * Carries a photo's EXIF data over to the copy the app makes of it (which is resized and turned
 * upright, so its dimensions and orientation are updated on the way).
 */
public final class ExifUtils {

    /** The tags carried over: when and how the photo was taken, where, and its layout. */
    private static final String[] TAGS = {
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_IMG_DIRECTION,
            ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
    };

    private ExifUtils() {
    }

    /**
     * The EXIF attributes read from a photo (tag name to value); absent tags are null.
     */
    public static class Exif {
        /**
         * This holds only tags that had a value; a missing tag is never stored as a null entry.
         */
        private final Map<String, String> attributes = new HashMap<>();

        public String getAttribute(String tag) {
            return attributes.get(tag);
        }
    }

    /**
     * Reads the EXIF data and closes the stream.
     * @return the attributes read; empty when the stream is null or can't be read
     */
    public static Exif getExif(InputStream is) {
        Exif exif = new Exif();
        if (is == null) {
            return exif;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(is);
            for (String tag : TAGS) {
                String value = exifInterface.getAttribute(tag);
                // Absent tags are skipped so that addExifToFile never sets a null value.
                if (value != null) {
                    exif.attributes.put(tag, value);
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.logDebugException("failed to read EXIF data", e);
        } finally {
            // The stream is closed on every path, including after a read failure.
            StorageUtils.tryCloseStream(is);
        }
        return exif;
    }

    /**
     * resetExifOrientationIfNeeded swaps these values for the 90 and 270 orientations, so the
     * order of the two calls decides which size ends up as width.
     */
    public static void setExifDimensions(Exif exif, int width, int height) {
        exif.attributes.put(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
        exif.attributes.put(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
    }

    /**
     * @return the EXIF orientation, ExifInterface.ORIENTATION_UNDEFINED when absent or unreadable
     */
    public static int getOrientation(Exif exif) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so an absent tag lands in
            // the catch.
            return Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (NumberFormatException e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * To be called after BitmapUtil.rotateToCorrectOrientation: for the orientations it turns
     * upright (180, 90, 270 degrees) the orientation becomes normal, and for 90 and 270 the width
     * and length swap.
     */
    public static void resetExifOrientationIfNeeded(Exif exif) {
        int orientation = getOrientation(exif);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            // Both values are removed before either is put back, so a tag that was missing stays
            // missing. For example, width 4000 and length 3000 become width 3000 and length 4000.
            String width = exif.attributes.remove(ExifInterface.TAG_IMAGE_WIDTH);
            String length = exif.attributes.remove(ExifInterface.TAG_IMAGE_LENGTH);
            if (length != null) {
                exif.attributes.put(ExifInterface.TAG_IMAGE_WIDTH, length);
            }
            if (width != null) {
                exif.attributes.put(ExifInterface.TAG_IMAGE_LENGTH, width);
            }
        } else if (orientation != ExifInterface.ORIENTATION_ROTATE_180) {
            return;
        }
        // Once the orientation is normal a second call changes nothing.
        exif.attributes.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }

    /**
     * Writes the attributes into the JPEG file. Failures are logged.
     */
    public static void addExifToFile(File file, Exif exif) {
        try {
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            for (Map.Entry<String, String> attribute : exif.attributes.entrySet()) {
                exifInterface.setAttribute(attribute.getKey(), attribute.getValue());
            }
            // Nothing reaches the file until saveAttributes rewrites it.
            exifInterface.saveAttributes();
        } catch (IOException | RuntimeException e) {
            Logger.logDebugException("failed to write EXIF data to " + file, e);
        }
    }
}
