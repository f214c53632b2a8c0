/*
 * Glide listener that turns off the adapter listener's loading indicator once an image request
 * ends, whether it succeeded or failed.
 */
package com.brireto.expense.smartmatchreceipt

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.lang.ref.WeakReference

internal class ImageLoadCallback(listener: ReceiptAdapter.ReceiptAdapterListener?) : RequestListener<Drawable> {

    /**
     * Held weakly so a pending image load does not keep the listener alive; once it is collected,
     * get() returns null and the call is skipped.
     */
    private val listener = WeakReference<ReceiptAdapter.ReceiptAdapterListener?>(listener)

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        listener.get()?.loading(false)
        // Returning false lets Glide go on with its default handling and update the target itself.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        listener.get()?.loading(false)
        return false
    }
}
