/*
 * Builds the subscription-choice screen and wires its controls to the navigation stack. The yearly
 * and monthly toggles are kept opposite each other. The terms and privacy links open through
 * openURL in a coloured custom tab, or show a toast when nothing can open them. Cancel dismisses
 * the stack and purchase pushes the name step with a fade.
 */
package com.brireto.login.tutorial2

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.MutableObservableProperty
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.StandardObservableProperty
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.beltemex.butterfly.views.onClick
import com.brireto.R

class IntroSubscriptionSubview (val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        // Inflates with no parent and attachToRoot false, and the caller places the returned view.
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_subscription, null, false)
        val yearlySubButton = view.findViewById<ToggleButton>(R.id.yearlySubButton)
        val monthlySubButton = view.findViewById<ToggleButton>(R.id.monthlySubButton)
        val privacyButton = view.findViewById<TextView>(R.id.privacyButton)
        val termsButton = view.findViewById<TextView>(R.id.termsButton)
        val cancelButton = view.findViewById<Button>(R.id.cancelButton)
        val purchaseButton = view.findViewById<Button>(R.id.purchaseButton)

        val isCheckedState: MutableObservableProperty<Boolean> = StandardObservableProperty(false)

        // Each toggle sets the other to the opposite state, and the chain stops because the echoed
        // call finds no change. For example, checking yearly unchecks monthly, whose listener sets
        // yearly to checked, which it already is.
        yearlySubButton.setOnCheckedChangeListener { _, isChecked -> monthlySubButton.setChecked(!isChecked)}
        monthlySubButton.setOnCheckedChangeListener { _, isChecked -> yearlySubButton.setChecked(!isChecked)}

        //opens terms of service and privacy policy in browser
        termsButton.onClick {
            openURL("https://company.example/terms/", dependency)
        }
        privacyButton.onClick {
            openURL("https://company.example/privacy-policy/", dependency)
        }

        //dismisses the stack
        cancelButton.onClick {
            // Calls dismiss on the stack, whereas the sign-up screen's back link uses pop.
            this@IntroSubscriptionSubview.stack.dismiss()
        }

        //moves on to the name step
        purchaseButton.onClick {
            // Purchase goes straight to the name step, and nothing here reads which toggle is
            // checked.
            this.stack.push (IntroNameSubview(stack) to ViewTransition.FADE_IN_OUT)
        }

        return view
    }

    //convenience function, plus error checking
    private fun openURL(urlString: String, dependency: ActivityAccess) {
        //context setup
        val context = dependency.context

        //custom tabs stuff
        val customTabsIntent = CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(context, R.color.briretoDarkBlue))
            .build()
        // This plain VIEW intent is built only to ask the package manager whether any activity can
        // handle the URL.
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(urlString)

        //open a custom tab if some available browser can open the url, else toast message
        if (context.packageManager.resolveActivity(intent, 0) != null) {
            // Reached only when the resolve check found a handler.
            customTabsIntent.launchUrl(context, Uri.parse(urlString))
        } else {
            // With no handler, the user sees a toast instead of the launch being attempted.
            Toast.makeText(context, R.string.no_browser, Toast.LENGTH_LONG).show()
        }
    }
}
