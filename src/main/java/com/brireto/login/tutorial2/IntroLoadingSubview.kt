/*
 * Shows a loading layout, then picks the first real intro screen from a stored flag and resets the
 * stack to that screen. The first run gets the logo intro and sets the flag. Every later run goes
 * straight to the landing screen.
 */
package com.brireto.login.tutorial2

import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R

class IntroLoadingSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(access: ActivityAccess): View {
        val view = LayoutInflater.from(access.context).inflate(R.layout.intro_loading, null, false)!!
        // Posting delays the reset until after generate has returned this view, instead of
        // changing the stack while the view is still being built.
        view.post {
            val ctx = view.context
            val prefs = IntroCollectiveActivity.prefs(ctx)
            // The logo intro is shown only once; later starts go straight to the landing screen.
            val created = (if(prefs.getBoolean("intro_viewed", false)){
                IntroLandingSubview(stack)
            } else {
                // The flag is saved with apply before the logo screen is shown, so an interrupted
                // first run still counts as viewed.
                prefs.edit().putBoolean("intro_viewed", true).apply()
                IntroLogoSubview(stack)
            }) to ViewTransition.NONE
            stack.reset(created)
        }
        return view
    }
}
