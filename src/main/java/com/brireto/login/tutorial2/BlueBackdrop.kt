/*
 * Paints a solid colour shape whose top edge is a shallow dome: an oval wider than the view lies
 * across the top, and a rectangle fills from the oval's middle to the bottom.
 */
package com.brireto.login.tutorial2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.brireto.R

class BlueBackdrop : View {


    private val colorPrimaryDark = ContextCompat.getColor(context, R.color.briretoBlue)
    private val paint = Paint().apply {
        color = colorPrimaryDark
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = resources.displayMetrics.density // 1dp
    }

    /**
     * Oval height; the oval also reaches 32dp past each side, so its steep ends fall outside the
     * view.
     */
    private val curveHeight = resources.displayMetrics.density * 120
    private val thirtyTwoDp = resources.displayMetrics.density * 32

    private val rect = Rect()
    private val arcRect = RectF()

    constructor(context: Context?) : super(context)
    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        arcRect.left = -1f * thirtyTwoDp
        arcRect.top = 0f
        arcRect.right = width + thirtyTwoDp
        arcRect.bottom = curveHeight

        // The rectangle starts at half the oval's height, its widest row, so the fills meet
        // without a gap; at density 2 the oval spans 0 to 240px and the rectangle starts at 120px.
        if (rect.isEmpty) {
            rect.left = 0
            rect.right = width
            rect.top = (curveHeight * 0.5f).toInt()
            rect.bottom = height
        }

        canvas?.apply {
            // A full 360-degree sweep with the fill style paints the whole oval.
            drawArc(arcRect, 360f, 360f, false, paint)
            drawRect(rect, paint)
        }
    }
}
