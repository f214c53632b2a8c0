/*
 * Runs a speech recognizer each time the activity resumes and broadcasts the outcome through
 * shared subjects. Starting recognition emits false on personalObs. An OK result publishes the
 * first phrase on purposeObs and closes the activity. The public observables are the same objects
 * as the private subjects used to emit.
 */
package com.brireto

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View

import androidx.core.app.ActivityCompat

import com.beltemex.butterfly.android.AccessibleActivity
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.rx.removed

import com.brireto.misc.Request

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class VoiceActivity : AccessibleActivity() {

    companion object {
        val personalObs: Observable<Boolean> = PublishSubject.create()
        val purposeObs: Observable<String> = PublishSubject.create()
        private val personalSubj = personalObs as PublishSubject<Boolean>
        private val purposeSubj = purposeObs as PublishSubject<String>
    }

    private var resultSub: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.voice_activity)
    }

    /**
     * Because this runs on every resume, coming back from the recognizer without an OK result
     * starts it again.
     */
    override fun onResume() {
        super.onResume()
        getVoiceInput(findViewById(android.R.id.content))
    }

    /**
     * Starts speech recognition and publishes the first recognized phrase.
     */
    private fun getVoiceInput(view: View) {
        val access = view.context as ActivityAccess

        personalSubj.onNext(false)
        // Drops the previous subscription so repeated resumes do not stack handlers and publish
        // one result several times.
        resultSub?.dispose()
        resultSub = access.onActivityResult.subscribe { triple ->
            if (triple.second == Activity.RESULT_OK && triple.third != null){
                // RecognizerIntent orders EXTRA_RESULTS by decreasing confidence. When the list is
                // absent, an empty string is published.
                val text = triple.third?.extras?.getStringArrayList(RecognizerIntent.EXTRA_RESULTS) ?: listOf("")
                purposeSubj.onNext(text[0])
                finish()
            }
        }
        resultSub?.until(view.removed)

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, view.resources.getString(R.string.purpose_of_trip))

        ActivityCompat.startActivityForResult(access.activity!!, intent, Request.REQUEST_AUDIO_DICTATION, null)
    }
}
