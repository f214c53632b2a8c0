/*
 * Selection list of businesses, each shown by its name, passing the tapped business to
 * onItemSelected.
 */
package com.brireto.settings

import com.brireto.realm.Business

class BusinessSelectionAdapter(list: List<Business>, onItemSelected:(Business)->Unit): DataSelectionAdapter<Business>(list, onItemSelected) {
    override fun displayString(item: Business): String = item.name
}
