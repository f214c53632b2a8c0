/*
 * Holds an immutable snapshot of the report form that also serves as a view state, so the
 * presenter can render it directly. Each newState method builds a new instance from all seven
 * fields with one of them changed, and leaves the receiver intact. toQueryMap turns the snapshot
 * into request parameters.
 */
package com.brireto.reports

import com.brireto.realm.Category

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * reportType holds ReportType.value; the dates are epoch milliseconds.
 */
data class ReportFormState(
        val reportType: Int = 0,
        val startDate: Long = 0,
        val endDate: Long = 0,
        val business: Long = ReportFormPresenter.ALL_BUSINESSES,
        val categories: List<Long> = listOf(ReportFormPresenter.ALL_CATEGORIES),
        val defaultEmail: String,
        val emails: List<String>
) : ReportViewState() {

    fun newStateWithType(type: ReportFormPresenter.ReportType): ReportFormState {
        return ReportFormState(type.value, startDate, endDate, business, categories, defaultEmail, emails)
    }

    fun newStateWithStartDate(date: Date): ReportFormState {
        return ReportFormState(reportType, date.time, endDate, business, categories, defaultEmail, emails)
    }

    fun newStateWithEndDate(date: Date): ReportFormState {
        return ReportFormState(reportType, startDate, date.time, business, categories, defaultEmail, emails)
    }

    fun newStateWithBusiness(businessId: Long): ReportFormState {
        return ReportFormState(reportType, startDate, endDate, businessId, categories, defaultEmail, emails)
    }

    fun newStateWithCats(categories: List<Category>): ReportFormState {
        val ids = categories.map { it.id }
        return ReportFormState(reportType, startDate, endDate, business, ids, defaultEmail, emails)
    }

    fun newStateAddEmail(email: String): ReportFormState {
        return ReportFormState(reportType, startDate, endDate, business, categories, defaultEmail, emails + email)
    }

    /**
     * An index at or past the end returns this same instance; a negative index matches no element,
     * so the copy keeps every email.
     */
    fun newStateRemoveEmail(index: Int): ReportFormState {
        if (index >= emails.size) return this
        return ReportFormState(reportType, startDate, endDate, business, categories, defaultEmail, emails.filterIndexed { i, _ -> i != index })
    }

    /**
     * An index within range replaces that entry, and any larger index appends. So setting index 5
     * on a two-entry list gives three entries, not six.
     */
    fun newStateSetEmail(email: String, index: Int): ReportFormState {
        if (index < emails.size) {
            return ReportFormState(reportType, startDate, endDate, business, categories, defaultEmail,
                    emails.mapIndexed { idx, e ->
                        if (idx == index) {
                            email
                        } else {
                            e
                        }
                    })
        } else {
            return ReportFormState(reportType, startDate, endDate, business, categories, defaultEmail, emails + email)
        }
    }

    /**
     * Dates are formatted as month/day/year using the US locale. A chosen business id goes in as a
     * Long, and the sentinel goes in as "ALL". Type 0 gives personal "False". Emails and
     * categories are left out of the map.
     */
    fun toQueryMap(): HashMap<String, Any> {
        val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val businessId = if (business == ReportFormPresenter.ALL_BUSINESSES)
            "ALL"
        else
            business
        return hashMapOf(
                "start" to dateFormat.format(Date(startDate)),
                "finish" to dateFormat.format(Date(endDate)),
                "business" to businessId,
                "personal" to if (reportType == 0) "False" else "True"
        )
    }
}
