/*
 * Plays the first-run intro as one timeline. The mascot and logo appear with a sound, then the
 * head animates while a speech bubble grows. Two lines are spoken, each followed by a reading
 * pause, and finally a next button chimes in. The button's handler pushes the mileage-tracking
 * intro onto the shared stack with a fade.
 */
package com.brireto.login.tutorial2

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R

class IntroLogoSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_logo, null, false)!!
        val head = view.findViewById<LottieAnimationView>(R.id.brireto_head)!!
        val logo = view.findViewById<LottieAnimationView>(R.id.brireto_logo)!!
        val next = view.findViewById<View>(R.id.next_button)
        val speechBubble = view.findViewById<View>(R.id.speech_bubble)
        val speechText = view.findViewById<TextView>(R.id.speech_text)

        view.onTimeline {
            // INVISIBLE rather than GONE keeps their layout space, so the screen does not shift
            // when they appear later.
            next.visibility = View.INVISIBLE
            speechBubble.visibility = View.INVISIBLE
            speechText.visibility = View.INVISIBLE

            // Both animations start loading with empty callbacks. The 1500 ms wait gives them time
            // to load before the appear step plays them.
            TutorialResources.mascotAppearAnim.load(view.context) { }
            TutorialResources.logoAppearAnim.load(view.context) { }
            waitFor(1500)

            // The sound and both Lottie animations run in one appended sub-timeline, which ends
            // with its own 700 ms wait.
            append(AnimationTimeline.Builder(true).apply {
                sound(dependency, R.raw.brireto_appear)
                lottie(head, TutorialResources.mascotAppearAnim)
                lottie(logo, TutorialResources.logoAppearAnim)
                waitFor(700)
            })

            append(AnimationTimeline.Builder(true).apply {
                animateHead(head)
                speechGrowIn(speechBubble, head)
            })

            // Each spoken line is followed by msReadWait so it stays readable before the next step
            // runs.
            waitFor(1_000)
            speak(speechText, head, R.string.intro_logo_1)
            waitFor(msReadWait)
            speak(speechText, head, R.string.intro_logo_2)
            waitFor(msReadWait)
            chimeIn(next)
        }

        // The listener is set right away, outside the timeline. Tapping plays the hover sound,
        // then pushes the next intro screen on the same stack.
        next.setOnClickListener {
            next.play(R.raw.hover)
            stack.push(IntroAutoMileageTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
        }
        return view
    }
}
