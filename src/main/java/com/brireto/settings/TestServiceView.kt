/*
 * Offers a test panel of three buttons: one starts the trip foreground service and two send
 * in-process broadcasts that start tracking or mark a trip as saved. Both constructors run setup,
 * so the buttons are wired whether the view is built in code or inflated from XML.
 */
package com.brireto.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.trip.service.AutoTripForegroundService

class TestServiceView: BaseContainedView {

    constructor(context: Context, container: ViewContainer, arguments: Bundle?) : super(context, container, arguments) {
        setup()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setup()
    }

    fun setup() {

        View.inflate(context, R.layout.test_widget, this)

        findViewById<ImageButton>(R.id.fireUpService).setOnClickListener {
            (context as Activity)
                    .startForegroundService(Intent(context, AutoTripForegroundService::class.java))
        }

        findViewById<ImageButton>(R.id.startTrip).setOnClickListener {
            sendLocalBroadcast("com.brireto.START_TRACKING")
        }

        findViewById<ImageButton>(R.id.stopTrip).setOnClickListener {
            sendLocalBroadcast("com.brireto.trip.service.TRIP_SAVED")
        }
    }

    private fun sendLocalBroadcast(action: String, extras: Bundle? = null) {
        val intent = Intent(action)

        if (extras != null)
            intent.putExtras(extras)

        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
