/*
 * Draws a set of graphics over a camera preview, scaling their preview coordinates to this view's
 * size. Graphics can be added or cleared from any thread under a single lock. onDraw holds the
 * same lock while drawing, so the set never changes mid-draw, and each change posts an invalidate.
 * setCameraInfo supplies the preview size that the scale factors depend on.
 */
package com.brireto.expense.receipt

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view over the camera preview that draws graphics given in preview coordinates, scaled to the
 * view. The app only uses the back camera, so nothing is mirrored.
 */
class GraphicOverlay<T : GraphicOverlay.Graphic> @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : View(context, attrs) {

    private val lock = Any()
    private val graphics = HashSet<T>()
    private var previewWidth = 0
    private var previewHeight = 0

    /**
     * Subclasses draw themselves using translateX and translateY, which read the owning overlay's
     * current scale at call time.
     */
    abstract class Graphic(private val overlay: GraphicOverlay<*>) {

        abstract fun draw(canvas: Canvas)

        abstract fun contains(x: Float, y: Float): Boolean

        fun translateX(x: Float): Float = x * overlay.widthScale

        fun translateY(y: Float): Float = y * overlay.heightScale

        fun postInvalidate() {
            overlay.postInvalidate()
        }
    }

    private val widthScale: Float
        get() = if (previewWidth > 0) width.toFloat() / previewWidth else 1f

    private val heightScale: Float
        get() = if (previewHeight > 0) height.toFloat() / previewHeight else 1f

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: T) {
        synchronized(lock) { graphics.add(graphic) }
        postInvalidate()
    }

    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            graphics.forEach { it.draw(canvas) }
        }
    }
}
