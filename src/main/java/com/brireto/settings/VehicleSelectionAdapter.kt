/*
 * Lists vehicles for selection, labelling each row with its name.
 */
package com.brireto.settings

import com.brireto.realm.Vehicle

class VehicleSelectionAdapter(list: List<Vehicle>, onItemSelected: (Vehicle) -> Unit) : DataSelectionAdapter<Vehicle>(list, onItemSelected) {

    override fun displayString(item: Vehicle): String {
        return item.name
    }
}
