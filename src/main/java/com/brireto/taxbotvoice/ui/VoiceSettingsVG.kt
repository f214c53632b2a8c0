/*
 * Builds the voice settings screen from a layout inflated without a parent. The more-info button
 * opens a web page in a Custom Tab with the app's dark blue toolbar. The scan button pushes a
 * VoiceDeviceInfoVG, built with the same voice manager, onto the shared view-generator stack.
 */
package com.brireto.taxbotvoice.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.taxbotvoice.ble.BriretoVoiceManager

class VoiceSettingsVG(
        val stack: ObservableStack<BriretoViewGenerator>,
        val voice: BriretoVoiceManager
) : BriretoViewGenerator() {

    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(
                R.layout.view_voice_settings,
                null, false
        )
        view.findViewById<Button>(R.id.moreInfo).setOnClickListener {
            CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(view.context, R.color.briretoDarkBlue))
                    .build().launchUrl(view.context, Uri.parse("https://product.example/voice"))
        }
        // Pushing onto the shared stack is the only step this view takes to move to the device
        // info screen.
        view.findViewById<Button>(R.id.scanForVoice).setOnClickListener {
            stack.push(VoiceDeviceInfoVG(voice))
        }
        return view
    }
}
