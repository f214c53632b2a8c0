package com.brireto.expense.receipt

import android.graphics.Rect
import android.graphics.RectF

/**
 * Each side rounded to the nearest pixel.
 */
fun RectF.toRect(): Rect = Rect().also { round(it) }

fun Rect.toRectF(): RectF = RectF(this)
