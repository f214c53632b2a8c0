/*
 * Builds the account-creation screen and wires it to a session and the navigation stack it was
 * given. Tapping next checks that both fields are non-blank, starts a sign-up, registers a
 * listener and disables the button. The listener removes itself on success, failure or expiry.
 * Success pushes the name step with a fade, and failure re-enables the button and shows the error.
 */
package com.brireto.login.tutorial2

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.server.BriretoSession
import com.brireto.ui.InfoDialog

class IntroSignUp(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(access: ActivityAccess): View {
        val view = LayoutInflater.from(access.context).inflate(R.layout.intro_account_create, null)

        val emailField = view.findViewById<EditText>(R.id.email)
        val passwordField = view.findViewById<EditText>(R.id.password)
        val nextButton = view.findViewById<Button>(R.id.next_button)
        val alreadyHaveAccount = view.findViewById<TextView>(R.id.alreadyHaveAccount)

        // Click handlers
        // Pops this sub-view off the stack.
        alreadyHaveAccount.setOnClickListener {
            stack.pop()
        }

        println("SIGN-UP SignUp view loaded.")

        nextButton.setOnClickListener {
            // The email is checked first, so when both fields are empty only the email toast shows
            // and nothing is sent.
            if (emailField.text.isBlank()) {
                Toast.makeText(view.context, R.string.email_field_empty, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (passwordField.text.isBlank()) {
                Toast.makeText(view.context, R.string.password_field_empty, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Each tap that passes validation adds a new listener to the session returned here,
            // and it stays registered until one of the three outcome callbacks removes it.
            val session = BriretoSession.getInstance(view.context)

            session.signupUser(emailField.text.toString(), passwordField.text.toString())

            session.addListener(object : BriretoSession.BriretoSessionListener {
                override fun onLoginSuccess() {
                    session.removeListener(this)
                    view.play(R.raw.hover)
                    stack.push(IntroNameSubview(stack) to ViewTransition.FADE_IN_OUT)
                }

                override fun onLoginFailed(error: String?) {
                    // Restores the button that was disabled at the end of the click, so the user
                    // can retry.
                    nextButton.isEnabled = true
                    nextButton.setText(R.string.label_log_in)
                    session.removeListener(this)
                    // A null error becomes an empty message.
                    InfoDialog(
                        view.context,
                        view.resources.getString(R.string.login_error),
                        error ?: "",
                        {}
                    ).show()
                }

                override fun onLoginExpired() {
                    session.removeListener(this)
                    Toast.makeText(
                        view.context,
                        "This account is marked as expired. This should be impossible because you just made a new account. You should contact support and tell us immediately.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Saving has no effect here, so the listener stays registered through this
                // callback.
                override fun onUserSaved() {
                    // do nothing!
                }

            })

            // The working label and disabled state block repeat taps while the request runs. Only
            // failure undoes them, because success moves on to the next screen.
            nextButton.setText(R.string.calculating)
            nextButton.isEnabled = false
        }

        return view
    }

}
