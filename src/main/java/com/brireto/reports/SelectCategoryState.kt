/*
 * Holds an immutable snapshot of category checkboxes and an all-checked flag. Each operation
 * returns a new state for the caller to keep and pass to a view. The aggregate flag is recomputed
 * through getAllChecked after selective changes. checkCat and updateSelections change the existing
 * entries in place, so the old and new states share them.
 */
package com.brireto.reports

data class SelectCategoryState(
    private val categories: List<CheckedCategory>,
    private val allChecked: Boolean,
) {
    val isAllChecked: Boolean
        get() = allChecked

    fun getCategories(): List<CheckedCategory> = categories

    /**
     * Builds fresh entries and sets allChecked straight to the argument, even when the list is
     * empty.
     */
    fun checkAll(checked: Boolean) =
        SelectCategoryState(
            categories = categories.map {
                CheckedCategory(it.category).apply { isChecked = checked }
            },
            allChecked = checked
        )

    /**
     * Ids in the array with no matching category are ignored, and categories missing from the
     * array end up unchecked.
     */
    fun selectCategories(longArray: LongArray): SelectCategoryState {
        val selected = categories.map {
            CheckedCategory(it.category).apply { isChecked = it.category.id in longArray }
        }
        return SelectCategoryState(
            categories = selected,
            allChecked = getAllChecked(selected)
        )
    }

    /**
     * An unknown id returns this unchanged. For example, with A checked and B unchecked,
     * toggleCat(B) gives both checked.
     */
    fun toggleCat(catId: Long): SelectCategoryState {
        val cat = categories.find { it.category.id == catId }
        return if (cat != null) {
            val toggled = categories.map { checkedCategory ->
                CheckedCategory(checkedCategory.category).apply {
                    isChecked = if (checkedCategory.category.id == cat.category.id) {
                        !cat.isChecked
                    } else {
                        checkedCategory.isChecked
                    }
                }
            }
            SelectCategoryState(
                categories = toggled,
                allChecked = getAllChecked(toggled)
            )
        } else {
            return this
        }
    }

    fun checkCat(catId: Long, checked: Boolean): SelectCategoryState {
        // Sets the flag on the existing entry rather than a copy.
        return categories.find { it.category.id == catId }?.let { cat ->
            cat.isChecked = checked
            SelectCategoryState(
                categories = categories,
                allChecked = getAllChecked(categories)
            )
        } ?: this
    }

    /**
     * A null array unchecks every category.
     */
    fun updateSelections(selectedIds: LongArray?): SelectCategoryState {
        val updated = categories.map {
            it.apply {
                isChecked = selectedIds?.contains(it.category.id) ?: false
            }
        }
        return SelectCategoryState(
            categories = updated,
            allChecked = getAllChecked(updated)
        )
    }
}
