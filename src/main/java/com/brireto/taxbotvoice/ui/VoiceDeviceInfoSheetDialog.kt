package com.brireto.taxbotvoice.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.application.BriretoApplication

class VoiceDeviceInfoSheetDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the host activity isn't an ActivityAccess, no view is returned and the sheet
        // stays empty.
        val access = activity as? ActivityAccess ?: return null
        val frame = FrameLayout(access.context)
        // The cast throws unless the application is a BriretoApplication.
        val voice = (access.context.applicationContext as BriretoApplication).voiceManager
        frame.addView(VoiceDeviceInfoVG(voice).generate(access))
        return frame
    }

}
