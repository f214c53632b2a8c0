/*
 * Shows a themed alert dialog built from string resource ids, with a positive button and an
 * optional negative one that share one click listener. createAlert builds the fragment and shows
 * it on the activity's fragment manager. onSaveInstanceState stores the ids, and onCreateDialog
 * reads them back before it builds the dialog.
 */
package com.brireto.utilities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.brireto.R

/**
 * The fields are vars so that onCreateDialog can overwrite them from the saved bundle. A null
 * negativeText means the dialog has no negative button.
 */
class AlertDialogFragment private constructor(
        @StringRes private var title: Int,
        @StringRes private var message: Int,
        @StringRes private var positiveText: Int,
        @StringRes private var negativeText: Int?,
        private var onClickListener: DialogInterface.OnClickListener?
): DialogFragment() {

    // Public no-argument constructor used when the framework recreates the fragment.
    constructor() : this(0, 0, 0, null, null)

    /**
     * Only the four resource ids are written. negativeText is stored only when it is set, so a
     * missing key later means there is no negative button.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TITLE, title)
        outState.putInt(KEY_MESSAGE, message)
        outState.putInt(KEY_POSITIVE, positiveText)
        negativeText?.let { outState.putInt(KEY_NEGATIVE, it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Each value is read back with the current field as its default, so a bundle without
        // KEY_TITLE leaves title unchanged.
        savedInstanceState?.let {
            title = it.getInt(KEY_TITLE, title)
            message = it.getInt(KEY_MESSAGE, message)
            positiveText = it.getInt(KEY_POSITIVE, positiveText)
            // containsKey is checked because getInt returns 0 for a missing key, not null.
            if (it.containsKey(KEY_NEGATIVE)) negativeText = it.getInt(KEY_NEGATIVE)
        }

        val builder = AlertDialog.Builder(requireContext(), R.style.BriretoTheme_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onClickListener)

        // Both buttons get the same listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        negativeText?.let{
            builder.setNegativeButton(it, onClickListener)
        }

        return builder.create()
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_POSITIVE = "positiveText"
        private const val KEY_NEGATIVE = "negativeText"

        fun createAlert(
                context: Context,
                @StringRes title: Int,
                @StringRes message: Int,
                @StringRes positiveText: Int,
                @StringRes negativeText: Int? = null,
                tag: String,
                onClickListener: DialogInterface.OnClickListener){

            // If the context is not a FragmentActivity, for example an application context, the
            // call returns without showing anything.
            val activity = context as? FragmentActivity
            activity ?: return
            activity.supportFragmentManager?.let {
                val dialog = AlertDialogFragment(title, message, positiveText, negativeText, onClickListener)
                // The fragment manager registers the dialog under tag, so callers can find it
                // again later.
                dialog.show(it, tag)
            }
        }
    }
}
