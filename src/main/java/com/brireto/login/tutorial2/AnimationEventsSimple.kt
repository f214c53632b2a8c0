/*
 * Extension functions on AnimationTimeline.Builder, most of which append one nested step made of a
 * frame count, a run block that starts the effect, and a finalize block that writes the step's end
 * state directly. View effects set a start pose in run and pass the motion to ViewPropertyAnimator
 * or a ValueAnimator. Their finalize blocks cancel that animator before writing end values, so a
 * running animation cannot overwrite those values later. Lottie and sound steps take zero frames
 * unless given a length, so they start together with the next step instead of delaying it.
 */
package com.brireto.login.tutorial2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.beltemex.butterfly.android.ActivityAccess

/**
 * Reveals newText from left to right over duration ms by moving the start of a transparent span.
 * For example, 10 characters over 500 ms with the linear interpolator give amount 5 at 250 ms, so
 * characters 0–4 show and 5–9 stay hidden. Hidden characters still take up space, so the label
 * does not reflow as the text appears.
 */
fun AnimationTimeline.Builder.textScroll(duration: Long, view: TextView, newText: CharSequence) {
    // Held outside run so that finalize can cancel the reveal; if finalize runs before run, it is
    // still null and the safe call does nothing.
    var anim: ValueAnimator? = null
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                // Characters not yet revealed are covered by a transparent span
                view.text = SpannableString(newText).apply {
                    setSpan(ForegroundColorSpan(0), 0, newText.length, 0)
                }
                view.visible()

                anim = ValueAnimator.ofInt(0, newText.length).apply {
                    this.duration = duration
                    interpolator = LinearInterpolator()
                    // Each frame rebuilds the SpannableString with the span starting at the
                    // current count. toString drops spans, so the check below reacts only to text
                    // whose characters differ from newText.
                    addUpdateListener {
                        // A later step has put its own text on the label (a skip finalizes only the
                        // steps still waiting), so this reveal stops rather than write over it.
                        if (view.text.toString() != newText.toString()) return@addUpdateListener cancel()
                        val amount = animatedValue as Int

                        view.text = SpannableString(newText).apply {
                            setSpan(ForegroundColorSpan(0), amount, newText.length, 0)
                        }
                    }
                    start()
                }
            },
            finalize = {
                anim?.cancel()
                view.text = SpannableString(newText)
                view.visible()
            }
    ))
}
/**
 * Grows view from zero scale while it slides from the centre of other back to its own saved
 * translation. Centres use integer division on layout bounds: other spanning 0–100 and view
 * spanning 200–300 give translationX 50 − 250 = −200. left and right are relative to each view's
 * parent, so the offset lines up on screen only when both views share a parent.
 */
fun AnimationTimeline.Builder.growInFrom(duration: Long, view: View, other: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.scaleX = 0f
                view.scaleY = 0f

                val oldX = view.translationX
                val oldY = view.translationY

                view.translationX = ((other.left + other.right) / 2 - (view.left + view.right) / 2).toFloat()
                view.translationY = ((other.top + other.bottom) / 2 - (view.top + view.bottom) / 2).toFloat()

                view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationX(oldX)
                        .translationY(oldY)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.scaleX = 1f
                view.scaleY = 1f
                view.visible()
            }
    ))
}

/**
 * Scales view from zero to full size about its pivot; finalize forces full scale.
 */
fun AnimationTimeline.Builder.growIn(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.scaleX = 0f
                view.scaleY = 0f

                view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.scaleX = 1f
                view.scaleY = 1f
                view.visible()
            }
    ))
}

/**
 * Mirror of growIn: it starts at full scale and shrinks to zero, leaving the view visible but with
 * no size on screen.
 */
fun AnimationTimeline.Builder.shrinkOut(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.scaleX = 1f
                view.scaleY = 1f

                view.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.scaleX = 0f
                view.scaleY = 0f
                view.visible()
            }
    ))
}

/**
 * Starts transparent and one view height above its place, then slides down while fading in. Before
 * layout the height is 0, so only the fade shows.
 */
fun AnimationTimeline.Builder.fadeUpIn(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.alpha = 0f
                view.translationY = -view.height.toFloat()

                view.animate()
                        .translationY(0f)
                        .alpha(1f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.translationY = 0f
                view.alpha = 1f
                view.visible()
            }
    ))
}

/**
 * Animates from the view's current translation and alpha rather than from a fixed start pose.
 */
fun AnimationTimeline.Builder.fadeUpOut(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.animate()
                        .translationY(-view.height.toFloat())
                        .alpha(0f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.alpha = 0f
            }
    ))
}

/**
 * Fades in while widening from zero horizontal scale; vertical scale is left unchanged.
 */
fun AnimationTimeline.Builder.fadeExpandIn(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.alpha = 0f
                view.scaleX = 0f

                view.animate()
                        .scaleX(1f)
                        .alpha(1f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.alpha = 1f
                view.scaleX = 1f
                view.visible()
            }
    ))
}

fun AnimationTimeline.Builder.fadeIn(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.visible()

                view.alpha = 0f

                view.animate()
                        .alpha(1f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.alpha = 1f
                view.visible()
            }
    ))
}

