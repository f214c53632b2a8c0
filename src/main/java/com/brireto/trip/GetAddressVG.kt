/*
 * Shows a screen for editing a trip's start or end address, and turns the screen's actions into
 * geocoding and stack navigation. generate builds a GetAddressXml view and listens to its actions
 * until the view is removed. A changed address is geocoded on an IO thread and moves the map. Save
 * or cancel pops this screen. When the map loads, the field is filled from the trip. One Geocoder
 * is created on the first lookup and reused after that.
 */
package com.brireto.trip

import android.content.Context
import android.location.Geocoder
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.brireto.BriretoViewGenerator
import com.brireto.library.Utils
import com.brireto.realm.Trip

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class GetAddressVG(
        val stack: ObservableStack<BriretoViewGenerator>,
        val trip: Trip,
        val isStartAddress: Boolean,
        val onAddressUpdated: (address: String) -> Unit) : BriretoViewGenerator() {
    private var geocoder: Geocoder? = null


    override fun generate(dependency: ActivityAccess): View {
        val comp = GetAddressXml()
        val view = comp.setup(dependency, isStartAddress)

        comp.actionObs.subscribe {
            when (it) {
                is ActionAddressChanged -> getAddress(comp, it.address)
                is ActionAddressSave -> {
                    // The screen is popped before the callback runs, so onAddressUpdated sees the
                    // stack without this screen.
                    stack.pop()
                    onAddressUpdated(it.address)
                }
                is ActionAddressCancel -> stack.pop()
                is ActionMapLoaded -> comp.update(trip, isStartAddress)
            }
        }.until(view.getRemoved())

        return view
    }

    private fun getAddress(comp: GetAddressXml, addressString: String) {
        val context = comp.rootView.context
        // Lookups run on an IO thread, so both the map update and the error snackbar are posted to
        // the view's thread.
        locationFromAddress(addressString, context)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { e -> comp.rootView.post { comp.displayError(e) } },
                        onNext = { latLng -> comp.rootView.post { comp.updateMap(latLng) } }
                ).until(comp.rootView.getRemoved())
    }

    private fun locationFromAddress(address: String, context: Context): Observable<LatLng> {
        return Observable.create {
            // Created on the lookup thread from the application context rather than the view's
            // context.
            if (geocoder == null) geocoder = Geocoder(context.applicationContext)
            // An address that resolves to null emits nothing, so the map stays where it was.
            Utils.locationFromAddress(address, geocoder)?.let { latLng ->
                it.onNext(latLng)
            }
        }
    }
}
