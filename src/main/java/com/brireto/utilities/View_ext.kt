package com.brireto.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.views.getActivity

/**
 * Write-only: an ImageView does not report the resource it shows.
 */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource can only be set")
    set(value) = setImageResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

fun View.setBackgroundColor(color: Int) {
    setBackgroundColor(color)
}

/**
 * Asks the speech recognizer for text, with the given prompt, and puts the first result in this
 * field. Needs the field to sit in an ActivityAccess activity; does nothing without a recognizer.
 */
fun EditText.getAudioInput(@StringRes promptRes: Int) {
    val access = context.getActivity() as? ActivityAccess ?: return
    val requestCode = access.prepareOnResult { resultCode, data ->
        if (resultCode == Activity.RESULT_OK) {
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { setText(it) }
        }
    }
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, resources.getString(promptRes))
    try {
        access.activity?.startActivityForResult(intent, requestCode)
    } catch (e: ActivityNotFoundException) {
    }
}
