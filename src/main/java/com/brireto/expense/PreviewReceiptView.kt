/*
 * Shows a receipt image whose URL comes from the construction arguments. Each time the view
 * resumes, Glide loads the URL through ScaleTransform while a progress indicator is visible. The
 * request targets glideTarget, but the listener hands the loaded drawable to the zoomable
 * TouchImageView and reports it as handled. The back button finishes the view.
 */
package com.brireto.expense

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.ui.TouchImageView

class PreviewReceiptView : BaseContainedView {

    /**
     * This constructor leaves receiptUrl empty, so onResume loads nothing.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * An empty value means there is no receipt, and loading is skipped.
     */
    private var receiptUrl = ""

    // The layout has to be inflated before the views below are looked up
    init {
        // Kotlin runs initializers in source order, so this block must stay above the view
        // properties, or their non-null lookups fail.
        inflate(context, R.layout.view_preview_receipt, this)
    }

    private val imageView: TouchImageView = findViewById<TouchImageView>(R.id.crop_view)
    private val glideTarget: ImageView = findViewById<ImageView>(R.id.glideTarget)

    constructor(context: Context, container: ViewContainer, arguments: Bundle?) : super(context, container, arguments) {
        // A missing Bundle and a missing key both yield an empty URL.
        receiptUrl = arguments?.getString(EXTRA_RECEIPT_URL, "") ?: ""

        findViewById<View>(com.beltemex.butterfly.maps.R.id.back).setOnClickListener({ backClicked() })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the image is requested again each time.
        if(receiptUrl.isNotEmpty()){
            showProgress(true)
            val request: RequestBuilder<Drawable> = GlideApp.with(context)
                    .load(receiptUrl)
                    .transform(ScaleTransform())
                    .addListener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            showProgress(false)
                            // Returning false lets Glide go on with its normal failure handling
                            // for glideTarget.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            showProgress(false)

                            resource?.let {
                                imageView.setImageDrawable(resource)
                            }
                            // Returning true tells Glide the resource is consumed, so glideTarget
                            // is not given the drawable, and it shows only in imageView.
                            return true
                        }
                    })

            // into starts the request, and glideTarget supplies the target size and binding.
            request.into(glideTarget)
        }
    }

    private fun backClicked() {
        finish()
    }

    private fun showProgress(show: Boolean) {
        if (show) {
            // The progress view is looked up on each call. GONE removes it from the layout rather
            // than just hiding it.
            findViewById<View>(R.id.receipt_progress).visibility = View.VISIBLE
        }else{
            findViewById<View>(R.id.receipt_progress).visibility = View.GONE
        }
    }

    companion object {

        /**
         * Bundle key under which the receipt URL is passed.
         */
        const val EXTRA_RECEIPT_URL = "com.brireto.EXTRA_RECEIPT_URL"
    }


}
