/*
 * Builds the view that asks for location access. Its goToSettings button opens the system details
 * screen for this app, then finishes the hosting activity if there is one.
 */
package com.brireto.misc

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.BriretoViewGenerator

class RequestLocationVG : BriretoViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        return LayoutInflater.from(dependency.context).inflate(R.layout.request_location, null, false).apply {
            findViewById<View>(R.id.goToSettings).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent()
                    intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A package-scheme URI holding this app's own package name selects which app's
                    // details page opens.
                    val uri = Uri.fromParts("package", dependency.context.packageName, null)
                    intent.setData(uri)
                    dependency.context.startActivity(intent)
                    dependency.activity?.finish()
                }

            })
        }
    }

}
