/*
 * Lists plain strings for selection, showing each one unchanged.
 */
package com.brireto.settings

class VendorSelectionAdapter(list: List<String>, onItemSelected: (String) -> Unit) : DataSelectionAdapter<String>(list, onItemSelected) {

    override fun displayString(item: String): String {
        return item
    }
}
