/*
 * Supplies rows for a list of past reports and reuses recycled row views together with their
 * cached holders. It asks the repository for more reports as rows near the end are shown. Each
 * row's view id is set to its position, so one shared click listener can tell which report was
 * tapped.
 */
package com.brireto.reports

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import com.brireto.R

class PreviousReportsAdapter(context: Context, private val itemClickListener: View.OnClickListener,
                             private val reportsRepository: ReportsRepository) : ArrayAdapter<Report>(context, R.layout.row_previous_report) {

    /**
     * Backs getCount and getView in place of ArrayAdapter's own storage, which is left empty.
     */
    var reports: List<Report> = ArrayList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val rowView: View
        val holder: PreviousReportViewHolder

        if (convertView == null) {
            // inflate the layout
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.row_previous_report, parent, false) as LinearLayout
            holder = PreviousReportViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as PreviousReportViewHolder
        }

        holder.update(reports[position])

        rowView.id = position
        rowView.setOnClickListener(itemClickListener)

        // With 20 reports, binding row 15 asks for more. This can fire again each time row 15 is
        // rebound.
        val countMinusFive = count - 5
        if (position == countMinusFive) {
            reportsRepository.loadMoreReports()
        }
        return rowView
    }

    override fun getCount(): Int = reports.size

    fun updateReports(reports: List<Report>) {
        this.reports = reports
        notifyDataSetChanged()
    }
}
