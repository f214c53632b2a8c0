/*
 * Dialog button listener that dismisses the dialog for any button.
 */
package com.brireto.misc

import android.content.DialogInterface

object EndTripDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
