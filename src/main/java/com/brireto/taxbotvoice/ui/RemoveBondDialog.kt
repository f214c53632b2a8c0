/*
 * Dialog fragment that asks the user the message_forget_device question with yes and no buttons.
 * Yes opens the system Bluetooth settings, and either button dismisses the dialog.
 */
package com.brireto.taxbotvoice.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brireto.R

class RemoveBondDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Precondition: the fragment must be attached to a context when the dialog is created.
        if ( context == null) {
            throw RuntimeException("Context cannot be null")
        }

        // One listener serves both buttons and checks which one was pressed; dismissal happens for
        // either.
        val listener = DialogInterface.OnClickListener { dialogInterface, button ->

            if( button == DialogInterface.BUTTON_POSITIVE) {
                takeUserToBleSettings()
            }
            dialogInterface.dismiss()
        }

        val dialog = AlertDialog.Builder(context!!, R.style.BriretoTheme_Dialog)
            .setNegativeButton(R.string.label_no, listener)
            .setPositiveButton(R.string.label_yes, listener)
            .setMessage(R.string.message_forget_device)
            .create()

        return dialog
    }

    private fun takeUserToBleSettings() {
        // The ?. call skips launching settings when the fragment is no longer attached to an
        // activity.
        activity?.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

}
