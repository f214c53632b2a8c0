/*
 * Plays a scripted intro in which the mascot head speaks two lines while three feature rows
 * (camera, card, lock) pop in one after another. Each row appears with a sound, an icon animation
 * and label text that scrolls in over 200 ms. After a reading pause the next button chimes in.
 * Clicking it plays the hover sound and resets the stack to IntroLandingSubview.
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

class IntroReceiptSmartmatchSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_receipt_smartmatch, null)!!
        val briretoHead = view.findViewById(R.id.brireto_head) as LottieAnimationView
        val nextButton = view.findViewById<View>(R.id.button_get_started)
        val speechText = view.findViewById(R.id.speech_text) as TextView

        val cameraIcon = view.findViewById(R.id.camera_icon) as LottieAnimationView
        val cameraText = view.findViewById(R.id.camera_text) as TextView
        val cardIcon = view.findViewById(R.id.card_icon) as LottieAnimationView
        val cardText = view.findViewById(R.id.card_text) as TextView
        val lockIcon = view.findViewById(R.id.lock_icon) as LottieAnimationView
        val lockText = view.findViewById(R.id.lock_text) as TextView

        // Registered before the timeline starts, but the button stays invisible until chimeIn at
        // the end.
        nextButton.setOnClickListener {
            nextButton.play(R.raw.hover)
            stack.reset(IntroLandingSubview(stack) to ViewTransition.FADE_IN_OUT)
        }

        view.onTimeline {
            animateHead(briretoHead)

            // Everything starts hidden so that each element shows up only at its own step of the
            // timeline.
            nextButton.visibility = View.INVISIBLE

            cameraIcon.visibility = View.INVISIBLE
            cameraText.visibility = View.INVISIBLE
            cardIcon.visibility = View.INVISIBLE
            cardText.visibility = View.INVISIBLE
            lockIcon.visibility = View.INVISIBLE
            lockText.visibility = View.INVISIBLE


            waitFor(1000)

            speak(speechText, briretoHead, R.string.intro_receipt_smartmatch_1) {
                //pop
                sounds(cameraIcon, TutorialResources.pops.random().toInt(), R.raw.camera)

                //tracking animation
                animateIcon(cameraIcon, TutorialResources.iconCameraAnim)

                //inflate tracking text
                textScroll(200, cameraText, view.resources.getString(R.string.gps_tracking))
            }

            nextEarlyBy(1000)
            // The card row is built as its own timeline and appended, and it plays only a random
            // pop with no extra sound.
            append(AnimationTimeline.Builder(true).apply {
                //pop
                sound(cardIcon, TutorialResources.pops.random().toInt())

                animateIcon(cardIcon, TutorialResources.iconCardAnim)

                textScroll(200, cardText, view.resources.getString(R.string.match_expenses))
            })

            // msReadWait gives the reader time between the first group of rows and the second
            // spoken line.
            waitFor(msReadWait)

            speak(speechText, briretoHead, R.string.intro_receipt_smartmatch_2) {
                //pop
                sounds(lockIcon, TutorialResources.pops.random().toInt(), R.raw.lock)


                //lock icon animation
                animateIcon(lockIcon, TutorialResources.iconLockAnim)

                //text
                textScroll(200, lockText, view.resources.getString(R.string.safe_in_one_place))
            }

            waitFor(msReadWait)

            // The final step, which reveals the next button that was hidden at the start.
            chimeIn(nextButton)
        }
        return view

    }
}
