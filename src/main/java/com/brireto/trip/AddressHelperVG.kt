/*
 * Builds the address helper view by inflating its layout from the activity context without
 * attaching it to a parent, so the caller decides where it is placed.
 */
package com.brireto.trip

import android.view.LayoutInflater
import android.view.View

import com.google.android.gms.maps.GoogleMap
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.views.ViewGenerator
import com.brireto.R

class AddressHelperVG(val labelResource: Int, val placeholderResource: Int, val getMap: () -> GoogleMap?) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View = LayoutInflater.from(dependency.context).inflate(R.layout.view_address_helper, null, false).apply {

    }

    companion object {
        val FAVORITE_APPEND = " (Favorite)"
    }
}
