/*
 * Wraps a Business with a checked flag that starts false, so it can serve as a Checkable item in a
 * selection list.
 */
package com.brireto.reports

import android.widget.Checkable
import com.brireto.realm.Business

class CheckedBusiness(val business: Business) : Checkable {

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
}
