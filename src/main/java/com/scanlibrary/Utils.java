/*
 * Saves a bitmap as a JPEG under a byte limit by test-compressing into a byte counter, and loads
 * an image from a content URI, rotating it by the orientation the media store reports. getBitmap
 * hands that rotation to rotateImage.
 */
package com.scanlibrary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * Utilities for mostly dealing with bitmaps
 */

public class Utils {
    private Utils() {
        // Throwing blocks creation even through reflection; the class holds only static helpers.
        throw new RuntimeException("This should never be called");
    }

    public static Uri saveBitmap(Bitmap bitmap, final File outFile, long outFileMaxSize) {
        // outFile needs a parent path; this runs before the try, so its exceptions reach the
        // caller instead of becoming a null result.
        outFile.getParentFile().mkdirs();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            int quality = 95;

            // determine the compress quality needed
            OutputStream fakeOut = new OutputStream() {
                @Override
                public void write(int oneByte) throws IOException {
                    // do nothing
                }
            };

            CountingOutputStream countingOut = new CountingOutputStream(fakeOut);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, countingOut);

            // Steps quality down by 5 until the JPEG fits: with a 200000-byte limit, 95 giving
            // 260000 bytes and 90 giving 190000, the loop stops at 90. The last try is quality 0,
            // so the file can still exceed the limit.
            while (countingOut.getByteCount() >= outFileMaxSize && quality > 0) {
                quality -= 5;
                // Clears the count so each trial measures only its own output.
                countingOut.resetByteCount();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, countingOut);
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return Uri.fromFile(outFile);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or writing yields null; the finally block still closes the
            // stream.
            return null;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap getBitmap(Context context, Uri uri) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null,
                null);
        // -1 marks that no orientation was read; rotation happens only when the query returns
        // exactly one row.
        int orientation = -1;
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            orientation = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (orientation != -1) {
            Log.d("Utils", "Orientation found: " + String.valueOf(orientation));
            // The orientation column holds degrees, used directly as the rotation angle.
            return rotateImage(bitmap, orientation);
        }
        Log.w("Utils", "Orientation not found!");
        return bitmap;
    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new, filtered bitmap of the whole source; a 90 or 270 degree turn swaps the
        // sides, so 400x300 becomes 300x400.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
