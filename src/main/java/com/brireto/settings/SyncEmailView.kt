/*
 * Shows and edits the forwarding email address that the server keeps for the current user.
 * Construction inflates the layout, wires the back button, the submit button and the keyboard Done
 * action, then starts a request whose result fills the forwardEmail field. Submitting, by button
 * or by Done, posts the field's text and reports the outcome in a dialog while a progress view
 * fades in and back out. The load request is cancelled on detach, while the save request keeps
 * running with its callbacks ignored once the view is detached.
 */
package com.brireto.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.library.Utils
import com.brireto.realm.User
import com.brireto.server.API
import kotlinx.android.synthetic.main.view_sync_email.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncEmailView(context: Context, container: ViewContainer, arguments: Bundle?)
    : BaseContainedView(context, container, arguments) {

    /**
     * Overwritten on each submit, so it refers only to the latest save request.
     */
    private var updateEmailCall: Call<JsonObject>? = null
    /**
     * Kept so that onDetachedFromWindow can cancel the initial load.
     */
    private var getEmailCall: Call<JsonObject>? = null

    init {
        View.inflate(context, R.layout.view_sync_email, this)

        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        findViewById<View>(R.id.submit).setOnClickListener {
            val updatedText = forwardEmail.text.toString()
            updateForwardEmail(updatedText)
        }

        forwardEmail.setOnEditorActionListener { textView, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                val updatedText = textView.text.toString()
                updateForwardEmail(updatedText)
            }
            // Returning false leaves the action unconsumed, so the text view's own handling of
            // Done still runs after the save starts.
            false
        }

        val user = getUser()
        // Uses a detached copy of the user, so the token and id are read after the realm has
        // already been closed.
        getEmailCall = API.getInstance().apiService.getForwardedEmail(User.tokenString(user), user.id)
        getEmailCall?.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Cancelling on detach also ends up here, and that case must show no error dialog
                // for a screen that is gone.
                if (call.isCanceled) return
                onCallFailed(t)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val body = response.body() ?: return
                    val emailElement = body.get("email")
                    // An explicit JSON null becomes an empty string, so the field is cleared
                    // rather than showing "null".
                    val email = if (emailElement.isJsonNull) "" else emailElement.asString
                    forwardEmail.setText(email)
                }
            }
        })
    }

    private fun updateForwardEmail(updatedText: String) {
        val payload = JsonObject()
        // Reads the live user from the container's realm, taking the id and token before the
        // asynchronous call starts.
        val user = User.getCurrent(container.realm)

        val aUserId = user.id
        val userToken = User.tokenString(user)

        // The save sends the text under "smartmatch_email", while the load reads it back from
        // "email".
        payload.addProperty("smartmatch_email", updatedText)

        showProgress()

        updateEmailCall = API.getInstance().apiService.updateForwardEmail(userToken, payload, aUserId)
        updateEmailCall?.enqueue(object : Callback<JsonObject>{

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The save is left to finish after the screen closes; only its messages are dropped.
                if (!isAttachedToWindow) return
                onCallFailed(t)
                hideProgress()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Same detachment guard as in onFailure, so no dialog is built for a window that
                // is gone.
                if (!isAttachedToWindow) return
                processResponse(response)
                hideProgress()
            }
        })
    }

    // Detached copy of the current user, usable after the realm is closed
    private fun View.getUser(): User {
        // use closes the realm even if the copy throws.
        return BriretoApplication.getRealm(context).use {
            it.copyFromRealm(User.getCurrent(it))
        }
    }

    override fun onDetachedFromWindow() {
        getEmailCall?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * A 2xx status shows a success dialog; any other status shows an error dialog whose text Utils
     * derives from the response.
     */
    private fun processResponse(response: Response<JsonObject>) {
        if (response.isSuccessful) {
            showDialog(context, resources.getString(R.string.tut_success), resources.getString(R.string.forward_email_saved))
        } else {
            val message = Utils.getErrorMessageFromResponse(response, resources, "Error saving smartmatch email")

            showDialog(context, resources.getString(R.string.error), message)
        }
    }

    private fun displaySuccessMessage() {
        Toast.makeText(context, R.string.forward_email_saved, Toast.LENGTH_LONG).show()
    }

    /**
     * Every transport failure shows the same no-internet message, whatever the throwable is.
     */
    private fun onCallFailed(throwable: Throwable) {
        val message = resources.getString(R.string.error_no_internet)
        showDialog(context, resources.getString(R.string.error), message)
    }

    private fun showErrorMessage(error: String) {

        errorMessage.text = error
        // The fade-out is deferred into a lambda, so it only starts when the fade-in animation
        // ends.
        val challengeFadeInWithActionOnEnd = {
            animateErrorFadeWithActionOnEnd(0f)
        }
        // The label fades in over 2000 ms and then back out over 2000 ms, about 4 seconds in
        // total.
        animateErrorFadeWithActionOnEnd(1f, challengeFadeInWithActionOnEnd)
    }

    private fun animateErrorFadeWithActionOnEnd(alpha: Float, action: (() -> Unit)? = null) {
        // setListener replaces the listener from any earlier animation; the fade-out call passes
        // no action, so its end does nothing.
        errorMessage.animate().setDuration(2000).alpha(alpha).setListener(object: AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                action?.invoke()
            }
        }).start()
    }

    private fun showProgress() {
        // Progress is shown by alpha only, so the view keeps its place in the layout while hidden.
        progressView.animate().alpha(1.0f).start()
    }

    private fun hideProgress() {
        progressView.animate().alpha(0.0f).start()
    }

    private fun showDialog(context: Context, title: String, message: String) {

        AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.ok) { _, _ ->
                }.show()
    }
}
