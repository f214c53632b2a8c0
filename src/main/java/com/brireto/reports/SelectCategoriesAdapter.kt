/*
 * Binds the category selection list to a ListView, with one CheckBox row per CheckedCategory. A
 * click calls presenter.toggleCategory, which builds a new state; the view then renders it and
 * hands the categories to updateList. The adapter keeps its own list, so the ArrayAdapter's
 * built-in storage is not used.
 */
package com.brireto.reports

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import com.brireto.R

internal class SelectCategoriesAdapter(
        context: Context, val presenter: SelectCategoriesPresenter
) : ArrayAdapter<CheckedCategory>(context, R.layout.row_item_select) {

    val checkedCats = mutableListOf<CheckedCategory>()

    override fun getCount(): Int = checkedCats.size

    override fun getView(position: Int, row: View?, parent: ViewGroup): View {
        val view = row ?: LayoutInflater
                .from(parent.context)
                .inflate(R.layout.row_item_select, parent, false)
        val checkBox = view as CheckBox
        val cat = checkedCats[position]
        checkBox.isChecked = cat.isChecked
        checkBox.text = cat.category.name
        // A click listener is used so that setting isChecked while binding does not reach the
        // presenter. Rebinding replaces the listener, so a recycled row toggles its current
        // category.
        checkBox.setOnClickListener({
            presenter.toggleCategory(cat.category.id)
        })
        return view
    }

    fun updateList(cats: List<CheckedCategory>) {
        checkedCats.clear()
        checkedCats.addAll(cats)
        notifyDataSetChanged()
    }
}
