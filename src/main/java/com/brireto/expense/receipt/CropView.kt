/*
 * Shows a receipt image under a four-point polygon and lets the user either accept a crop found
 * automatically or adjust the polygon and crop by hand. Once the view is attached, crops arrive
 * from the image view's cropSubj. Each new crop becomes displayCrop, which moves the polygon, and
 * in auto mode it is applied at once through cropImage. Polygon y values are shifted down by the
 * image's top margin when set and shifted back before cropping. Turning autoCrop off reloads the
 * original image, and detaching disposes every subscription before releasing the image view.
 */
package com.brireto.expense.receipt

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import com.google.android.material.snackbar.Snackbar
import com.scanlibrary.PolygonView
import com.brireto.GlideApp
import com.brireto.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CropView : FrameLayout, CropImageView.Listener {

    private val superState = "superState"
    private val imageInText = "imageInText"

    lateinit var polygonView: PolygonView
    lateinit var imageView: CropImageView
    lateinit var loadingOverlay: FrameLayout
    lateinit var manualCrop: Button
    lateinit var newReceiptButton: Button

    /**
     * Every polygon y value gets this offset in setPolygonPoints, and adjustForImageMargin takes
     * it off again; with a 24 px margin, a crop top of 10 becomes polygon y 34 and then 10 again.
     */
    var imageTopBottomMargin = 0

    /**
     * Both branches pass the value to the image view and notify the listener; only switching off
     * reloads originalUri and shows the polygon for manual editing.
     */
    var autoCrop = true
        set(value) {
            field = value
            imageView.autoCrop = value
            imageView.imageCropped = value
            if (!value) {
                loadUri(originalUri)
                polygonView.visibility = View.VISIBLE
            }
            listener?.onIsCroppedChanged(value)
        }

    var listener: Listener? = null
    private var uriDisposable: Disposable? = null
    private var manualCropDisposable: Disposable? = null
    internal var cropDisposable: Disposable? = null

    /**
     * Holds the last non-empty uri given to loadUri, so manual mode can reload it; while it is
     * still Uri.EMPTY, that reload does nothing.
     */
    private var originalUri: Uri = Uri.EMPTY

    /**
     * displayCrop is assigned last because its setter places the initial 100 by 100 polygon using
     * imageTopBottomMargin, which must be read first.
     */
    constructor(context: Context) : super(context) {
        FrameLayout.inflate(getContext(), R.layout.view_receipt_crop, this)

        polygonView = findViewById(R.id.polygon_view)
        imageView = findViewById(R.id.crop_image_view)
        loadingOverlay = findViewById(R.id.overlay_loading)
        manualCrop = findViewById(R.id.button_manual_crop)
        newReceiptButton = findViewById(R.id.button_new_picture)
        manualCrop.setOnClickListener {
            autoCrop = false
        }

        newReceiptButton.setOnClickListener {
            listener?.newReceipt()
        }

        imageTopBottomMargin = (imageView.layoutParams as ViewGroup.MarginLayoutParams).topMargin

        imageView.listener = this
        displayCrop = RectF(0f, 0f, 100f, 100f)
    }

    /**
     * Repeats the setup of the single-argument constructor for XML inflation, so a change to one
     * must be made in both.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        FrameLayout.inflate(getContext(), R.layout.view_receipt_crop, this)

        polygonView = findViewById(R.id.polygon_view)
        imageView = findViewById(R.id.crop_image_view)
        loadingOverlay = findViewById(R.id.overlay_loading)
        manualCrop = findViewById(R.id.button_manual_crop)
        newReceiptButton = findViewById(R.id.button_new_picture)
        manualCrop.setOnClickListener {
            autoCrop = false
        }
        newReceiptButton.setOnClickListener {
            listener?.newReceipt()
        }

        imageTopBottomMargin = (imageView.layoutParams as ViewGroup.MarginLayoutParams).topMargin

        imageView.listener = this
        displayCrop = RectF(0f, 0f, 100f, 100f)
    }

    override fun onReceiptText(text: String) {
        listener?.onReceiptText(text)
    }

    override fun onNoTextFound() {
        (context as Activity).runOnUiThread {
            loadingOverlay.visibility = View.GONE
            Snackbar.make(this@CropView, R.string.no_text_found, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onCropInvalid() {
    }

    /**
     * Only the superclass state is stored, wrapped in a Bundle under the superState key, which
     * onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(): Parcelable {
        val state = Bundle()
        state.putParcelable(superState, super.onSaveInstanceState())
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable(superState))
    }

    override fun onBitmapCropped() {
        polygonView.visibility = View.GONE
    }

    /**
     * Any assignment also moves the polygon, whether it comes from the constructors or from a
     * detected crop.
     */
    internal var displayCrop: RectF = RectF()
        set(value) {
            field = value
            setPolygonPoints(value)
        }

    private fun setPolygonPoints(r: RectF) {
        // Corners go top-left, top-right, bottom-right, bottom-left, each shifted by the margin,
        // and PolygonView orders them before they are drawn.
        val pointFs = listOf(PointF(r.left, r.top + imageTopBottomMargin),
                PointF(r.right, r.top + imageTopBottomMargin),
                PointF(r.right, r.bottom + imageTopBottomMargin),
                PointF(r.left, r.bottom + imageTopBottomMargin))
        val orderedPoints = polygonView.getOrderedPoints(pointFs)
        polygonView.points = orderedPoints
        if (!autoCrop) {
            polygonView.visibility = View.VISIBLE
        } else {
            polygonView.visibility = View.GONE
        }
        polygonView.invalidate()
    }

    /**
     * The first point gives left and top and the fourth gives right and bottom; any point count
     * other than four gives an empty rect.
     */
    private val polyRect: RectF
        get() {
            val points = polygonView.points
            return if (points.size == 4) {
                val first = points[0]!!
                val last = points[3]!!
                RectF(first.x, first.y, last.x, last.y)
            } else {
                // return an empty rect
                RectF()
            }
        }

    /**
     * Returns null unless the current drawable is a BitmapDrawable.
     */
    fun getImageBitmap() : Bitmap? {
        var bitmap : Bitmap? = null
        if(imageView.drawable != null && imageView.drawable is BitmapDrawable) {
            bitmap = (imageView.drawable as (BitmapDrawable)).bitmap
        }
        return bitmap
    }

    fun cropImage() {
        // The polygon rect is moved back into image coordinates before cropping, and the listener
        // hears only after the crop call returns.
        var realCrop = polyRect
        realCrop = adjustForImageMargin(realCrop)
        imageView.cropImage(realCrop)
        polygonView.visibility = View.GONE
        listener?.imageCropped()
    }

    private fun adjustForImageMargin(rect: RectF) : RectF {
        return RectF(rect.left, rect.top - imageTopBottomMargin, rect.right, rect.bottom - imageTopBottomMargin)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The subscription runs on a later main-thread message. distinctUntilChanged drops a crop
        // equal to the previous one, so the same rect does not trigger a second crop.
        post {
            //observe the autodetect
            cropDisposable = imageView.cropSubj
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe { crop ->
                        //we detected a crop, update point view
                        displayCrop = crop
                        // The loading overlay is hidden either way, but only auto mode applies the
                        // crop.
                        if (autoCrop) {
                            cropImage()
                            loadingOverlay.visibility = View.GONE
                        } else {
                            loadingOverlay.visibility = View.GONE
                        }
                    }
        }
    }

    override fun onDetachedFromWindow() {
        // All three subscriptions are disposed before the image view is released.
        cropDisposable?.dispose()
        uriDisposable?.dispose()
        manualCropDisposable?.dispose()
        imageView.release()
        super.onDetachedFromWindow()
    }

    fun loadUri(uri: Uri) {
        // nothing to load for an empty uri
        if (uri == Uri.EMPTY) {
            return
        }
        originalUri = uri
        GlideApp.with(this)
                .load(uri)
                .error(R.drawable.login_logo)
                .into(imageView)
    }

    /**
     * Callbacks for the new-picture button, crop-mode changes, recognised text and finished crops.
     */
    interface Listener {

        fun newReceipt()

        fun onIsCroppedChanged(cropped: Boolean)

        fun onReceiptText(text: String)

        fun imageCropped()
    }
}
