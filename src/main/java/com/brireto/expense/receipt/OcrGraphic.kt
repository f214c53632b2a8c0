/*
 * Computes, at construction, the union of all TextBlock bounding boxes and draws it as a padded
 * outline on a GraphicOverlay, reporting the drawn screen-space rectangle to an optional listener
 * on every draw. The stroke Paint is shared through the companion object, created by the first
 * instance and reused by later ones. A null or empty block array yields an empty box, so draw
 * neither paints nor reports anything.
 */
package com.brireto.expense.receipt

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.SparseArray
import com.google.android.gms.vision.text.TextBlock

/**
 * Graphic instance for rendering the combined bounding box of TextBlocks within an associated graphic
 * overlay view.
 */
class OcrGraphic(overlay: GraphicOverlay<*>,
                 blocks: SparseArray<TextBlock>?,
                 private val density: Float,
                 private val listener: Listener?) : GraphicOverlay.Graphic(overlay) {
    interface Listener {
        /**
         * @param rect the bounding box of all the text
         */
        fun onTextBoxUpdate(rect: RectF)
    }

    /**
     * Union box in the coordinates of the detected blocks, fixed once init finishes; draw copies
     * it instead of changing it.
     */
    private val textBox: RectF
    var id = 0

    companion object {
        private val TEXT_COLOR = Color.parseColor("#00a7f9")
        /**
         * Lazily created so every instance shares one Paint object.
         */
        private var sRectPaint: Paint? = null
    }

    init {
        if (sRectPaint == null) {
            sRectPaint = Paint().also {
                it.color = TEXT_COLOR
                it.style = Paint.Style.STROKE
                it.strokeWidth = 4.0f
            }
        }

        // SparseArray keys can have gaps, so entries are reached by index through keyAt rather
        // than by key.
        val boundingBoxes =
                blocks?.takeIf {it.size() > 0}?.run {
                    (0 until size()).map {
                        val textBlock = this[this.keyAt(it)]
                        RectF(textBlock.boundingBox)
                    }
                } ?: emptyList()
        textBox =
                if (boundingBoxes.isEmpty()) {
                    RectF()
                } else {
                    // The union takes the smallest left and top and the largest right and bottom,
                    // e.g. boxes (10,20,50,40) and (30,5,80,35) give (10,5,80,40).
                    RectF(boundingBoxes.minBy(RectF::left)!!.left,
                            boundingBoxes.minBy(RectF::top)!!.top,
                            boundingBoxes.maxBy(RectF::right)!!.right,
                            boundingBoxes.maxBy(RectF::bottom)!!.bottom)
                }
        // Asks the overlay to redraw so the new box appears.
        postInvalidate()
    }

    /**
     * Draws the combined bounding box of the TextBlocks, padded by 8 density units on each side,
     * and reports the drawn box to the listener.
     */
    override fun draw(canvas: Canvas) {
        if (textBox.isEmpty) {
            return
        } else {
            val rect = RectF(textBox)
            // translateX and translateY map each edge into view coordinates, then 8 density units
            // of padding are added outward, e.g. 16 pixels per side at density 2.
            rect.left = translateX(rect.left) - 8 * density
            rect.top = translateY(rect.top) - 8 * density
            rect.right = translateX(rect.right) + 8 * density
            rect.bottom = translateY(rect.bottom) + 8 * density
            val rectPaint = sRectPaint
            if (rectPaint != null) {
                canvas.drawRect(rect, rectPaint)
            }

            // The listener receives the padded, translated box, not the raw union.
            listener?.onTextBoxUpdate(rect)
        }
    }

    /**
     * Never reports a hit, whatever the coordinates.
     */
    override fun contains(x: Float, y: Float): Boolean {
        return false
    }
}
