/*
 * Reads the EXIF orientation tag of the content behind a uri and maps it to a clockwise rotation
 * in degrees.
 */
package com.brireto.library;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageFileManipulation {

    private ImageFileManipulation() {}

    /**
     * Clockwise rotation in degrees that the image's EXIF data asks for; 0 when there is none.
     */
    public static int getPhotoOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, and that case is treated as no rotation.
            if (in == null) {
                return 0;
            }
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees; normal, missing and mirrored
            // orientations all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | SecurityException e) {
            // A missing file, unreadable EXIF data or denied access also gives 0 instead of an
            // exception.
            return 0;
        }
    }
}
