/*
 * An image view that runs text recognition on each bitmap it receives and turns the combined
 * bounding box of the found text into a crop rectangle in view coordinates, published on cropSubj.
 * setImageDrawable posts recognition for bitmap drawables, and the recognizer reports back to
 * receiveDetections, which works on a new thread. That method tells the listener what text was
 * found, or that none was, and emits either the mapped text area or, with autoCrop off, a fixed
 * square at the centre. cropImage maps a view-space rectangle back to bitmap pixels, pads and
 * clamps it, and swaps in the cut-out bitmap. It sets imageCropped so that the new bitmap is not
 * recognized again.
 */
package com.brireto.expense.receipt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import kotlin.concurrent.thread

class CropImageView : AppCompatImageView, Detector.Processor<TextBlock> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Subscribers receive crops on the background thread started in receiveDetections unless they
     * switch schedulers.
     */
    val cropSubj = PublishSubject.create<RectF>()!!
    /**
     * Text area in bitmap pixel coordinates.
     */
    private var originalCrop = Rect()
    /**
     * Reused as the target of mapRect, which is why a copy is emitted.
     */
    private var displayCrop = RectF()
    var autoCrop = true
    /**
     * Padding in bitmap pixels, applied by the getCrop helpers.
     */
    private var cropPadding = 20
    private var textRecognizer: TextRecognizer? = null
    private var textRecognizerDisposable: Disposable? = null
    var listener: Listener? = null
    var imageCropped = false

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        when (drawable) {
            is BitmapDrawable -> {
                // Once a crop has been applied, the replacement bitmap is shown without being
                // recognized again.
                if (imageCropped) return
                // Posting defers recognition to the UI thread's queue, after this call has
                // returned.
                post {
                    recognizeText(drawable.bitmap)
                }
            }
        }
    }

    private val imageBitmap
        get() = (drawable as? BitmapDrawable)?.bitmap

    override fun receiveDetections(detections: Detector.Detections<TextBlock>?) {
        thread {
            val items: SparseArray<TextBlock>? = detections?.detectedItems
            // Both a null detection set and an empty one count as no text.
            if (items == null || items.size() == 0) {
                listener?.onNoTextFound()
                if (!autoCrop) {
                    val cx = width / 2f
                    val cy = height / 2f
                    // A square 100 dp wide at the view centre; with density 2 in a 1080x1920 view
                    // this gives RectF(440, 860, 640, 1060).
                    val size = resources.displayMetrics.density * 100
                    cropSubj.onNext(RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2))
                }
                return@thread
            }

            // All block texts are joined with the default ", " separator.
            listener?.onReceiptText((0 until items.size()).map { items.valueAt(it).value }.joinToString())

            (0 until items.size())
                    .map { items.valueAt(it).boundingBox }
                    .let { boxes ->
                        if (boxes.isEmpty())
                            return@thread
                        else
                            boxes.reduce { acc, rect ->
                                with(rect) {
                                    // Builds the union of all boxes; e.g. (10,50,200,80) and
                                    // (30,20,150,120) give (10,20,200,120).
                                    return@with Rect(
                                            if (left < acc.left) left else acc.left,
                                            if (top < acc.top) top else acc.top,
                                            if (right > acc.right) right else acc.right,
                                            if (bottom > acc.bottom) bottom else acc.bottom
                                    )
                                }
                            }
                    }
                    .also { textArea ->
                        imageBitmap?.also { bitmap ->
                            val xOffset = if (textArea.left - 0 > 0) 0 else 0
                            val yOffset = if (textArea.top - 0 > 0) 0 else 0
                            originalCrop = Rect(
                                    if (textArea.left - xOffset > 0) textArea.left - xOffset else textArea.left,
                                    if (textArea.top - yOffset > 0) textArea.top - yOffset else textArea.top,
                                    if (textArea.right + xOffset + textArea.left < bitmap.width) textArea.right + xOffset else textArea.right,
                                    if (textArea.bottom + yOffset + textArea.top < bitmap.height) textArea.bottom + yOffset else textArea.bottom
                            )

                            imageMatrix?.also {
                                // Maps bitmap pixels into view coordinates. A copy of displayCrop
                                // is emitted so later detections do not change it.
                                it.mapRect(displayCrop, originalCrop.toRectF())
                                textRecognizerDisposable?.dispose()
                                cropSubj.onNext(RectF(displayCrop))
                            }
                        }
                    }
        }
    }

    /**
     * The field is cleared before releasing, so a later recognizeText builds a fresh recognizer
     * instead of reusing the released one.
     */
    override fun release() {
        val recognizer = textRecognizer
        textRecognizer = null
        recognizer?.release()
    }

    private fun initRecognizer() {
        if (textRecognizer == null) {
            textRecognizer = TextRecognizer.Builder(context).build()
            // Routes this recognizer's results to receiveDetections.
            textRecognizer?.setProcessor(this)
        }
    }

    private fun recognizeText(bmp: Bitmap) {
        if (textRecognizer == null) {
            initRecognizer()
        }
        val frame = Frame.Builder()
                .setBitmap(bmp)
                .build()
        // If the recognizer is not operational, the frame is dropped and no listener callback
        // fires.
        textRecognizer?.takeIf { it.isOperational }?.receiveFrame(frame)
    }

    fun cropImage(currentCrop: RectF) {
        val matrix = Matrix()
        val originalCrop = RectF()
        // The inverted image matrix maps view coordinates back to bitmap pixels.
        imageMatrix.invert(matrix)
        matrix.mapRect(originalCrop, currentCrop)

        imageBitmap?.also { bitmap ->
            when {
                // An empty rectangle marks the image as cropped but leaves the bitmap unchanged.
                currentCrop.isEmpty -> {
                    //Nothing to do
                    imageCropped = true
                }
                else -> {
                    // E.g. mapped crop (50,100,400,600), padding 20, a 500x800 bitmap and autoCrop
                    // off: left 30, top 80, width 400-30+20=390, height 600-80+20=540, so the cut
                    // covers x 30..420 and y 80..620.
                    val left = getCropLeft(originalCrop)
                    val top = getCropTop(originalCrop)

                    val width = getCropWidth(left, originalCrop, bitmap.width)
                    val height = getCropHeight(top, originalCrop, bitmap.height)

                    // Bitmap.createBitmap throws on a non-positive width or height, so the current
                    // image is kept.
                    if (width <= 0 || height <= 0) {
                        //Invalid crop
                        imageCropped = true
                        return
                    }

                    // Set before setImageBitmap so setImageDrawable skips recognition of the
                    // cut-out.
                    imageCropped = true
                    setImageBitmap(Bitmap.createBitmap(bitmap, left, top, width, height))
                }
            }
        }
    }

    private fun getCropHeight(top: Int, currentCrop: RectF, originalHeight: Int): Int {
        val newHeight = currentCrop.bottom - top + cropPadding
        // When the padded bottom would reach the bitmap edge, the height is clamped to the rows
        // that remain below top.
        return if (top + newHeight < originalHeight) newHeight.toInt() else originalHeight - top
    }

    private fun getCropWidth(left: Int, currentCrop: RectF, originalWidth: Int): Int {
        val newWidth = currentCrop.right - left + cropPadding
        return if (left + newWidth < originalWidth) newWidth.toInt() else originalWidth - left
    }

    private fun getCropLeft(currentCrop: RectF): Int {
        return if (currentCrop.left.toInt() - cropPadding >= 0)
            currentCrop.left.toInt() - cropPadding
        else
            0
    }

    private fun getCropTop(currentCrop: RectF): Int {
        // With autoCrop on, the top is fixed at cropPadding pixels from the bitmap's top edge,
        // whatever the rectangle's top is.
        return if (autoCrop) {
            0 + cropPadding
        } else {
            if (currentCrop.top - cropPadding >= 0)
                currentCrop.top.toInt() - cropPadding
            else
                0
        }
    }

    /**
     * onReceiptText and onNoTextFound are called from the background thread in receiveDetections.
     */
    interface Listener {
        fun onReceiptText(text: String)
        fun onNoTextFound()
        fun onCropInvalid()
        fun onBitmapCropped()
    }
}
