/*
 * Shows trips in a RecyclerView using the row_trip layout. Each row shows the trip's distance,
 * description and starting address, and tapping a row passes that trip to the supplied callback.
 * Holders are created in onCreateViewHolder and filled from the fixed trips list in
 * onBindViewHolder.
 */
package com.brireto.autotriptest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.realm.Trip

import java.text.NumberFormat

class SelectTripAdapter(val trips: List<Trip>, val onTripSelected: (Trip) -> Unit) : RecyclerView.Adapter<SelectTripVH>() {
    /**
     * Uses the default-locale number format with at most two decimals, so 12.3456 shows as 12.35
     * and 3.0 shows as 3.
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectTripVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_trip, parent, false)
        return SelectTripVH(view)
    }

    override fun getItemCount(): Int = trips.size

    override fun onBindViewHolder(holder: SelectTripVH, position: Int) {
        val data = trips[position]
        // These are hidden again on every bind because holders are recycled.
        holder.tripDay.visibility = View.GONE
        holder.tripColor.visibility = View.GONE

        holder.tripDistance.text = numberFormat.format(data.distance)
        holder.tripWhat.text = data.description
        holder.tripLocation.text = data.starting_address
        holder.tripUnit.text = holder.itemView.resources.getString(R.string.miles_abbreviation)

        // The listener is reset on each bind so a recycled row reports its current trip.
        holder.itemView.setOnClickListener {
            onTripSelected(data)
        }
    }
}
