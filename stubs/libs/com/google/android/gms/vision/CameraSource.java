// Stand-in for Play services' com.google.android.gms.vision.CameraSource: there is no camera here;
// once started, takePicture hands over the picture a run gave with givePicture, if any.
package com.google.android.gms.vision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private static byte[] picture;

    private int facing = CAMERA_FACING_BACK;
    private Size previewSize;
    private boolean started;

    private CameraSource() {
    }

    public static void givePicture(byte[] jpeg) {
        picture = jpeg;
    }

    /**
     * The holder is ignored here, while Play services draws the camera preview on it.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        started = true;
        return this;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        stop();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        final byte[] taken = picture;
        if (!started || taken == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            jpeg.onPictureTaken(taken);
        });
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource source = new CameraSource();
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The rate is ignored here, while Play services asks the camera for it.
         */
        public Builder setRequestedFps(float fps) {
            return this;
        }

        /**
         * This is ignored here, while Play services turns on the camera's auto focus.
         */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            source.previewSize = new Size(width, height);
            return source;
        }
    }
}
