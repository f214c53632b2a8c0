package com.brireto.library

import android.graphics.Bitmap

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.brireto.extensions.scaleTransform

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Shrinks a loaded bitmap so its width stays within maxWidth and its height within MAX_SIZE,
 * keeping the aspect ratio, and reports the scale used.
 */
class MaxSizeTransformation @JvmOverloads constructor(
        private val maxWidth: Int = MAX_SIZE,
        private val scaleListener: ScaleListener? = null
) : BitmapTransformation() {

    interface ScaleListener {
        fun bitmapScale(scale: Float)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        if (toTransform.width <= maxWidth && toTransform.height <= MAX_SIZE) return toTransform
        // scaleTransform recycles the bitmap it shrinks, and Glide pools its own bitmap afterwards,
        // so the shrinking works on a copy.
        return toTransform.copy(toTransform.config ?: Bitmap.Config.ARGB_8888, false)
                .scaleTransform(maxWidth, MAX_SIZE, scaleListener)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Charsets.UTF_8))
        messageDigest.update(ByteBuffer.allocate(4).putInt(maxWidth).array())
    }

    override fun equals(other: Any?): Boolean = other is MaxSizeTransformation && other.maxWidth == maxWidth

    override fun hashCode(): Int = ID.hashCode() * 31 + maxWidth

    companion object {
        private const val MAX_SIZE = 2048
        private const val ID = "com.brireto.library.MaxSizeTransformation"
    }
}
