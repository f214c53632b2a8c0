/*
 * Inflates the pair_view_slim layout without attaching it to a parent, so the caller adds it; the
 * voice manager is held as a public property.
 */
package com.brireto.taxbotvoice.ui

import android.view.LayoutInflater
import android.view.View

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.taxbotvoice.ble.BriretoVoiceManager

class VoiceDeviceInfoVG(val voice: BriretoVoiceManager) : BriretoViewGenerator() {

    override fun generate(access: ActivityAccess): View {
        return LayoutInflater.from(access.context).inflate(R.layout.pair_view_slim, null, false)
    }

}
