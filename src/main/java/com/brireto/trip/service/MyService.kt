/*
 * When the intent carries extra classify_personal set to true, emits true on
 * VoiceActivity.personalObs; a null intent, missing extras or false emit nothing.
 */
package com.brireto.trip.service

import android.app.IntentService
import android.content.Intent
import com.brireto.VoiceActivity
import io.reactivex.subjects.PublishSubject

class MyService : IntentService("MyService") {
    override fun onHandleIntent(workIntent: Intent?) {
        val checkVoiceClassification = workIntent?.getExtras()?.getBoolean("classify_personal") ?: false
        if(checkVoiceClassification){
            (VoiceActivity.personalObs as PublishSubject<Boolean>).onNext(true)
        }
    }
}
