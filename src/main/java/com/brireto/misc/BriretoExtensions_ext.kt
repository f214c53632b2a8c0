/*
 * Extension functions on Context and Activity that open support channels (phone dialer, email,
 * live chat, store page), open system settings screens, and show app-styled alert dialogs. The
 * support email and the chat both read the current User through a Realm instance that `use` closes
 * after each read, and both attach app version and device details. startChat shows the chat screen
 * only once the draw-over-apps permission is granted on Android M and later; otherwise it asks
 * through dialogAlert and sends the user to the settings screen. dialogAutoTrip and
 * dialogBatteryOptimization are fixed setups of dialogAlert.
 */
package com.brireto.misc

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar
import com.jaredrummler.android.device.DeviceName
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.User
import com.zopim.android.sdk.api.ZopimChat
import com.zopim.android.sdk.model.VisitorInfo
import com.zopim.android.sdk.prechat.ZopimChatActivity

/**
 * The cast to T is unchecked, so a wrong T fails only where the result is used; when
 * attachToParent is true, LayoutInflater returns the parent rather than the inflated view.
 */
fun <T> Context.inflate(resource: Int, parent: ViewGroup? = null, attachToParent: Boolean = false): T {
    return LayoutInflater.from(this).inflate(resource, parent, attachToParent) as T
}

fun Activity.callCustomerService()
{
    val number=18554829268
    val intent = Intent(Intent.ACTION_DIAL)
    intent.data = Uri.parse(StringBuilder().append("tel: ").append(number).toString())

    // A null result means no app handles dialing, so a snackbar replaces startActivity, which
    // would otherwise throw ActivityNotFoundException.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        val contentView = findViewById<View>(android.R.id.content)
        // With no content view to anchor it, the snackbar is skipped and the call does nothing
        // visible.
        if (contentView != null)
            Snackbar.make(contentView, R.string.no_phone, Snackbar.LENGTH_SHORT).show()
    }

}

fun Context.requestDisableBatteryOptimizations()
{
    val intent = Intent().apply {
        action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        // The settings screen acts on the package named in this URI.
        data = Uri.parse("package:com.brireto")
    }
    startActivity(intent)
}

fun Context.emailSupport () {
    val intent = Intent(Intent.ACTION_SEND)
    // NEW_TASK lets this start from any Context, not only an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.type = "vnd.android.cursor.item/email"
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@helpdesk.example"))
    intent.putExtra(Intent.EXTRA_SUBJECT, "Brireto Feedback")
    val user = BriretoApplication.getRealm(this).use { User.getCurrent(it) }
    // Fall back to placeholder texts when no user is signed in
    val firstname = user?.firstname ?: resources.getString(R.string.first)
    val lastname = user?.lastname ?: resources.getString(R.string.last)
    // With no signed-in user, the name is the two placeholder strings joined by a space.
    val name = "$firstname $lastname"
    val email = user?.email ?: resources.getString(R.string.email_here)
    val phone = user?.phone_number ?: resources.getString(R.string.phone_number_here)
    val text = StringBuilder().apply {
        appendLine("Name: $name")
        appendLine("Email: $email")
        appendLine("Phone: $phone")
        appendLine("Version: 8.0.4")
        appendLine("Version Code: 1623182806")
        appendLine("OS: ${Build.VERSION.RELEASE}")
        appendLine("OS SDK: ${Build.VERSION.SDK_INT}")
        appendLine("Model Code: ${Build.MODEL}")
        appendLine("Model: ${DeviceName.getDeviceName()}")
    }.toString()
    intent.putExtra(Intent.EXTRA_TEXT, text)
    // If no app accepts the intent, nothing happens and the user gets no message.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}

fun Activity.startChat()
{
    // canDrawOverlays exists only from API 23; below that the chat opens directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!Settings.canDrawOverlays(this)) {
            dialogAlert(messageText = R.string.permission_draw_over_apps,
                    title = R.string.title_allow_overlay,
                    positiveText = R.string.allow,
                    negativeText = R.string.label_cancel) { dialog, i ->
                dialog.dismiss()
                // The same listener serves both buttons, so only the positive button opens the
                // settings screen.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    // The chat is not started here; the settings result comes back to this
                    // activity under Request.REQUEST_DRAW_OVERLAYS.
                    startActivityForResult(intent, Request.REQUEST_DRAW_OVERLAYS)
                }
            }
        } else {
            this.startChatActivity()
        }
    } else {
        this.startChatActivity()
    }
}

private fun Context.startChatActivity()
{
    // A signed-in user is required here, because the builder below dereferences user with !!.
    val user = BriretoApplication.getRealm(this).use { User.getCurrent(it) }
    val note = StringBuilder().apply {
        appendLine("Version: 8.0.4")
        appendLine("Version Code: 1623182806")
        appendLine("OS: " + Build.VERSION.RELEASE)
        appendLine("OS SDK: " + Build.VERSION.SDK_INT)
        appendLine("Model Code: " + Build.MODEL)
        appendLine("Model: " + DeviceName.getDeviceName())
    }.toString()
    val builder = VisitorInfo.Builder()
    val visitorInfo = builder
        .name(user!!.firstname + " " + user.lastname)
        .email(user.email)
        .phoneNumber(user.phone_number)
        .note(note)
        .build()
    // The visitor info is set before the chat activity starts, so the chat screen can use it.
    ZopimChat.setVisitorInfo(visitorInfo)
    startActivity(Intent(this, ZopimChatActivity::class.java))
}

fun Context.rateUs()
{
    val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.brireto")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}

fun Context.dialogAlert(
    @StringRes messageText: Int,
    @StringRes title: Int? = null,
    @StringRes positiveText: Int? = null,
    @StringRes negativeText: Int? = null,
    cancelable: Boolean = true,
    dialogListener: ((DialogInterface, Int) -> Unit)? = null
) {
    val builder = AlertDialog.Builder(this, R.style.BriretoAlertDialog)
    // With no listener, each button just dismisses the dialog; the positive label defaults to
    // label_ok.
    builder.setPositiveButton(positiveText ?: R.string.label_ok, dialogListener ?: { d: DialogInterface, _: Int -> d.dismiss() })
    builder.setCancelable(cancelable)
    title?.apply { builder.setTitle(this) }
    // The negative button appears only when negativeText is given and shares dialogListener, which
    // tells the buttons apart by the int argument.
    negativeText?.apply {
        builder.setNegativeButton(
            this,
            dialogListener ?: { d: DialogInterface, _: Int -> d.dismiss() })
    }
    builder.setMessage(messageText)
    builder.show()
}

fun Context.dialogAutoTrip()
{
    dialogAlert(messageText = R.string.dialog_message_auto_track)
}


/**
 * The dialog is not cancelable, so it closes only through one of its buttons and always reaches
 * dialogListener.
 */
fun  Context.dialogBatteryOptimization(dialogListener: (DialogInterface, Int) -> Unit)
{
    dialogAlert(
        messageText = R.string.dialog_message_battery_optimization,
        title = R.string.dialog_title_battery_optimization,
        positiveText = R.string.label_ok,
        negativeText = R.string.label_cancel,
        cancelable = false,
        dialogListener = dialogListener
    )
}
