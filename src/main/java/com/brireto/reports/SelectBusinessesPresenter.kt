/*
 * Keeps an immutable SelectedBusinessState and replaces it with a new one on every user action.
 * Each new state is pushed to the view through render. No state is rendered until start or an
 * action method is called.
 */
package com.brireto.reports

class SelectBusinessesPresenter(
        val view: SelectBusinessesView,
        businesses: List<CheckedBusiness>
) {
    private var state: SelectedBusinessState

    init {
        // The empty check is needed because reduce throws on an empty list. For example, [true,
        // true] gives true and [true, false] gives false.
        val allChecked = if (businesses.isEmpty()) false
        else businesses.map { it.isChecked }
                .reduce { acc, next -> acc and next }
        state = SelectedBusinessState(businesses, allChecked)
        if (allChecked) state = state.checkAll(true)
    }


    fun start() {
        view.render(state)
    }

    fun allChecked(checked: Boolean) {
        // Requests that match the current flag are ignored, which stops the view's checkbox from
        // looping back.
        if (checked != state.allSelected) {
            state = state.checkAll(checked)
            view.render(state)
        }
    }

    fun getBusiness(position: Int): CheckedBusiness {
        return state.checkedBusinesses[position]
    }

    fun getSelectedResult(): Long {
        // Only the first checked business is returned; with none checked the result is 0.
        return if (state.allSelected) -9223372036854775807L else
            state.checkedBusinesses
                    .firstOrNull { it.isChecked }?.business?.id ?: 0
    }

    fun selectBusiness(id: Long, checked: Boolean) {
        state = state.checkBusiness(id, checked)
        view.render(state)
    }
}
