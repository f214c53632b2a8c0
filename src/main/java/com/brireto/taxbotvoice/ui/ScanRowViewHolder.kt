/*
 * Plain view holder for one scan-result row; it adds nothing to RecyclerView.ViewHolder.
 */
package com.brireto.taxbotvoice.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ScanRowViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
