/*
 * RecyclerView adapter that shows each receipt's image in a TouchImageView, loading it with Glide
 * and limiting its size through MaxSizeTransformation with viewWidth. Binding a row turns the
 * listener's loading indicator on, and the shared ImageLoadCallback turns it off when Glide
 * finishes. Binding the last row asks the listener to pullMore(), which drives paging.
 * updateList() swaps in the new contents and dispatches the computed diff.
 */
package com.brireto.expense.smartmatchreceipt

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.library.MaxSizeTransformation
import com.brireto.realm.UnclassifiedReceipt
import com.brireto.ui.TouchImageView

class ReceiptAdapter(
    private val listener: ReceiptAdapterListener?,
    private val viewWidth: Int,
    private val authToken: String
) : RecyclerView.Adapter<ReceiptViewHolder>() {

    /**
     * Adapter's own copy of the items; updateList() copies the given list into it instead of
     * keeping a reference.
     */
    private val receiptList = arrayListOf<UnclassifiedReceipt>()
    private val imageLoadCallback = ImageLoadCallback(listener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_receipt_pager, parent, false)
        return ReceiptViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
        val receipt = receiptList[position]
        // The item layout's root view must be a TouchImageView, or this cast throws.
        val imageView = holder.itemView as TouchImageView
        // Email receipts get the app background colour, while all other receipts get black.
        if (UnclassifiedReceipt.isEmailReceipt(receipt)) {
            imageView.setBackgroundResource(R.color.backgroundColor)
        } else {
            imageView.setBackgroundResource(android.R.color.black)
        }
        listener?.loading(true)
        // Email receipt images need the auth token sent along
        if (receipt.imageUrl.contains("email-receipts")) {
            // GlideUrl sends the Authorization header with the request through LazyHeaders.
            val url = GlideUrl(
                receipt.imageUrl,
                LazyHeaders.Builder().addHeader("Authorization", authToken).build()
            )
            GlideApp.with(holder.itemView)
                .load(url)
                .transform(MaxSizeTransformation(viewWidth, null))
                .addListener(imageLoadCallback)
                .into(imageView)
        } else {
            GlideApp.with(holder.itemView)
                .load(receipt.imageUrl)
                .transform(MaxSizeTransformation(viewWidth, null))
                .addListener(imageLoadCallback)
                .into(imageView)
        }
        // Runs each time the last position is bound, so pullMore() can fire again when that row is
        // rebound.
        if (position == receiptList.size - 1) {
            listener?.pullMore()
        }
    }

    override fun getItemCount(): Int {
        return receiptList.size
    }

    fun updateList(updatedList: List<UnclassifiedReceipt>) {
        // The diff must be computed before receiptList is cleared, because the callback reads the
        // old list by reference and would otherwise see it empty.
        val diff = DiffUtil.calculateDiff(UnclassifiedReceiptDiff(receiptList, updatedList))
        receiptList.clear()
        receiptList.addAll(updatedList)
        // Dispatching after the list is replaced means the notified positions already match the
        // new contents.
        diff.dispatchUpdatesTo(this)
    }

    interface ReceiptAdapterListener {
        fun loading(loading: Boolean)
        fun pullMore()
    }
}
