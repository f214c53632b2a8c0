/*
 * Keeps the two text views of a previous-report row and fills them from a Report, using format
 * strings read from resources.
 */
package com.brireto.reports

import android.view.View
import android.widget.TextView
import com.brireto.R

internal class PreviousReportViewHolder(view: View) {

    private val topText: TextView = view.findViewById(R.id.text_top)
    private val bottomText: TextView = view.findViewById(R.id.text_bottom)

    fun update(report: Report) {
        // The format strings are looked up again on every update through the row's own resources.
        val resources = topText.resources
        val generatedExpiresFormat = resources.getString(R.string.report_generated_expires_format)
        val dateRangeFormat = resources.getString(R.string.report_date_range_format)
        topText.text = report.generatedString(generatedExpiresFormat)
        bottomText.text = report.labeledDateRangeString(dateRangeFormat)
    }
}
