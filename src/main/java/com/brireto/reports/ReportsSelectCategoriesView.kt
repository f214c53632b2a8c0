/*
 * Shows a category picker and returns the ids of the checked categories to the caller as a
 * LongArray activity result. The presenter starts with every category checked and is then given
 * the ids from the arguments. It re-renders on each resume. Each presenter change comes back
 * through render, which refreshes the "all" checkbox and the adapter. The checked ids are saved
 * with the view's instance state and restored through presenter.updateSelections.
 */
package com.brireto.reports

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.dataproviders.localstorage.CategoryRealmStorage

class ReportsSelectCategoriesView(
        context: Context,
        container: ViewContainer,
        arguments: Bundle
) : BaseContainedView(context, container, arguments), SelectCategoryView {

    companion object {
        const val EXTRA_SELECTED_CATEGORIES = "com.brireto.SELECTED_CATEGORIES"
    }

    val listView: ListView
    val allCheckBox: CheckBox
    val presenter: SelectCategoriesPresenter
    val titleText : TextView
    var idArray: LongArray

    init {
        inflate(context, R.layout.view_select_categories, this)
        // A missing extra becomes an empty array, which is still passed to selectCategories at the
        // end of init.
        idArray = mArguments.getLongArray(ReportsSelectCategoriesView.EXTRA_SELECTED_CATEGORIES)
                ?: longArrayOf()
        listView = findViewById<ListView>(R.id.list_categories)
        allCheckBox = findViewById<CheckBox>(R.id.checkbox_all)
        titleText = findViewById<TextView>(R.id.title)
        titleText.setText(R.string.label_select_categories)
        val realm = container.realm
        val storage = CategoryRealmStorage(realm)
        val categories = storage.items


        presenter = SelectCategoriesPresenter(
                this,
                categories
        )


        // A click listener is used here, not a checked-change listener, so setting isChecked in
        // render never calls back into the presenter.
        allCheckBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.toggleAllChecked()
            }
        })

        listView.adapter = SelectCategoriesAdapter(context, presenter)
        val doneBtn = findViewById<View>(R.id.button_done)
        doneBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // selectedResult holds only the checked ids, and it is an empty array when nothing
                // is checked.
                val idArray = presenter.selectedResult
                val intent = Intent()
                intent.putExtra(ReportsSelectCategoriesView.EXTRA_SELECTED_CATEGORIES,
                        idArray)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        // This runs after the adapter is attached, so the render it triggers can fill the list.
        presenter.selectCategories(idArray)
    }

    override fun onResume() {
        super.onResume()
        presenter.start()
    }

    override fun render(state: SelectCategoryState) {
        // This takes the ids of every category in the rendered state, whether checked or not.
        idArray = state.getCategories().map { it.category.id }.toLongArray()
        allCheckBox.isChecked = state.isAllChecked
        (listView.adapter as SelectCategoriesAdapter).updateList(state.getCategories())
    }

    /**
     * The superclass state is stored under "super" next to the checked ids, and
     * onRestoreInstanceState reads both with the same keys.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putLongArray("selectedIds", presenter.selectedResult)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast expects the Bundle built by onSaveInstanceState.
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        val selectedIds = bundle.getLongArray("selectedIds")
        updateChecked(selectedIds)
    }

    private fun updateChecked(selectedIds: LongArray?) {
        presenter.updateSelections(selectedIds)
    }

    override fun onDestroy() {

    }


}
