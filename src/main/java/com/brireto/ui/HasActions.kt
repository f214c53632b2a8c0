package com.brireto.ui

import android.widget.LinearLayout

/**
 * Placed on an object that can add action views to a layout.
 */
interface HasActions {
    /**
     * Place action views in this linear layout. Does nothing by default.
     */
    fun setupActions(layout: LinearLayout) {

    }
}
