/*
 * Builds the trip-picker screen: it inflates trip_test_select_trip, loads every stored Trip from
 * Realm and shows the trips in a vertical list whose rows call onTripSelected.
 */
package com.brireto.autotriptest

import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.Trip

import io.realm.Realm

import kotlinx.android.synthetic.main.trip_test_select_trip.view.*

class TripTestSelectTrip(private val stack: ObservableStack<ViewGenerator>, private val onTripSelected: (Trip) -> Unit) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val rootView = LayoutInflater.from(dependency.context).inflate(R.layout.trip_test_select_trip, null)
        val realm = Realm.getInstance(BriretoApplication.getConfig(rootView.context))
        // The trips are copied out of Realm before use closes the instance, so the adapter holds
        // detached objects that stay readable.
        realm.use {
            val trips = realm.where(Trip::class.java).findAll()
            rootView.tripList.layoutManager = LinearLayoutManager(rootView.context, RecyclerView.VERTICAL, false)
            rootView.tripList.adapter = SelectTripAdapter(realm.copyFromRealm(trips), onTripSelected)
        }
        return rootView
    }
}
