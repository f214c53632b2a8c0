/*
 * Holds the views of one row_trip row, looked up once when the holder is created so that
 * SelectTripAdapter can fill them on each bind.
 */
package com.brireto.autotriptest

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brireto.R

class SelectTripVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tripDay: TextView = itemView.findViewById(R.id.row_trip_day)
    val tripColor: View = itemView.findViewById(R.id.row_trip_color)
    val tripWhat: TextView = itemView.findViewById(R.id.row_trip_what)
    val tripLocation: TextView = itemView.findViewById(R.id.row_trip_location)
    val tripDistance: TextView = itemView.findViewById(R.id.row_trip_distance)
    val tripUnit: TextView = itemView.findViewById(R.id.row_trip_unit)
}
