/*
 * Builds the tutorial screen for the auto-mileage-tracking step and wires its next button to push
 * the receipt smartmatch screen onto the shared stack with a fade, so every step hands the same
 * stack forward. A script on the view's timeline first sets the bubble, both icons, their captions
 * and the next button invisible. It then waits, grows the speech bubble and calls speak for two
 * string resources in turn. Each call carries a block that sounds, animates and captions one icon,
 * and a chimeIn on the next button ends the script.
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

class IntroAutoMileageTrackingSubview(
        val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>
) : ViewGenerator() {
    override fun generate(access: ActivityAccess): View {
        val v = LayoutInflater.from(access.context).inflate(R.layout.intro_auto_mileage_tracking, null)

        //Storing
        val head = v.findViewById<LottieAnimationView>(R.id.brireto_head)
        val next = v.findViewById<View>(R.id.next_button)
        val speechBubble = v.findViewById<View>(R.id.speech_bubble)
        val speechText = v.findViewById<TextView>(R.id.speech_text)
        val gpsIcon = v.findViewById<LottieAnimationView>(R.id.gps_icon)
        val gpsText = v.findViewById<TextView>(R.id.gps_text)
        val calendarIcon = v.findViewById<LottieAnimationView>(R.id.calendar_icon)
        val calendarText = v.findViewById<TextView>(R.id.calendar_text)

        //Behavior
        next.setOnClickListener {
            stack.push(IntroReceiptSmartmatchSubview(stack) to ViewTransition.FADE_IN_OUT)
        }

        //Animation
        v.onTimeline {
            head.animateHead()
            // These are hidden inside the timeline rather than in the layout. INVISIBLE, unlike
            // GONE, keeps each view's space, so the layout does not shift when they appear.
            next.visibility = View.INVISIBLE
            speechBubble.visibility = View.INVISIBLE
            gpsIcon.visibility = View.INVISIBLE
            gpsText.visibility = View.INVISIBLE
            calendarIcon.visibility = View.INVISIBLE
            calendarText.visibility = View.INVISIBLE
            waitFor(1000)
            speechGrowIn(speechBubble, head)
            // The trailing block belongs to this first line and touches only the GPS icon and
            // caption. The calendar pair gets the same treatment with the second line, after a
            // msReadWait pause.
            speak(speechText, head, R.string.intro_auto_mileage_tracking_1) {
                sounds(gpsIcon, random(TutorialResources.whooshes), random(TutorialResources.pops))
                animateIcon(gpsIcon, TutorialResources.iconMapAnim)
                textScroll(200, gpsText, v.resources.getString(R.string.gps_tracking))
            }
            waitFor(msReadWait)
            speak(speechText, head, R.string.intro_auto_mileage_tracking_2) {
                sounds(calendarIcon, random(TutorialResources.pops))
                animateIcon(calendarIcon, TutorialResources.iconCalAnim)
                textScroll(200, calendarText, v.resources.getString(R.string.sync_calendar))
            }
            waitFor(msReadWait)
            chimeIn(next)
        }

        return v
    }
}
