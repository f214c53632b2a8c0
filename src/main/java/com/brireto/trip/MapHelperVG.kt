/*
 * Builds a titled screen with actions that offers start and end address helpers and reports the
 * chosen addresses and coordinates through onResult. Its view is only an empty FrameLayout. Both
 * helpers get a lambda that reads existingMap each time it is called, so they see whatever map is
 * set at that moment.
 */
package com.brireto.trip

import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.views.ViewGenerator
import com.brireto.R
import com.brireto.ui.HasActions
import com.brireto.ui.HasTitle

class MapHelperVG(
        startText: String = "",
        endText: String = "",
        startLocation: LatLng? = null,
        endLocation: LatLng? = null,
        val onResult: (Result) -> Unit
) : ViewGenerator(), HasActions, HasTitle {

    override fun getTitle(resources: Resources): String = resources.getString(R.string.label_map_helper)

    /**
     * Null until a map is assigned. The helpers' lambdas return this value as it is when they are
     * called.
     */
    private var existingMap: GoogleMap? = null

    override fun generate(dependency: ActivityAccess): View {
        return FrameLayout(dependency.context)
    }

    /**
     * Both locations are non-null, so a Result can only be built once both ends have coordinates.
     */
    data class Result(val startText: String, val startLocation: LatLng, val endText: String, val endLocation: LatLng)

    /**
     * The lambda re-reads existingMap on every call instead of copying it when the helper is
     * created.
     */
    val start =
            AddressHelperVG(R.string.label_start, R.string.prompt_enter_starting_address) {
                existingMap
            }
    val end =
            AddressHelperVG(R.string.label_end, R.string.prompt_enter_ending_address) {
                existingMap
            }
}
