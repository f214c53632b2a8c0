package com.brireto

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.brireto.application.getBriretoApplication

/**
 * Test widget button: starts a voice trip with a test id (epoch seconds, as the pair view's test
 * record does) and reconnects the selected device so the transfer begins.
 */
class VoiceTestStartService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val voice = getBriretoApplication().voiceManager
        voice.startTrip((System.currentTimeMillis() / 1000).toString())
        if (voice.currentDevice().isNotEmpty()) voice.selectDevice(voice.currentDevice())
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
