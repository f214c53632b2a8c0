/*
 * A FrameLayout that hosts a full-size SurfaceView and starts a vision CameraSource on it only
 * once a start has been requested and the surface exists. start stores the source and sets
 * startRequested, while the surface callback sets surfaceAvailable and calls startIfReady, so
 * whichever of the two happens second actually starts the camera. When an overlay is supplied,
 * startIfReady passes it the preview size, oriented to the current configuration, and clears it.
 * stop and release act on the held source, and release also drops the reference.
 */
package com.brireto.expense.receipt

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.vision.CameraSource
import java.io.IOException

class CameraSourcePreview : FrameLayout {

    constructor(context: Context) : super(context) {
        surfaceView.holder.addCallback(SurfaceCallback())
        // The surface fills the whole layout, so the preview takes the view's full bounds.
        surfaceView.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        surfaceView.holder.addCallback(SurfaceCallback())
        surfaceView.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    companion object {
        private const val TAG = "CameraSourcePreview"
    }

    private var startRequested: Boolean = false
    private var surfaceAvailable: Boolean = false
    private var cameraSource: CameraSource? = null
    /**
     * Property initializers run before either secondary constructor body, so the constructors can
     * already attach callbacks to this view and add it.
     */
    private val surfaceView: SurfaceView = SurfaceView(context)
    private var mOverlay: GraphicOverlay<*>? = null

    @Throws(IOException::class, SecurityException::class)
    fun start(cameraSource: CameraSource?) {
        // A null source first stops the one currently held, which is then replaced by null, so no
        // start is requested.
        if (cameraSource == null) {
            stop()
        }

        this.cameraSource = cameraSource

        if (this.cameraSource != null) {
            // The flag records the request, so a surface created later can still start this
            // source.
            startRequested = true
            startIfReady()
        }
    }

    @Throws(IOException::class, SecurityException::class)
    fun start(cameraSource: CameraSource, overlay: GraphicOverlay<*>) {
        mOverlay = overlay
        start(cameraSource)
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    @Throws(IOException::class, SecurityException::class)
    private fun startIfReady() {
        if (startRequested && surfaceAvailable) {
            // The preview is drawn into this view's holder, which is why the surface must exist
            // first.
            cameraSource!!.start(surfaceView.holder)
            mOverlay?.let {
                // Preview size is reduced to min/max so orientation decides the order; e.g.
                // 1280x720 gives (720, 1280) in portrait and (1280, 720) in landscape.
                val size = cameraSource!!.previewSize
                val min = Math.min(size.width, size.height)
                val max = Math.max(size.width, size.height)
                if (isPortraitMode) {
                    // Swap width and height sizes when in portrait, since it will be rotated by
                    // 90 degrees
                    it.setCameraInfo(min, max, cameraSource!!.cameraFacing)
                } else {
                    it.setCameraInfo(max, min, cameraSource!!.cameraFacing)
                }
                it.clear()
            }

            // Reset so a later surfaceCreated does not restart the camera without a new start
            // call.
            startRequested = false
        }
    }

    /**
     * Any orientation other than landscape or portrait, such as an undefined one, is treated as
     * landscape.
     */
    private val isPortraitMode: Boolean
        get() {
            val orientation = context.resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false
            }
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return true
            }

            Log.d(TAG, "isPortraitMode returning false by default")
            return false
        }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(surface: SurfaceHolder) {
            // The flag is set before startIfReady because that method checks it.
            surfaceAvailable = true
            try {
                // Errors are logged here rather than thrown, so a missing permission or an I/O
                // failure leaves the preview blank instead of crashing the surface callback.
                startIfReady()
            } catch (se: SecurityException) {
                Log.e(TAG, "Do not have permission to start the camera", se)
            } catch (e: IOException) {
                Log.e(TAG, "Could not start camera source.", e)
            }

        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            // Only the flag is cleared; the camera source keeps running until stop or release is
            // called.
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Do nothing.
        }
    }
}
