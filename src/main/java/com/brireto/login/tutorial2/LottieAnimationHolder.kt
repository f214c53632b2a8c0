/*
 * Loads Lottie animations on demand from one bundled asset archive and plays them on
 * LottieAnimationView instances. It also adds view extensions for hovering, recolouring and
 * one-shot start hooks. A LottieAnimationHolder names one entry in animations.zip; load reads that
 * entry into composition on a background thread, then calls back on the main thread. apply plays
 * the cached composition, or loads it first if there is none yet. The hover helper cancels its
 * animator when the view's removed hook fires, and the start hook unregisters itself after one
 * use.
 */
package com.brireto.login.tutorial2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.beltemex.butterfly.rx.removed
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class LottieAnimationHolder(val filename: String){
    /**
     * Null until a load succeeds; it is written on the loader thread and read by apply on the
     * caller's thread.
     */
    var composition: LottieComposition? = null

    fun load(context: Context, onLoaded: ()->Unit): LottieAnimationHolder{
        Thread(object:Runnable{
            override fun run() {
                try {
                    val asseteManager = context.assets
                    val zip = ZipInputStream(asseteManager.open("animations.zip"))
                    var entry: ZipEntry
                    Log.d("LottieAnimationHolder", "Loading composition $filename")
                    var fileNotFound = true
                    // Stops at the first entry whose name ends with filename, leaving the stream
                    // positioned at that entry's data. For example, head.json matches both
                    // anim/head.json and bighead.json, and whichever comes first wins.
                    while(true) {
                        entry = zip.nextEntry ?: break
                        if(entry.name.endsWith(filename)){
                            Log.d("LottieAnimationHolder", "$filename found!")
                            fileNotFound = false
                            break
                        }
                    }
                    if(fileNotFound){
                        Log.e("LottieAnimationHolder", "$filename not found!")
                    }
                    composition = LottieComposition.Factory.fromInputStreamSync(zip)
                    Handler(Looper.getMainLooper()).post {
                        onLoaded()
                    }
                }catch (e: Exception){
                    Log.e("LottieAnimationHolder", "$filename failed to load!")
                    e.printStackTrace()
                    // onLoaded is posted even after a failure, so callers must check composition
                    // themselves.
                    Handler(Looper.getMainLooper()).post {
                        onLoaded()
                    }
                }
            }
        }).start()
        return this
    }

    fun apply(to: LottieAnimationView){
        composition?.let {
            // Rewinds to the start, so a view that already played this holder plays it again in
            // full.
            to.progress = 0f
            to.setComposition(it)
            to.playAnimation()
        } ?: run {
            load(to.context){
                // Retries only if the load produced a composition, so a missing or broken file
                // stops after one attempt instead of reloading without end. Each apply made before
                // loading finishes starts its own load.
                if (composition != null) apply(to)
            }
        }
    }
}

fun LottieAnimationView.animate(info: LottieAnimationHolder) = info.apply(this)

/**
 * Plays infos in turn, delay ms apart, until the view's animator listeners are removed.
 */
fun LottieAnimationView.animate(infos: List<LottieAnimationHolder>, delay: Long) =
        AnimationTimeline.Builder().apply { lottie(this@animate, infos, delay) }.start(this)

/**
 * Starts the mascot's hover and blink/look chain outside a timeline.
 */
fun LottieAnimationView.animateHead() =
        AnimationTimeline.Builder().apply { animateHead(this@animateHead) }.start(this)

/**
 * Floats the view 8dp up and back down without end, until it is detached.
 */
fun LottieAnimationView.animateHover() {
    // Moves between 0 and -8dp converted to pixels (-16 px at density 2), taking 1500 ms each way,
    // so one full cycle up and down takes 3000 ms.
    val hover = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f, -8 * resources.displayMetrics.density).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        start()
    }
    removed += { hover.cancel() }
}

/**
 * Paints every layer of the animation in one colour.
 */
fun LottieAnimationView.changeLayersColor(@ColorRes colorRes: Int) {
    val filter = PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_ATOP)
    // The ** key path matches content at any depth, and SRC_ATOP keeps each shape's own
    // transparency while replacing its colour. The same filter object is returned on every frame.
    addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, SimpleLottieValueCallback<ColorFilter> { filter })
}

/**
 * Runs action once, when the next animation on this view starts.
 */
fun LottieAnimationView.onAnimStarted(action: () -> Unit) = addAnimatorListener(object : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        // Unregisters before running action, so an animation that action starts does not trigger
        // it a second time.
        removeAnimatorListener(this)
        action()
    }
})
