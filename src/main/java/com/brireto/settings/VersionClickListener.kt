/*
 * Opens a hidden utility dialog after repeated taps on the version label. Each click increments
 * the settings view's versionClicks counter. On every seventh tap it inflates utils_dialog, wires
 * its two buttons to start the trip replay and firmware utility activities, and shows the dialog
 * with the app's dialog theme.
 */
package com.brireto.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brireto.R
import com.brireto.autotriptest.ReplayTripActivity
import com.brireto.utilities.FirmwareUtilsActivity

internal class VersionClickListener(
    private val settingsView: NewSettingsView,
    private val context: Context,
) : View.OnClickListener {

    override fun onClick(v: View?) = settingsView.let { settingsV ->
        settingsV.versionClicks++
        if (settingsV.versionClicks % 7 == 0){
            val dialogView = LayoutInflater.from(context).inflate(R.layout.utils_dialog, null, false)
            // Both buttons cast their view's context to Activity, so the context passed in must be
            // an Activity for these taps to work.
            dialogView.findViewById<View>(R.id.replayTrips).setOnClickListener { v ->
                val intent = Intent(v.context, ReplayTripActivity::class.java)
                (v.context as Activity).startActivity(intent)
            }

            dialogView.findViewById<View>(R.id.firmwareUtils).setOnClickListener { v ->
                val intent = Intent(v.context, FirmwareUtilsActivity::class.java)
                (v.context as Activity).startActivity(intent)
            }

            AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
                .setView(dialogView)
                .create()
                .show()
        }
    }

}
