/*
 * Glide bitmap transformation that caps image height at 1000 pixels and scales the width by the
 * same aspect ratio, so shorter images pass through untouched. The Glide path never recycles the
 * source, while the public transform(source) recycles it once a scaled copy has replaced it.
 */
package com.brireto.expense

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlin.math.roundToInt

internal class ScaleTransform : BitmapTransformation() {
    /**
     * outWidth and outHeight play no part here; only the 1000-pixel height cap applies.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return transform(toTransform, false)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // A constant key, so every result of this transformation shares the same cache-key
        // contribution.
        messageDigest.update(ID_BYTES)
    }

    /**
     * After this call, callers must not use source if a scaled copy was returned, because it has
     * been recycled.
     */
    fun transform(source: Bitmap): Bitmap {
        return transform(source, true)
    }

    private fun transform(source: Bitmap, recycleSource: Boolean): Bitmap {
        var bitmap: Bitmap = source
        val mHeight = 1000
        if (source.height > mHeight) {
            // Example: 3000x4000 gives a ratio of 0.75, so the output is 750x1000; passing false
            // to createScaledBitmap turns off filtering.
            val ratio = source.width * 1.0f / (source.height * 1.0f)
            val width = (mHeight * ratio).roundToInt()
            bitmap = Bitmap.createScaledBitmap(source, width, mHeight, false)
        }
        // When requested, the source is recycled only when a new scaled bitmap replaced it.
        if (recycleSource && bitmap != source) {
            source.recycle()
        }
        return bitmap
    }

    companion object {
        const val ID = "com.brireto.glidetransform.ScaleTransform"
        val ID_BYTES = ID.toByteArray()
    }
}
