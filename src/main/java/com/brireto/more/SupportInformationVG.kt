/*
 * Builds the support screen from the same layout as the login help screen. It wires back, call,
 * email and chat to the host activity, and chat stays visible here.
 */
package com.brireto.more

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.misc.callCustomerService
import com.brireto.misc.emailSupport
import com.brireto.misc.startChat

/**
 * Ways to reach support: call, email and chat.
 */
class SupportInformationVG : BriretoViewGenerator() {
    override fun generate(activityAccess: ActivityAccess): View {
        // Inflated with a null parent, so the caller attaches the returned view.
        val view = LayoutInflater.from(activityAccess.context).inflate(R.layout.vg_support_information, null, false)
        // activityAccess.activity must be an Activity, or this cast throws.
        val activity = activityAccess.activity as Activity
        view.findViewById<View>(R.id.back).setOnClickListener { activity.onBackPressed() }
        view.findViewById<View>(R.id.supportCall).setOnClickListener { activity.callCustomerService() }
        view.findViewById<View>(R.id.supportEmail).setOnClickListener { activity.emailSupport() }
        view.findViewById<View>(R.id.supportChat).setOnClickListener { activity.startChat() }
        return view
    }
}
