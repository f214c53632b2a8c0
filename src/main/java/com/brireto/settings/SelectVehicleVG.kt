/*
 * Presents the vehicles from the vehicle data manager as a selection list and hands the tapped
 * vehicle to onVehicleSelected. It works the same way as the category pickers.
 */
package com.brireto.settings

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.datamanagers.VehicleDataManager
import com.brireto.realm.Vehicle

class SelectVehicleVG(val onVehicleSelected: (Vehicle)->Unit, val dismiss:(()-> Unit)? = null): BriretoViewGenerator() {

    override fun generate(dependency: ActivityAccess): View {
        val xml = SelectionListXml()
        val s = BriretoApplication.getRealm(dependency.context)
        val listItems = s.copyFromRealm(VehicleDataManager(dependency.context, s).list)
        val v = xml.setup(dependency)
        // Closing comes first, through dismiss or else the back press, and the selection callback
        // follows.
        xml.itemRecycler.adapter = VehicleSelectionAdapter(listItems){
            if (dismiss != null) {
                dismiss.invoke()
            } else {
                dependency.activity?.onBackPressed()
            }
            onVehicleSelected(it)
        }
        xml.itemRecycler.layoutManager = LinearLayoutManager(v.context)
        return v
    }

}
