/*
 * Selection list of categories, each shown by its name, passing the tapped category to
 * onItemSelected.
 */
package com.brireto.settings

import com.brireto.realm.Category

class CategorySelectionAdapter(list: List<Category>, onItemSelected:(Category)->Unit): DataSelectionAdapter<Category>(list, onItemSelected) {
    override fun displayString(item: Category): String = item.name
}
