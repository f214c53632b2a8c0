/*
 * Extension functions on AnimationTimeline.Builder that compose tutorial effects for a mascot
 * head, its speech text and UI views. Most of them build a nested parallel Builder, add fades,
 * growth, sounds and Lottie clips to it, then append it to the receiver, so those effects run
 * together as one step of the outer timeline. animateHead and animateIconWithColor instead append
 * a Builder made from 0 with run and finalize lambdas. These lambdas change the passed views
 * directly: their listeners, colour callbacks, speed and visibility.
 */
package com.brireto.login.tutorial2

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.brireto.R

/**
 * Attach mascot floating / hovering animation
 */
fun AnimationTimeline.Builder.animateHead(head: LottieAnimationView){
    append(AnimationTimeline.Builder(
        0,
        run = {
            head.post {
                head.animateHover()

                // Is mascot displayed on right or left side of screen? Mirror animation on that side
                if ((head.x + head.width / 2) > head.resources.displayMetrics.widthPixels / 2) {
                    // Example with a 1080 px screen: x 700 and width 200 give a centre of 800,
                    // which is above 540, so the left chain plays.
                    head.animate(TutorialResources.mascotFloatAnimChainLeft, 1500)
                } else {
                    head.animate(TutorialResources.mascotFloatAnimChainRight, 1500)
                }
            }
        },
        finalize = {
        }
    ))
}


/**
 * Animate a message to show that the head is speaking
 */
fun AnimationTimeline.Builder.speak(on: TextView, head: LottieAnimationView, @StringRes textRes: Int, also: (AnimationTimeline.Builder) -> Unit = {}) {
    // Added to the outer timeline before the parallel group, so the old text fades out before the
    // new text starts.
    fadeOut(100, on)

    AnimationTimeline.Builder(parallel = true).apply {
        // Text animation duration based on text length
        val charCount = on.MsForText(textRes)

        // Text
        textScroll(
            duration = charCount,
            view = on,
            // Parsed as HTML so markup in the string resource is rendered
            newText = Html.fromHtml(on.resources.getString(textRes))
        )

        // Talking and typing sounds for the length of the text
        sound(on, R.raw.talking_beeps, charCount)
        sound(on, R.raw.typing, charCount)

        // Runs in the same parallel group, so the fade-in overlaps the start of the scroll.
        fadeIn(100, on)

        // "Chin animation"
        if(head.x > head.resources.displayMetrics.widthPixels / 2) {
            // Unlike animateHead, this tests the left edge rather than the centre.
            lottie(
                animation = TutorialResources.mascotSpeakLAnim,
                lottie = head,
                duration = 100
            )
        } else {
            // Example with a 1080 px screen: x 600 is above 540 and picks the L clip, while x 500
            // falls through to this R clip.
            lottie(
                animation = TutorialResources.mascotSpeakRAnim,
                lottie = head,
                duration = 100
            )
        }

        //Additional animation events
        also.invoke(this)
        // Appended last so the group holds every effect added above.
        this@speak.append(this)
    }
}

/**
 * Grow a speech bubble in from the head of a mascot
 */
fun AnimationTimeline.Builder.speechGrowIn(speechBubble: View, head: View) {
    AnimationTimeline.Builder(parallel = true).apply {
        growInFrom(500, speechBubble, head)
        sound(head, R.raw.bubble_appear)
        this@speechGrowIn.append(this)
    }
}

fun AnimationTimeline.Builder.animateIcon(view: LottieAnimationView, info: LottieAnimationHolder) {
    // Uses the default dark blue tint.
    animateIconWithColor(view, info, R.color.briretoDarkBlue)
}

/**
 * Finalize repeats run's setup and also sets speed 4. The matrix adds the tint's 0–255 channel
 * values to each pixel, and results are clamped. Example: a pixel (100,100,100) with tint
 * (50,0,200) becomes (150,100,255).
 */
fun AnimationTimeline.Builder.animateIconWithColor(view: LottieAnimationView, info: LottieAnimationHolder, @ColorRes colorRes: Int) {
    append(AnimationTimeline.Builder(
        0,
        run = {
            view.repeatCount = 0
            view.removeAllAnimatorListeners()
            info.apply(view)
            val color = ContextCompat.getColor(view.context, colorRes)
            // Offset each colour channel by the tint colour
            val filter = ColorMatrixColorFilter(floatArrayOf(
                1f, 0f, 0f, 0f, Color.red(color).toFloat(),
                0f, 1f, 0f, 0f, Color.green(color).toFloat(),
                0f, 0f, 1f, 0f, Color.blue(color).toFloat(),
                0f, 0f, 0f, 1f, 0f
            ))
            view.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, SimpleLottieValueCallback<ColorFilter> { filter })
            view.visibility = View.VISIBLE
            view.parent?.requestLayout()
        },
        finalize = {
            view.repeatCount = 0
            view.speed = 4f
            view.removeAllAnimatorListeners()
            info.apply(view)
            val color = ContextCompat.getColor(view.context, colorRes)
            // Offset each colour channel by the tint colour
            val filter = ColorMatrixColorFilter(floatArrayOf(
                1f, 0f, 0f, 0f, Color.red(color).toFloat(),
                0f, 1f, 0f, 0f, Color.green(color).toFloat(),
                0f, 0f, 1f, 0f, Color.blue(color).toFloat(),
                0f, 0f, 0f, 1f, 0f
            ))
            view.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, SimpleLottieValueCallback<ColorFilter> { filter })
            view.visibility = View.VISIBLE
            view.parent?.requestLayout()
        }
    ))
}

fun AnimationTimeline.Builder.chimeIn(view: View) {
    AnimationTimeline.Builder(parallel = true).apply {
        fadeIn(500, view)
        // The sound plays in parallel with the 500 ms fade.
        sound(view, R.raw.bubble_appear)
        this@chimeIn.append(this)
    }
}

fun AnimationTimeline.Builder.whooshIn(view: View) {
    AnimationTimeline.Builder(parallel = true).apply {
        fadeExpandIn(500, view)
        // random() picks one clip per call and throws if the list is empty.
        sound(view, TutorialResources.whooshes.random())
        this@whooshIn.append(this)
    }
}

fun AnimationTimeline.Builder.popIn(view: View) {
    AnimationTimeline.Builder(parallel = true).apply {
        growIn(500, view)
        // The sound is picked at random per call, as in whooshIn, and plays alongside the 500 ms
        // grow.
        sound(view, TutorialResources.pops.random())
        this@popIn.append(this)
    }
}
