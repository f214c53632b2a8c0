/*
 * Shows a list of businesses, each with a checkbox, plus an "all" checkbox, and returns the picked
 * business to the caller as an activity result. The view wraps each stored business in a
 * CheckedBusiness and hands the list to SelectBusinessesPresenter, which owns the selection state.
 * Each presenter change comes back through render, which updates the "all" checkbox and the
 * adapter. The first selection comes from the arguments bundle and is applied after the presenter
 * has rendered its starting state.
 */
package com.brireto.reports

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.dataproviders.localstorage.BusinessRealmStorage

class ReportsSelectBusinessesView(
        context: Context,
        container: ViewContainer,
        arguments: Bundle
) : BaseContainedView(context, container, arguments), SelectBusinessesView {

    val presenter: SelectBusinessesPresenter
    val listView: ListView
    // -9223372036854775807L means "all businesses"
    var selectedBusiness: Long = -9223372036854775807L

    companion object {
        const val EXTRA_SELECTED_BUSINESS = "com.brireto.EXTRA_SELECTED_BUSINESS"
    }

    init {
        inflate(context, R.layout.view_reports_select_businesses, this)
        val businesses = BusinessRealmStorage(container.realm)
                .items.map { CheckedBusiness(it) }
        // A missing extra falls back to the all value, so the screen then opens with every
        // business selected.
        selectedBusiness = mArguments.getLong(EXTRA_SELECTED_BUSINESS, -9223372036854775807L)
        presenter = SelectBusinessesPresenter(this, businesses)
        listView = findViewById<ListView>(R.id.list_businesses)
        findViewById<TextView>(R.id.title).setText(R.string.label_businesses)
        listView.adapter = SelectBusinessAdapter(context, presenter)
        val doneBtn = findViewById<View>(R.id.button_done)
        // The done button replies with RESULT_OK and the chosen id, then finishes.
        doneBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = createSelectedBusinessesIntent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        val allCheckbox = findViewById<CheckBox>(R.id.checkbox_all)
        allCheckbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
                presenter.allChecked(isChecked)
            }
        })
        presenter.start()
        // The id from the arguments is checked through the presenter, so the usual render path
        // builds the first list.
        if (selectedBusiness == -9223372036854775807L) {
            presenter.allChecked(true)
        } else {
            presenter.selectBusiness(selectedBusiness, true)
        }
    }

    override fun render(state: SelectedBusinessState) {
        val allCheckbox = findViewById<CheckBox>(R.id.checkbox_all)
        // Setting isChecked fires the listener set up in init, but presenter.allChecked does
        // nothing when the value already equals state.allSelected, so no render loop starts.
        allCheckbox.isChecked = state.allSelected

        val adapter = listView.adapter as SelectBusinessAdapter
        adapter.updateList(state)
    }

    /**
     * The result is one Long: the all value when everything is selected, otherwise the first
     * checked business id, or 0 when none is checked.
     */
    private fun createSelectedBusinessesIntent(): Intent {
        val selectedBusiness = presenter.getSelectedResult()
        val intent = Intent()
        intent.putExtra(EXTRA_SELECTED_BUSINESS, selectedBusiness)
        return intent
    }

}
