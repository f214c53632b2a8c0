/*
 * Plain view holder for one device row; DeviceAdapter looks up the child views on each bind.
 */
package com.brireto.taxbotvoice.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DeviceHolder(itemView: View): RecyclerView.ViewHolder(itemView)
