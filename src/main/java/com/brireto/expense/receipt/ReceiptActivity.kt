package com.brireto.expense.receipt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.provider.MediaStore
import com.brireto.R

/**
 * Returns bitmap rotated by the amount specified in degrees
 */
fun Bitmap.rotateImage(degrees: Int): Bitmap {
    val matrix = Matrix()
    val nw = this.width
    val nh = this.height
    // The rotation is about the origin. createBitmap fits the output to the rotated bounds, so 90
    // degrees swaps width and height. Filtering smooths the result.
    matrix.postRotate(degrees.toFloat())
    return Bitmap.createBitmap(this, 0, 0, nw, nh, matrix, true)
}

/**
 * @return intent to start gallery picker
 */
fun Activity.getGalleryIntent() =
        Intent.createChooser(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getString(R.string.select_image))
