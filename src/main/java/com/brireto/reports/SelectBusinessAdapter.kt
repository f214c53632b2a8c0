/*
 * Binds the business selection list to a ListView, with one CheckBox row per CheckedBusiness.
 * Every user toggle is sent to the presenter. The adapter keeps its own list, which updateList
 * replaces in full on each render. getCount reads that list, so the ArrayAdapter's built-in
 * storage stays empty.
 */
package com.brireto.reports

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import com.brireto.R

class SelectBusinessAdapter(context: Context,
                            val presenter: SelectBusinessesPresenter
) : ArrayAdapter<CheckedBusiness>(context, R.layout.row_item_select) {

    private var checkedBusinesses = ArrayList<CheckedBusiness>()

    override fun getView(
            position: Int,
            view: View?,
            parent: ViewGroup
    ): View {
        val checkedBusiness = checkedBusinesses[position]
        // A recycled row is reused only if it is a CheckBox; otherwise a new row is inflated.
        val checkbox = view as? CheckBox ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.row_item_select,
                        parent, false) as CheckBox
        checkbox.text = checkedBusiness.business.name
        // The old listener is removed before setting isChecked. Otherwise a recycled row would
        // report its previous business to the presenter while it is being bound.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = checkedBusiness.isChecked
        checkbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
                presenter.selectBusiness(checkedBusiness.business.id, isChecked)
            }
        })
        return checkbox
    }

    override fun getCount(): Int = checkedBusinesses.size

    /**
     * Called from the view's render with each new state.
     */
    fun updateList(state: SelectedBusinessState) {
        checkedBusinesses.clear()
        checkedBusinesses.addAll(state.checkedBusinesses)
        notifyDataSetChanged()
    }
}
