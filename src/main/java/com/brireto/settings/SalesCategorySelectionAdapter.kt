/*
 * Shows sales categories by name in the shared selection adapter, which receives the selection
 * callback.
 */
package com.brireto.settings

import com.brireto.realm.SalesCategory

class SalesCategorySelectionAdapter(list: List<SalesCategory>, onItemSelected: (SalesCategory) -> Unit) : DataSelectionAdapter<SalesCategory>(list, onItemSelected) {
    override fun displayString(item: SalesCategory): String = item.name
}
