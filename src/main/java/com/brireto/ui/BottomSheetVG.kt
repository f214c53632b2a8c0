/*
 * Produces the shared bottom sheet as a generated view, with a title and the given actions; both
 * the cancel button and a tap on the root trigger the activity's back press.
 */
package com.brireto.ui

import android.view.View
import com.beltemex.butterfly.views.ViewDependency
import com.brireto.BriretoViewGenerator

class BottomSheetVG(val titleRes: Int, private val actions: List<BottomSheetAction>): BriretoViewGenerator(){

    override fun generate(dependency: ViewDependency): View {
        val xml = BottomSheetXml()

        val view = xml.setup(dependency)

        xml.setTitle(titleRes)

        xml.addActions(actions)

        xml.cancelButton.setOnClickListener { dependency.activity?.onBackPressed() }
        xml.rootView.setOnClickListener { dependency.activity?.onBackPressed() }

        return view
    }
}