/**
 * Fades from the view's current alpha to zero; unlike fadeIn, run sets no start alpha or
 * visibility.
 */
fun AnimationTimeline.Builder.fadeOut(duration: Long, view: View) {
    append(AnimationTimeline.Builder(
            frameCount = duration,
            run = {
                view.parent?.requestLayout()

                view.animate()
                        .alpha(0f)
                        .setDuration(duration)
                        .start()
            },
            finalize = {
                view.animate().cancel()
                view.alpha = 0f
                view.visible()
            }
    ))
}

/**
 * Zero-frame step that applies info to the Lottie view, so the timeline moves on at once while the
 * clip keeps playing under later steps. repeats goes to repeatCount, where 0 plays the clip once.
 */
fun AnimationTimeline.Builder.lottie(view: LottieAnimationView, info: LottieAnimationHolder, repeats: Int = 0) {
    // finalize sets speed 0 and progress 1, which leaves the clip frozen on its last frame.
    append(AnimationTimeline.Builder(
            frameCount = 0L,
            run = {
                view.visible()
                view.repeatCount = repeats
                view.removeAllAnimatorListeners()
                info.apply(view)
            },
            finalize = {
                info.apply(view)
                view.speed = 0f
                view.progress = 1f
                view.visible()
            }
    ))
}

/**
 * Plays animation once on lottie; the step takes duration ms of the timeline.
 */
fun AnimationTimeline.Builder.lottie(animation: LottieAnimationHolder, lottie: LottieAnimationView, duration: Long) {
    // The Lottie step takes no frames, so waitFor is what gives this call its duration on the
    // timeline.
    this.lottie(lottie, animation)
    waitFor(duration)
}

/**
 * Plays infos in order and loops forever, pausing delay ms between clips, without holding the
 * timeline. next wraps the index with modulo: starting from -1, three clips give 0, 1, 2, 0 and so
 * on. An empty list fails, because the modulo divides by zero in run and last() throws in
 * finalize.
 */
fun AnimationTimeline.Builder.lottie(view: LottieAnimationView, infos: List<LottieAnimationHolder>, delay: Long = 0L) {
    // finalize shows the last clip's final frame and stops it with speed 0.
    append(AnimationTimeline.Builder(
            frameCount = 0L,
            run = {
                view.visible()
                var currentAnimation = -1
                val next = {
                    currentAnimation = (currentAnimation + 1) % infos.size
                    infos[currentAnimation]
                }
                view.repeatCount = 0
                view.animate(next())
                view.addAnimatorListener(object : AnimatorListenerAdapter() {
                    // Each clip's end schedules the next clip, and the listener re-adds itself
                    // after starting that clip so that the cycle continues.
                    override fun onAnimationEnd(animation: Animator?) {
                        view.pauseAnimation()
                        // The posted block runs on the view's message queue after delay ms; even
                        // with delay 0 it waits for a later turn of the loop.
                        view.postDelayed({
                            view.repeatCount = 0
                            view.animate(next())
                            view.addAnimatorListener(this)
                        }, delay)
                    }
                })
            },
            finalize = {
                infos.last().apply(view)
                view.progress = 1f
                view.speed = 0f
                view.visible()
            }
    ))
}

/**
 * Zero-frame step: the sound starts and the timeline continues at once. finalize does nothing, so
 * no sound stands in for it.
 */
fun AnimationTimeline.Builder.sound(access: ActivityAccess, soundResource: Int) {
    append(AnimationTimeline.Builder(
            frameCount = 0,
            run = {
                access.play(soundResource)
            },
            finalize = {}
    ))
}

/**
 * Passes all resources to playChain in one call, inside a single step.
 */
fun AnimationTimeline.Builder.sounds(access: ActivityAccess, vararg soundResources: Int) {
    append(AnimationTimeline.Builder(
            frameCount = 0,
            run = {
                access.playChain(*soundResources)
            },
            finalize = {}
    ))
}

/**
 * Casts the view's context to ActivityAccess; a context that is not one, such as a wrapper around
 * the activity, throws ClassCastException.
 */
fun AnimationTimeline.Builder.sound(view: View, soundResource: Int) {
    sound(view.context as ActivityAccess, soundResource)
}

/**
 * Uses the same cast as the single-sound overload.
 */
fun AnimationTimeline.Builder.sounds(view: View, vararg soundResources: Int) {
    sounds(view.context as ActivityAccess, *soundResources)
}

/**
 * Unlike the plain sound step, this one occupies forLength of the timeline and passes the same
 * length to play.
 */
fun AnimationTimeline.Builder.sound(access: ActivityAccess, soundResource: Int, forLength: Long) {
    append(AnimationTimeline.Builder(
            frameCount = forLength,
            run = {
                access.play(soundResource, forLength)
            },
            finalize = {}
    ))
}

/**
 * Uses the same context cast as the other View overloads.
 */
fun AnimationTimeline.Builder.sound(view: View, soundResource: Int, forLength: Long) {
    sound(view.context as ActivityAccess, soundResource, forLength)
}
