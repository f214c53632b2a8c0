/*
 * Shows the intro step where the user enters a forwarding email, sends it to the server, and then
 * either advances or shows an error. generate inflates the layout and wires both the link button
 * and the keyboard's done action to updateForwardEmail. That method reads the current user from
 * Realm, builds a JSON body with the typed text, fades in the progress bar and enqueues the
 * request. The callback hides the progress bar again and routes the outcome. A successful response
 * gives a toast and pushes IntroCompleteSubview, while a failed call or error response shows a
 * message that fades in and then out. The "disable" button skips straight to the same next step
 * without sending anything.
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

class IntroSetEmailTrackingSubview(
        val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>
) : ViewGenerator() {

  /**
   * Will update forward email
   */
  fun View.updateForwardEmail(dependency: ActivityAccess, updatedText: String) {
    // Update forward email
    val user = BriretoApplication.getRealm(dependency.context).use { realm ->
      realm.copyFromRealm(User.getCurrent(realm))
    }
    val jSon = JsonObject()
    val id = user.id
    val auth = User.tokenString(user)
    jSon.addProperty("smartmatch_email", updatedText)

    // Show progress
    showProgress(this)
    // The call runs asynchronously, and both callbacks hide the progress bar, so it returns to
    // alpha 0 whether the server answered or the request failed.
    API.getInstance().apiService.updateForwardEmail(auth, jSon, id).enqueue(object : Callback<JsonObject> {
      override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        processResponse(this@updateForwardEmail, response)
        hideProgress(this@updateForwardEmail)
      }

      override fun onFailure(call: Call<JsonObject>, throwable: Throwable) {
        onCallFailed(this@updateForwardEmail, throwable)
        hideProgress(this@updateForwardEmail)
      }
    })
  }

  /**
   * Will process response from the server while attempting to change forward email
   */
  private fun processResponse(view: View, response: Response<JsonObject>) {
    // isSuccessful means an HTTP 2xx code; any other code, such as 400, takes the error branch
    // with the server's message or the fallback string.
    if (response.isSuccessful) {
      displaySuccessMessage(view)

      // Go to next screen
      stack.push(IntroCompleteSubview(stack) to ViewTransition.FADE_IN_OUT)
    } else {
      // Get error message and display it
      showErrorMessage(view, Utils.getErrorMessageFromResponse(response, view.resources, "Error saving smartmatch email"))
    }
  }

  /**
   * Will display success message
   */
  private fun displaySuccessMessage(view: View) {
    Toast.makeText(view.context, R.string.forward_email_saved, Toast.LENGTH_LONG).show()
  }

  /**
   * Will handle on call failed case
   */
  private fun onCallFailed(view: View, throwable: Throwable) {
    // Every failure is shown as the same no-internet message, whatever the throwable was.
    val text = view.resources.getString(R.string.error_no_internet)
    showErrorMessage(view, text)
  }

  /**
   * Will show error message with error view
   */
  private fun showErrorMessage(view: View, error: String) {
    val errorMessageView = view.findViewById<TextView>(R.id.errorMessage)
    errorMessageView.text = error

    // The message fades to fully visible over 2000 ms, and only when that ends does it fade back
    // out over another 2000 ms, so it stays on screen about four seconds.
    animateErrorFadeWithActionOnEnd(view, 1f) {
      animateErrorFadeWithActionOnEnd(view, 0f)
    }
  }

  /**
   * Will animate error fade
   */
  private fun animateErrorFadeWithActionOnEnd(view: View, alpha: Float, action: (() -> Unit)? = null) {
    val errorMessageView: View = view.findViewById(R.id.errorMessage)

    // Each call sets a new listener on the view's animator; the fade-out passes no action, so its
    // end triggers nothing and the chain stops.
    errorMessageView.animate().setDuration(2000).alpha(alpha).setListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        action?.invoke()
      }
    }).start()
  }

  /**
   * Will show progress
   */
  private fun showProgress(view: View) {
    // Show progress bar
    view.findViewById<View>(R.id.tutorial_SetEmail_ProgressBar).animate().alpha(1f).start()
  }

  /**
   * Fades the progress bar out, the reverse of showProgress.
   */
  private fun hideProgress(view: View) {
    // Hide progress bar
    view.findViewById<View>(R.id.tutorial_SetEmail_ProgressBar).animate().alpha(0f).start()
  }

  override fun generate(dependency: ActivityAccess): View {
    val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_email, null)
    // The text is read when submit runs, so both the button and the keyboard path send the field's
    // current content.
    val submit: () -> Unit = {
      val emailEditText = view.findViewById<EditText>(R.id.forwardEmail)
      view.updateForwardEmail(dependency, emailEditText.text.toString())
    }
    view.findViewById<View>(R.id.link_email).setOnClickListener {
      submit()
    }
    view.findViewById<EditText>(R.id.forwardEmail).apply {
      setOnEditorActionListener { _, id, _ ->
        if (id == EditorInfo.IME_ACTION_DONE) submit()
        // Returning false means the editor action is not reported as consumed here.
        false
      }
    }
    view.findViewById<View>(R.id.disable).apply {
      setOnClickListener {
        play(view, R.raw.hover)
        // Skipping leaves the forwarding email unchanged and goes to the same next screen as a
        // successful save.
        stack.push(IntroCompleteSubview(stack) to ViewTransition.FADE_IN_OUT)
      }
    }
    return view
  }
}
