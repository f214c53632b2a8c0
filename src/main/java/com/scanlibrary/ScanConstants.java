package com.scanlibrary;

import android.os.Environment;

import com.brireto.application.BriretoApplication;

import java.io.File;
import java.io.IOException;

/**
 * Where receipt images are written: the app's own pictures folder. Temporary files carry
 * TEMP_RECEIPT in their name, so they can be told apart and deleted later.
 */
public class ScanConstants {

    public static final String TEMP_RECEIPT = "TEMP_RECEIPT";

    private ScanConstants() {}

    /**
     * The file exists on return unless it could not be created.
     */
    public static File createTempImageFile() {
        return createImageFile(TEMP_RECEIPT + "_");
    }

    public static File createPermanentImageFile() {
        return createImageFile("RECEIPT_");
    }

    private static File createImageFile(String prefix) {
        File dir = BriretoApplication.Companion.instance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = BriretoApplication.Companion.instance().getFilesDir();
        }
        dir.mkdirs();
        try {
            return File.createTempFile(prefix, ".jpg", dir);
        } catch (IOException e) {
            // the caller checks exists()
            return new File(dir, prefix + ".jpg");
        }
    }
}
