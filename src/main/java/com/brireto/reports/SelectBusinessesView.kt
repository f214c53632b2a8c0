package com.brireto.reports

/**
 * Callback through which the presenter pushes each new selection state.
 */
interface SelectBusinessesView {
    fun render(state: SelectedBusinessState)
}
