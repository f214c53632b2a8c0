/*
 * Keeps a SelectCategoryState that starts with every category checked and the all flag set to
 * true. Each action swaps in a new state from the matching SelectCategoryState method and then
 * calls view.render. selectedResult reads the current state without changing it.
 */
package com.brireto.reports

import com.brireto.realm.Category

class SelectCategoriesPresenter(
        val view: SelectCategoryView,
        cats: List<Category>
) {

    private var state: SelectCategoryState

    init {
        val checkedCats = cats.map {
            CheckedCategory(it).apply {
                isChecked = true
            }
        }

        state = SelectCategoryState(checkedCats, true)

    }

    fun start() {
        view.render(state)
    }

    fun getCategory(position: Int): CheckedCategory {
        return state.getCategories()[position]
    }

    /**
     * Gives an empty array when nothing is checked. For example, with categories 3, 5 and 7 where
     * only 3 and 5 are checked, it returns [3, 5].
     */
    val selectedResult: LongArray
        get() {
            val checked = state.getCategories().filter { it.isChecked }
            var idArray = longArrayOf()
            if (checked.isNotEmpty()) {
                idArray = checked.map { it.category.id }.toLongArray()
            }
            return idArray
        }

    fun selectCategories(longArray: LongArray) {
        state = state.selectCategories(longArray)
        view.render(state)

    }

    fun toggleCategory(catId: Long) {
        state = state.toggleCat(catId)
        view.render(state)

    }

    fun updateSelections(selectedIds: LongArray?) {
        state = state.updateSelections(selectedIds)
        view.render(state)
    }

    fun toggleAllChecked() {
        // Flips relative to the stored flag, not the checkbox, so every click toggles every
        // category.
        state = state.checkAll(!state.isAllChecked)
        view.render(state)
    }


}

/**
 * True only when every category is checked. An empty list makes reduceOrNull return null, which
 * becomes false; [true, false] gives false.
 */
internal fun getAllChecked(categories: List<CheckedCategory>) =
    categories.map { it.isChecked }
        .reduceOrNull { acc, b -> acc && b }
        ?: false
