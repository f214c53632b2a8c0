/*
 * Defines the view, which only renders a ReportViewState, and the presenter, which owns the report
 * form: emails, business, categories and a date range, saved to and restored from a Bundle,
 * checked with isValid before generateReport.
 */
package com.brireto.reports

import android.os.Bundle

import java.util.Date

interface ReportsContract {

    interface View {
        fun render(state: ReportViewState)
    }

    interface Presenter {
        fun start()
        fun cleanup()

        fun generateReport()

        fun toggleType()
        fun restoreFormState(bundle: Bundle)
        fun formState(): Bundle
        fun isValid(): Boolean


        fun setEmail(email: String, index: Int)
        fun addEmail(email: String)
        fun removeEmail(index: Int)

        fun setBusiness(businessId: Long)
        fun getBusiness(): Long

        fun setCategories(categoryIds: LongArray)
        fun getCategories(): LongArray

        fun setStartDate(date: Date)
        fun setEndDate(date: Date)

    }
}
