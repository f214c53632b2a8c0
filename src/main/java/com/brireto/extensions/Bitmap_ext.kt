/*
 * Shrinks a bitmap so its longer side fits the matching limit, keeping the aspect ratio. It
 * reports the scale factor to an optional listener and recycles the source when a new bitmap is
 * made.
 */
package com.brireto.extensions

import android.graphics.Bitmap

import com.brireto.library.MaxSizeTransformation

import kotlin.math.roundToInt

fun Bitmap.scaleTransform(widthMax: Int, heightMax: Int, scaleListener: MaxSizeTransformation.ScaleListener?): Bitmap =
    if (width > height) {
        if (width > widthMax) {
            val scale = (widthMax * 1f) / (width * 1f)
            scaleListener?.bitmapScale(scale)
            val bitmap = Bitmap.createScaledBitmap(this, (width * scale).roundToInt(), (height * scale).roundToInt(), false)
            // After a scaled copy is returned, the receiver is recycled and must not be used.
            if (bitmap != this) recycle()
            bitmap
        } else this
    } else {
        if (height > heightMax) {
            val scale = (heightMax * 1f) / (height * 1f)
            scaleListener?.bitmapScale(scale)
            val bitmap = Bitmap.createScaledBitmap(this, (width * scale).roundToInt(), (height * scale).roundToInt(), false)
            if (bitmap != this) recycle()
            bitmap
        } else this
    }
