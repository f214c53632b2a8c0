/*
 * Shows a bottom sheet offering two ways to record mileage, building its layout through
 * BottomSheetXml. Each action dismisses the sheet, then has the host activity, cast to
 * ViewContainer, open either TripAddView or a new TripFormVG with the slide up-down transition.
 */
package com.brireto.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.beltemex.butterfly.views.ViewDependency
import com.brireto.R
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainer
import com.brireto.trip.TripAddView
import com.brireto.trip.TripFormVG

class AddTripSheet : BottomSheetDialogFragment(){

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val xml = BottomSheetXml()

        // The host activity must implement ViewDependency here and ViewContainer in the actions
        // below, or these casts throw.
        val view = xml.setup(this.activity as ViewDependency)


        xml.addActions( listOf(
            BottomSheetAction(R.string.start_mileage_tracking) {
                // Dismissing first closes the sheet before the next view is opened.
                this.dismiss()
                this.activity?.let { (it as ViewContainer).goTo(TripAddView::class.java, BaseViewContainerActivity.slideUpDown) }
            },
            BottomSheetAction(R.string.manual_mileage) {
                this.dismiss()
                this.activity?.let { (it as ViewContainer).goTo(TripFormVG(BriretoVGActivity.vgStack, 0L, null, true), BaseViewContainerActivity.slideUpDown) }
            }
        ))

        xml.cancelButton.setOnClickListener { this.dismiss() }

        return view
    }
}
