/*
 * Builds a sign-up step that collects first name, last name and a phone number, and formats the
 * phone number as it is typed. Pressing Next checks that both names are filled in and sends them
 * to the session with patchUser. It then registers a one-shot session listener: on success it
 * moves the stack on to IntroBusinessSubview, and on expiry or failure it restores the button and
 * reports the problem. A detach listener also removes that session listener if the view leaves the
 * window first. Between the patch and a callback, the button is disabled and shows the calculating
 * label.
 */
package com.brireto.login.tutorial2

import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.server.BriretoSession
import com.brireto.ui.InfoDialog

/**
 * The stack is shared with the following step, which gets it passed along so it can keep driving
 * the same navigation.
 */
class IntroNameSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {

    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_name_new, null)!!

        val firstBox = view.findViewById(R.id.first_name) as EditText
        val lastBox = view.findViewById(R.id.last_name) as EditText
        val phone = view.findViewById(R.id.phone) as EditText
        val next = view.findViewById(R.id.next_button) as Button
        phone.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        TutorialResources.mascotCalculatingAnim.load(view.context) {}

        next.setOnClickListener {
            // Checks run in order, so only the first blank name gets a toast, and whitespace-only
            // text counts as blank; the phone field is not checked and may be sent empty.
            if (firstBox.text.isBlank()) {
                Toast.makeText(view.context, R.string.first_name_field_empty, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (lastBox.text.isBlank()) {
                Toast.makeText(view.context, R.string.last_name_field_empty, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val session = BriretoSession.getInstance(view.context)

            session.patchUser(phone.text.toString(), firstBox.text.toString(), lastBox.text.toString())

            // Every handler except onUserSaved removes this listener itself, so a single press
            // reacts to one outcome at most.
            val listener = object : BriretoSession.BriretoSessionListener {
                override fun onLoginSuccess() {
                    session.removeListener(this)
                    view.play(R.raw.hover)
                    // Resets the stack to the business step with a fade once the patched user is
                    // confirmed.
                    stack.reset(IntroBusinessSubview(stack) to ViewTransition.FADE_IN_OUT)
                }

                override fun onUserSaved() {
                }

                override fun onLoginExpired() {
                    // Restores the label and re-enables the button so the user can press Next
                    // again.
                    next.setEnabled(true)
                    next.setText(R.string.label_log_in)
                    session.removeListener(this)
                    Toast.makeText(view.context, "This account is marked as expired.  This should be impossible because you just made a new account.  You should contact support and tell us immediately.", Toast.LENGTH_LONG).show()
                }

                override fun onLoginFailed(reason: String?) {
                    next.setEnabled(true)
                    next.setText(R.string.label_log_in)
                    session.removeListener(this)
                    // A null reason becomes an empty message body, and dismissing the dialog runs
                    // an empty Runnable.
                    val dialog = InfoDialog(view.context, view.resources.getString(R.string.login_error), reason ?: "", Runnable { })
                    dialog.show()
                }
            }

            session.addListener(listener)
            // Added anew on each press; it unregisters itself and the session listener when the
            // view detaches, so no callback later touches a detached screen.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                }

                override fun onViewDetachedFromWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    session.removeListener(listener)
                    next.setEnabled(true)
                    next.setText(R.string.label_log_in)
                }
            })

            // Done last, after both listeners are in place; the button stays disabled until a
            // callback or a detach resets it.
            next.setText(R.string.calculating)
            next.setEnabled(false)
        }

        return view
    }
}
