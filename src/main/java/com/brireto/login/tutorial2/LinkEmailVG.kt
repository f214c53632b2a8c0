/*
 * Shows a screen where the signed-in user types a forwarding email and sends it to the server,
 * then reports the outcome through onFinished. generate inflates the layout and wires up the back
 * button, the submit button and the keyboard's Done action; the submit button and Done both lead
 * to updateForwardEmail. That method reads the current user from Realm and sends the new address
 * with the user's token and id. The response goes to processResponse and a failure goes to
 * onCallFailed. Errors appear in a text view that fades in and back out, and a progress bar stays
 * visible while the request runs.
 */
package com.brireto.login.tutorial2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonObject
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.rx.DisposableLambda
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.library.Utils
import com.brireto.realm.User
import com.brireto.server.API
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LinkEmailVG(
    val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>,
    val onFinished: (success: Boolean) -> Unit
) : ViewGenerator() {
    /**
     * Becomes true only after a successful server response, and is passed to onFinished both there
     * and when the view is removed.
     */
    private var success = false

    override fun generate(dependency: ActivityAccess): View {

        return LayoutInflater.from(dependency.context).inflate(R.layout.view_sync_email, null).apply {
            findViewById<View>(R.id.back).setOnClickListener {
                dependency.performBackPress()
            }
            // Each time the view is removed, onFinished gets the current flag, so leaving before a
            // successful save reports false.
            this.removed += {
                onFinished(success)
            }
            // The button and the keyboard action share this, so both read the field's text at the
            // moment of submitting.
            val submit = {
                val newForwardEmail = findViewById<EditText>(R.id.forwardEmail)
                updateForwardEmail(this, dependency, newForwardEmail.text.toString())
            }
            findViewById<View>(R.id.submit).setOnClickListener {
                submit()
            }
            findViewById<EditText>(R.id.forwardEmail).setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit()
                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // of Done still runs after the submit.
                false
            }
        }
    }

    internal fun updateForwardEmail(v: View, dependency: ActivityAccess, updatedText: String) {
        // copyFromRealm detaches the user from Realm, which use closes on return, so the user's
        // fields stay readable afterwards.
        val user = BriretoApplication.getRealm(dependency.context).use {
            it.copyFromRealm(User.getCurrent(it))
        }
        val cloudId = user.id

        val accountToken = User.tokenString(user)
        val newForwardEmail = JsonObject()

        // The typed text is sent as it is; nothing here trims or checks it, so an empty field
        // sends an empty string.
        newForwardEmail.addProperty("smartmatch_email", updatedText)

        showProgress(v)
        API.getInstance().apiService.updateForwardEmail(accountToken, newForwardEmail, cloudId).enqueue(object :Callback<JsonObject>{
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Any transport failure, not only a lost connection, shows the no-internet
                // message.
                onCallFailed(v, t)
                hideProgress(v)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                processResponse(v, response)
                hideProgress(v)
            }
        })

    }

    private fun processResponse(v: View, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            displaySuccessMessage(v)
        } else {
            val errorMessage =
                Utils.getErrorMessageFromResponse(response, v.resources, "Error saving smartmatch email")
            showErrorMessage(v, errorMessage)
        }
    }

    private fun displaySuccessMessage(v: View) {
        success = true
        Toast.makeText(v.context, R.string.forward_email_saved, Toast.LENGTH_LONG).show()
        onFinished(success)
    }

    private fun onCallFailed(v: View, t: Throwable) {
        val errorMessage: String = v.resources.getString(R.string.error_no_internet)
        showErrorMessage(v, errorMessage)
    }

    private fun showErrorMessage(v: View, error: String) {
        val errorTextView = v.findViewById<TextView>(R.id.errorMessage)
        errorTextView.text = error
        // Fades the message in over 2000 ms and, once that ends, back out over another 2000 ms, so
        // each error is on screen for about four seconds in all.
        animateErrorFadeWithActionOnEnd(v, 1f, action = {
            animateErrorFadeWithActionOnEnd(v, 0f)
        })
    }

    private fun animateErrorFadeWithActionOnEnd(v: View, alphaValue: Float, action: (() -> Unit)? = null) {
        // The listener stays on this view's shared animator, so the fade-out call replaces it with
        // one whose action is null, which ends the chain instead of repeating it.
        v.findViewById<TextView>(R.id.errorMessage).animate().setDuration(2000).alpha(alphaValue)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    action?.let { it() }
                }
            }).start()
    }

    private fun showProgress(v: View) {
        // This uses the animator's default duration; hideProgress runs after both a response and a
        // failure, so the bar ends hidden on either path.
        v.findViewById<View>(R.id.progressBar).animate().alpha(1f).start()
    }

    private fun hideProgress(v: View) {
        v.findViewById<View>(R.id.progressBar).animate().alpha(0f).start()
    }


}
