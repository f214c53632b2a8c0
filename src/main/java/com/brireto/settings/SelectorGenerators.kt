/*
 * Opens a bottom sheet that lists every stored business or vehicle and reports the one the user
 * taps. Each function inflates the shared selection-list layout and reads the list through its
 * data manager. It copies the list out of Realm, wraps it in a selection adapter and sets a
 * vertical linear layout manager. A tap first calls the hosting activity's onBackPressed, then
 * passes the chosen object to the caller's callback.
 */
package com.brireto.settings

import android.app.Activity

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.VehicleDataManager
import com.brireto.realm.Business
import com.brireto.realm.Vehicle
import com.brireto.utilities.bottomSheetDialog

fun FragmentActivity.selectBusiness(onBusinessSelected: (Business) -> Unit) {
    bottomSheetDialog(R.layout.view_selection_list) { view ->
        view.findViewById<RecyclerView>(R.id.itemList).also { businessRecycler ->
            val realm = BriretoApplication.getRealm(view.context)
            // copyFromRealm returns unmanaged copies, so the adapter's items stay readable
            // independently of this Realm instance's lifecycle.
            BusinessDataManager(view.context, realm)
                .list
                .let { realm.copyFromRealm(it) }
                .let {
                    // If the view's context is not an Activity, the safe cast yields null and
                    // onBackPressed is skipped, but the callback still runs.
                    BusinessSelectionAdapter(
                        list = it,
                        onItemSelected = { business ->
                            (view.context as? Activity)?.onBackPressed()
                            onBusinessSelected(business)
                        }
                    )
                }
                .let { businessRecycler.adapter = it }
            businessRecycler.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        }
    }
}

/**
 * Follows the same flow as selectBusiness, using the vehicle data manager and adapter.
 */
fun FragmentActivity.selectVehicle(onVehicleSelected: (Vehicle) -> Unit) {
    bottomSheetDialog(R.layout.view_selection_list) { view ->
        view.findViewById<RecyclerView>(R.id.itemList).also { vehicleRecycler ->
            val realm = BriretoApplication.getRealm(view.context)
            VehicleDataManager(view.context, realm)
                .list
                .let { realm.copyFromRealm(it) }
                .let {
                    VehicleSelectionAdapter(
                        list = it,
                        onItemSelected = { vehicle ->
                            (view.context as? Activity)?.onBackPressed()
                            onVehicleSelected(vehicle)
                        }
                    )
                }
                .let { vehicleRecycler.adapter = it }
            vehicleRecycler.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        }
    }
}
