/*
 * Draws a rectangle outline in the brand blue. Callers move it by assigning rect, whose setter
 * invalidates the view so the next draw uses the new bounds.
 */
package com.brireto.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.brireto.R
import com.brireto.expense.receipt.toRect

class CropRectView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var rect = RectF(0f, 0f, 0f, 0f)
        set(value){
            field = value
            invalidate()
        }

    lateinit var linePaint: Paint
    lateinit var pointPaint: Paint

    init {
        initPaints()
    }

    private fun initPaints() {
        linePaint = Paint()
        linePaint.color = ContextCompat.getColor(context, R.color.briretoBlue)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 4f

        pointPaint = Paint()
        pointPaint.color = ContextCompat.getColor(context, R.color.personalColorSemiTransparent)
        pointPaint.style = Paint.Style.FILL
    }

    /**
     * The outline is drawn after super so it sits on top. A null canvas draws nothing, and the 4px
     * stroke straddles the rect's edges.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        canvas?.drawRect(rect.toRect(), linePaint)
    }
}
