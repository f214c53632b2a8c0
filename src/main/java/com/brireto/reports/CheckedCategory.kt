/*
 * Pairs a Category with a checked flag that starts false, and implements Checkable so list
 * selection can set or toggle it.
 */
package com.brireto.reports

import android.widget.Checkable
import com.brireto.realm.Category

class CheckedCategory(val category: Category) : Checkable {

    private var checked: Boolean = false

    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        checked = !checked
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    override fun toString(): String {
        // A checked category named Food prints as "Food: true".
        return category.name + ": " + isChecked
    }
}
