/*
 * Extension helpers that let a ViewContainer ask for fine location permission and open the system
 * screens for location settings and enabling Bluetooth. On API levels above Q, the request is
 * handed to a RequestLocationVG screen. Otherwise a rationale dialog may come first, and the
 * runtime request goes through the host activity cast to ActivityAccess. The settings and
 * Bluetooth intents return their results to the activity under Request codes.
 */
package com.brireto.utilities

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.misc.Request
import com.brireto.misc.RequestLocationVG

const val locationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION

fun ViewContainer.requestLocationPermission(onResult: (Boolean) -> Unit = {}) {
    // On this branch onResult is never called here; the pushed screen takes over the flow.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        this.goTo(RequestLocationVG(), BaseViewContainerActivity.slideUpDown)
    } else {
        val onClick = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()

            // Both dialog buttons share this listener; only OK goes on to the system request, so
            // Cancel leaves onResult uncalled.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showLocationPermissionRequest(onResult)
            }
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                containerActivity,
                locationPermission
            )
        ) {
            AlertDialog.Builder(containerActivity, R.style.BriretoTheme_Dialog)
                .setTitle(R.string.title_location_permission)
                .setMessage(R.string.text_location_rationale)
                .setPositiveButton(R.string.label_ok, onClick)
                .setNegativeButton(R.string.label_cancel, onClick)
                .create()
                .show()
        } else {
            // No rationale needed, request the permission directly
            showLocationPermissionRequest(onResult)
        }
    }
}

/**
 * containerActivity must implement ActivityAccess, or this cast throws.
 */
private fun ViewContainer.showLocationPermissionRequest(onResult: (Boolean) -> Unit = {}) {
    (containerActivity as ActivityAccess).requestPermission(locationPermission) {
        onResult(it)
    }
}

fun ViewContainer.enableLocationServices() {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    containerActivity.startActivityForResult(intent, Request.REQUEST_ENABLE_LOCATION)
}

fun ViewContainer.enableBlueTooth() {
    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    containerActivity.startActivityForResult(intent, Request.REQUEST_ENABLE_BT)
}
