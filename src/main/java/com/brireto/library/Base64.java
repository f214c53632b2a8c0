package com.brireto.library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 helpers. Compressed strings are the gzip of the UTF-8 text, Base64 encoded without line
 * breaks.
 */
public class Base64 {

    private Base64() {}

    /**
     * Line breaks and other whitespace in the input are skipped.
     */
    public static byte[] decode(String content) {
        return android.util.Base64.decode(content, android.util.Base64.DEFAULT);
    }

    public static String compressBase64String(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" for null or empty input, and for input that is not a compressed string.
     */
    public static String decompressBase64EncodedString(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return "";
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(decode(compressed)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }
}
