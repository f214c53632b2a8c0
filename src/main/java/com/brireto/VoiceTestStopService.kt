package com.brireto

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.brireto.application.getBriretoApplication

/**
 * Test widget button: ends the voice test, dropping the trip and the device connections.
 */
class VoiceTestStopService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val voice = getBriretoApplication().voiceManager
        voice.resetTrip()
        voice.cleanUp()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
