/*
 * Adds dialog and settings helpers to BaseContainedView, all working through its context.
 * dialogAlert builds a styled alert whose buttons share one listener, and dialogAutoTrip reuses
 * it. The battery-optimization request opens a system settings screen, while the battery dialog
 * forwards to a Context helper.
 */
package com.brireto.extensions

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.misc.dialogBatteryOptimization

fun BaseContainedView.dialogAlert(@StringRes messageText: Int, @StringRes positiveText: Int? = null,
                                  @StringRes negativeText: Int? = null, cancelable: Boolean = true,
                                  dialogListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null) {
    // With no listener given, a button only dismisses the dialog; with no positive label, the OK
    // string is used.
    val builder = AlertDialog.Builder(context, R.style.BriretoAlertDialog)
        .setPositiveButton(
            positiveText ?: R.string.label_ok,
            dialogListener ?: { dialog: DialogInterface, which: Int -> kotlin.run { dialog.dismiss() } })
        .setCancelable(cancelable)
    // A negative button appears only when its label is passed, and it gets the same listener, so
    // callers tell the buttons apart by which.
    if (negativeText != null)
        builder.setNegativeButton(negativeText, dialogListener ?:
        { dialog: DialogInterface, which: Int -> kotlin.run { dialog.dismiss() } })
    builder.setMessage(messageText)
        .show()
}

@RequiresApi(Build.VERSION_CODES.M)
fun BaseContainedView.requestDisableBatteryOptimizations() {
    val intent = Intent()
    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    // The package: URI names this app as the one to exempt; the action exists only from API 23,
    // hence RequiresApi.
    intent.data = Uri.parse("package:" + context.packageName)
    context.startActivity(intent)
}

fun BaseContainedView.dialogAutoTrip() = dialogAlert(R.string.dialog_message_auto_track)
fun BaseContainedView.dialogBatteryOptimization(dialogListener: (dialog: DialogInterface, which: Int) -> Unit) =
    context.dialogBatteryOptimization(dialogListener)
