/*
 * Builds the intro landing screen. It inflates the layout, starts the mascot head and logo
 * animations, and wires up three buttons. Sign-in leaves the shared stack by starting
 * ViewContainerActivity with LogInView's class name in its extras. Sign-up and the help center
 * push new generators onto the stack.
 */
package com.brireto.login.tutorial2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.baseui.ViewContainerActivity
import com.brireto.login.LogInView

class IntroLandingSubview constructor(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_landing, null, false)!!
        val head = view.findViewById<LottieAnimationView>(R.id.brireto_head)!!
        val logo = view.findViewById<LottieAnimationView>(R.id.brireto_logo)!!
        val signIn = view.findViewById<View>(R.id.landing_sign_in)
        val signUp = view.findViewById<View>(R.id.landing_sign_up)
        head.animateHead()
        logo.changeLayersColor(R.color.mainText)
        logo.animate(TutorialResources.logoAppearAnim)

        // Sign-in does not use the stack. It starts a separate activity with no flags, so the
        // current activity stays below it in the Android back stack.
        signIn.setOnClickListener {
            val bundle = Bundle()
            val signIntent = Intent(view.context, ViewContainerActivity::class.java)
            // The view to show is sent as a class name string under this key, so the receiving
            // activity must read the same key.
            bundle.putString("ViewContainerActivity_view_name", LogInView::class.java.name)
            signIntent.putExtras(bundle)
            view.context.startActivity(signIntent)
        }

        // The hover sound plays before the push. IntroSignUp is given the same stack, so later
        // screens keep using one shared history.
        signUp.setOnClickListener {
            view.play(R.raw.hover)
            stack.push(IntroSignUp(stack) to ViewTransition.PUSH_POP)
        }

        // The help center opens with an up-down transition rather than the push-pop transition
        // that sign-up uses.
        view.findViewById<TextView>(R.id.helpCenter).setOnClickListener {
            stack.push(LoginHelpCenterVG() to ViewTransition.UP_DOWN)
        }

        return view
    }
}
