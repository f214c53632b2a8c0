package com.brireto.taxbotvoice.ui

import android.os.Bundle

import com.beltemex.butterfly.android.AccessibleActivity
import com.brireto.taxbotvoice.VoicePairInfoVG

/**
 * Opened by the pair view's info button; shows the pairing instructions.
 */
class VoicePairInfoActivity : AccessibleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(VoicePairInfoVG().generate(this))
    }
}
