/*
 * Splits a receipt image that Glide has loaded into two halves for a queue row, or shows
 * placeholder images when the load fails. Both callbacks hand their work to the row through post,
 * hide the row's progress spinner and return true, so Glide itself never puts the loaded drawable
 * into the target view.
 */
package com.brireto.expense.smartmatchqueue

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.brireto.library.Utils
import kotlin.math.roundToInt

class GlideListener(
        private val item: QueueMatchItem
): RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        item.post{
            item.receiptProgress.visibility = View.GONE
            item.showDefaultImages()
        }
        return true
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        item.post {
            item.receiptProgress.visibility = View.GONE

            // Only bitmap-backed drawables are split; any other drawable leaves both halves blank
            // once the spinner is hidden.
            val bitmap = (resource as? BitmapDrawable)?.bitmap
            bitmap?.let {
                // Wide images are scaled down to a quarter before splitting
                val scalePercentage: Float = if(bitmap.width > 1000) 0.25f else 1f
                // For a 2000 x 3000 image the factor is 0.25, giving 500 x 750; a width of exactly
                // 1000 keeps the original size.
                val newWidth = (bitmap.width * scalePercentage).roundToInt()
                val newHeight = (bitmap.height * scalePercentage).roundToInt()

                val smallerImage = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)

                val top = Utils.transformTopReceipt(smallerImage)
                top?.let {
                    item.topBitmap = top
                    item.topReceipt.setImageBitmap(item.topBitmap)
                    // receiptY is in unscaled pixels, so it gets the same factor: 1200 becomes
                    // 300, and a negative result is clamped to 0 on the next line.
                    val receiptY = (item.receiptY * scalePercentage).roundToInt()
                    val bottom = Utils.transformBottomReceipt(smallerImage, if (receiptY < 0) 0 else receiptY)
                    bottom?.let {
                        item.bottomBitmap = bottom
                        item.bottomReceipt.setImageBitmap(item.bottomBitmap)
                        item.topReceipt.scaleType = ImageView.ScaleType.CENTER_CROP
                        item.bottomReceipt.scaleType = ImageView.ScaleType.CENTER_CROP

                        // createScaledBitmap may return the source bitmap when the size is
                        // unchanged, so only a distinct copy is recycled, leaving the bitmap Glide
                        // handed in untouched.
                        if(smallerImage != bitmap){
                            smallerImage.recycle()
                        }
                    }
                }
            }
        }
        return true
    }
}
