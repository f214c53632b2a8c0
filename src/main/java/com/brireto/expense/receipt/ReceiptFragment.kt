/*
 * Camera screen that shows a live back-camera preview through a CameraSource driven by a text
 * recognizer. A tap on the shutter captures a still, hands its bytes to the activity listener and
 * moves to placement. The camera is built in onCreateView or onResume and released in onPause, and
 * a null textRecognizer marks that it must be built again. Camera permission is requested at most
 * once per activity creation through the shared flag, and a denial backs out of the screen. Low
 * storage and Play Services errors are reported with dialogs.
 */
package com.brireto.expense.receipt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.RectF
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.brireto.R
import java.io.IOException

class ReceiptFragment : Fragment() {

    companion object {
        const val TAG = "ReceiptView"
        /**
         * Shared by every instance; ReceiptActivity sets it back to true in onCreate.
         */
        var shouldAskPermission = true // set to false after the first request
        private const val RC_HANDLE_GMS = 9001
        private const val RC_HANDLE_CAMERA_PERM = 2

        /**
         * The listener is set on the instance, not in arguments, so a fragment recreated by the
         * system has none and its listener calls do nothing.
         */
        fun getInstance(listener: ReceiptActivity.ReceiptFragmentListener): ReceiptFragment {
            val fragment = ReceiptFragment()
            fragment.receiptFragmentListener = listener
            return fragment
        }
    }

    private lateinit var cameraPreview: CameraSourcePreview
    private lateinit var takePictureButton: ImageButton
    private var textRecognizer: TextRecognizer? = null
    private var cameraSource: CameraSource? = null
    private var cropRect = RectF(0f, 0f, 0f, 0f)
    private var receiptFragmentListener: ReceiptActivity.ReceiptFragmentListener? = null
    /**
     * Blocks repeated taps until the picture callback clears it.
     */
    private var takingPicture = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.view_receipt, container, false)

        cameraPreview = contentView.findViewById(R.id.camera_preview)
        takePictureButton = contentView.findViewById(R.id.button_take_picture)
        takePictureButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                takePicture()
            }
        })
        contentView.findViewById<View>(R.id.gallery_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                galleryClicked()
            }
        })

        val rc: Int = ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)

        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource()
        } else {
            if (shouldAskPermission) {
                shouldAskPermission = false
                requestCameraPermission()
            }
        }

        return contentView
    }

    private fun galleryClicked() {
        receiptFragmentListener?.galleryClicked()
    }


    override fun onDestroy() {
        receiptFragmentListener = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume after onCreateView built the camera, textRecognizer is already set
        // and nothing is rebuilt; after onPause it is null, so the camera is built again.
        if (textRecognizer == null && ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource()
        }
    }

    override fun onPause() {
        super.onPause()
        // Nulling both fields marks the camera as released so onResume rebuilds it.
        cameraPreview.release()
        cameraSource = null
        textRecognizer = null
    }


    private fun createCameraSource() {
        val context = context
        val appContext = context?.applicationContext
        Camera.getCameraInfo(0, Camera.CameraInfo())

        // Camera 0 is opened briefly to read its preview sizes and released before CameraSource
        // opens it; if no size is known, 1080x1920 is requested.
        val camera = Camera.open(0)
        receiptFragmentListener?.setSupportedSizes(camera.parameters.supportedPreviewSizes)
        camera.release()

        val previewSize = receiptFragmentListener?.getPreviewSize()
        val width = previewSize?.width ?: 1080
        val height = previewSize?.height ?: 1920

        textRecognizer = TextRecognizer.Builder(appContext?.applicationContext).build()
        // If the recognizer is not operational, no CameraSource is built and the preview never
        // starts.
        if (textRecognizer != null) {
            if (textRecognizer!!.isOperational) {
                // Detections are not processed here
                textRecognizer!!.setProcessor(object : Detector.Processor<TextBlock?> {
                    override fun release() {

                    }

                    override fun receiveDetections(detections: Detector.Detections<TextBlock?>?) {

                    }
                })
                cameraSource = CameraSource.Builder(appContext, textRecognizer).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(width, height).setRequestedFps(30f).setAutoFocusEnabled(true).build()

                startCameraSource()
            }
        }
        checkForLowStorage()
    }

    private fun checkForLowStorage() {
        val lowStorageFilter = IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)
        // Passing a null receiver returns the sticky low-storage broadcast if one is current, so a
        // non-null result means storage is low.
        val hasLowStorage = activity?.registerReceiver(null, lowStorageFilter) != null
        if (hasLowStorage) {
            lowStorageDialog()
        }
    }


    private fun lowStorageDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.low_storage_error).show()
    }


    private fun startCameraSource() {
        // The Play Services error dialog is shown, but starting the preview is still attempted.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context?.applicationContext)
        val ctx = context as Activity
        if (code != ConnectionResult.SUCCESS) {
            val dlg = GoogleApiAvailability.getInstance().getErrorDialog(ctx, code, RC_HANDLE_GMS)
            dlg.show()
        }
        if (cameraSource != null) {
            try {
                // On failure the source is released and nulled so takePicture ignores taps.
                cameraPreview.start(cameraSource!!)
            } catch (e: IOException) {
                Log.e(TAG, "Unable to start camera source.", e)
                cameraSource?.release()
                cameraSource = null
            }
        }
    }

    private fun requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission")
        val permissions = arrayOf(Manifest.permission.CAMERA)
        requestPermissions(permissions, RC_HANDLE_CAMERA_PERM)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return
        }
        // An empty result, as from a cancelled request, counts as a denial and backs out of the
        // activity.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource()
            startCameraSource()
            return
        } else {
            val ctx = context as Activity
            ctx.onBackPressed()
        }
        return
    }


    private fun takePicture() {
        if (!takingPicture && cameraSource != null) {
            takingPicture = true
            cameraSource?.takePicture(object : CameraSource.ShutterCallback {
                override fun onShutter() {

                }
            }, object : CameraSource.PictureCallback {
                // The activity writes the bytes to a temporary file on a worker thread, while
                // navigation happens right away.
                override fun onPictureTaken(bytes: ByteArray) {
                    takingPicture = false
                    receiptFragmentListener?.newBitmapBytes(bytes)
                    receiptFragmentListener?.navigateToReceiptPlacement()
                }
            })
        }
    }
}
