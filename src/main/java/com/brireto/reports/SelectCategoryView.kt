/*
 * Contract for drawing a category selection state.
 */
package com.brireto.reports

interface SelectCategoryView {
    fun render(state: SelectCategoryState)
}
