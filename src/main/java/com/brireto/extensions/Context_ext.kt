/*
 * Checks and requests location permission, choosing the path by API level. From Android 10 only
 * background location counts, and the request path shows an instructions dialog that leads to the
 * app's settings page instead of a runtime prompt. Earlier versions request fine location
 * directly, through the ViewContainer's own requestPermission when the activity is one.
 */
package com.brireto.extensions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.brireto.R
import com.brireto.baseui.ViewContainer
import com.brireto.misc.Request

fun Context.hasLocationPermission() =
    when {
        // From Q, holding fine location alone makes this false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else -> ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
    } == PackageManager.PERMISSION_GRANTED

fun Activity.requestLocationPermission(onPermissionDenied: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        showBackgroundLocationInstructions(onPermissionDenied)
    } else {
        // Both branches use REQUEST_LOCATION_PERMISSION as the request code, so the result comes
        // back under that code.
        if (this is ViewContainer) requestPermission(Request.REQUEST_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION)
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Request.REQUEST_LOCATION_PERMISSION)
    }
}

fun Activity.showBackgroundLocationInstructions(onNegativeButtonPressed: () -> Unit) {
    // One listener serves both buttons. Dismissing by back or an outside touch does not invoke it,
    // so onNegativeButtonPressed is not called then.
    val listener: (dialog: DialogInterface, which: Int) -> Unit = { dialog: DialogInterface, which: Int ->
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.dismiss()
                onNegativeButtonPressed()
            }
            DialogInterface.BUTTON_POSITIVE -> {
                dialog.dismiss()
                goToBriretoPhoneSettings()
            }
        }
    }
    AlertDialog.Builder(this, R.style.BriretoTheme_Dialog)
        .setMessage(R.string.text_location_instructions)
        .setPositiveButton(R.string.label_settings, listener)
        .setNegativeButton(R.string.label_deny, listener)
        .create()
        .show()
}

fun Activity.goToBriretoPhoneSettings() = startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null)))
