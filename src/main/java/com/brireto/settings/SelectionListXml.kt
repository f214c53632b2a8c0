/*
 * Inflates the selection-list layout, or takes a view that is already inflated, and keeps a
 * reference to its item RecyclerView so callers can configure it.
 */
package com.brireto.settings

import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R

class SelectionListXml {

    fun setup(dependency: ActivityAccess): View {
        // The layout is inflated with no parent and not attached, so the caller must add the
        // returned view to a hierarchy.
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.view_selection_list, null, false)
        return setup(view)
    }

    fun setup(view: View): View {
        itemRecycler = view.findViewById(R.id.itemList)
        return view
    }

    /**
     * Only the setup methods assign this, so reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemRecycler: RecyclerView
}
