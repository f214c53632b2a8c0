/*
 * Plain holder; the adapter casts its itemView straight to the image view.
 */
package com.brireto.expense.smartmatchreceipt

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ReceiptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
