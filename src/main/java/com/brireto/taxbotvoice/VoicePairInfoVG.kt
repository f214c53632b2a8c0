/*
 * Inflates the voice pairing info layout with no parent view, leaving it to the caller to attach
 * the result to a container.
 */
package com.brireto.taxbotvoice

import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.BriretoViewGenerator

class VoicePairInfoVG : BriretoViewGenerator() {
    override fun generate(dependency: ActivityAccess): View = LayoutInflater.from(dependency.context).inflate(
        R.layout.vg_voice_pair_info,
        null,
        false
    )
}
