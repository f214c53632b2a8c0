/*
 * Holds business checkboxes where at most one business can be checked at a time. Each change
 * returns a new state with fresh entries and a recomputed allSelected flag.
 */
package com.brireto.reports

data class SelectedBusinessState(
    val checkedBusinesses: List<CheckedBusiness>,
    val allSelected: Boolean
) {
    fun checkAll(checked: Boolean) = SelectedBusinessState(
        checkedBusinesses = checkedBusinesses.map {
            CheckedBusiness(it.business).apply { isChecked = checked }
        },
        allSelected = checked
    )

    /**
     * An unknown id, or one already in the requested state, returns this. Unchecking sets every
     * entry to false.
     */
    fun checkBusiness(id: Long, checked: Boolean): SelectedBusinessState {
        val business = checkedBusinesses.find { it.business.id == id }
        return business?.let { checkedBusiness ->
            if (checkedBusiness.isChecked == checked) {
                return this
            }
            val updated = checkedBusinesses.map { entry ->
                CheckedBusiness(entry.business).apply {
                    isChecked = if (entry.business.id == id) {
                        checked
                    } else {
                        // only allow one selection of business type
                        false
                    }
                }
            }
            SelectedBusinessState(
                checkedBusinesses = updated,
                allSelected = updated.map { it.isChecked }.let { flags ->
                    if (flags.isEmpty()) {
                        false
                    } else {
                        flags.reduce { acc: Boolean, b: Boolean ->
                            acc && b
                        }
                    }
                }
            )
        } ?: this
    }
}
