/*
 * Finds the byte size behind a uri by trying three sources in turn. A file uri uses the file
 * itself. Other uris try the provider's OpenableColumns.SIZE column first, then the length of an
 * asset file descriptor.
 */
package com.brireto.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public class FileUtils {

    private FileUtils() {}

    /**
     * Size in bytes of the content behind the uri, or -1 when it can't be found.
     */
    public static long getSize(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.exists() ? file.length() : -1;
        }
        // Exceptions from the query are swallowed so the descriptor is still tried, and a null
        // SIZE cell also falls through to it.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // fall back to the descriptor
        }
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            // getLength reports UNKNOWN_LENGTH (-1) when the provider doesn't know the size, so
            // only a non-negative length is returned.
            if (descriptor != null && descriptor.getLength() >= 0) {
                return descriptor.getLength();
            }
        } catch (Exception e) {
            // unknown size
        }
        return -1;
    }
}
