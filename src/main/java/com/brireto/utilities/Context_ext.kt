/*
 * Extension helpers for activities and contexts. One replaces any open bottom sheet with a new one
 * inflated from a layout. The others reach the FragmentActivity behind an ActivityAccess, or the
 * application's AutoTripGeofence, by casting.
 */
package com.brireto.utilities

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.application.BriretoApplication
import com.brireto.trip.AutoTripGeofence

/**
 * Any fragment already tagged "bottomSheet" is dismissed first, so only one sheet from this helper
 * is open at a time.
 */
fun FragmentActivity.bottomSheetDialog(@LayoutRes layoutRes: Int, setupView: (View) -> Unit) {

    (supportFragmentManager.findFragmentByTag("bottomSheet") as? BottomSheetDialogFragment)?.dismiss()

    val fragment = TBBottomSheetFragment.instance(layoutRes)
    // setupView is assigned through the class name, not on the instance, so each call replaces the
    // callback that the previous call set.
    TBBottomSheetFragment.setupView = setupView
    fragment.show(this.supportFragmentManager, "bottomSheet")
}

/**
 * Throws ClassCastException when activity is not a FragmentActivity.
 */
val ActivityAccess.fragmentActivity: FragmentActivity
    get() = activity as FragmentActivity

/**
 * The application object must be a BriretoApplication, or this cast throws ClassCastException.
 */
fun Context.autoTripGeofence(): AutoTripGeofence {
    return (applicationContext as BriretoApplication).autoTripGeofence
}
