/*
 * Holds the tutorial's assets: Lottie animation holders keyed by asset file name, and raw sound
 * resource ids. Most holders are var, so callers can swap them at runtime. The mascot float chains
 * alternate one shared blink holder with glances up, forward and down.
 */
package com.brireto.login.tutorial2

import com.brireto.R

object TutorialResources {

    var iconCalAnim = LottieAnimationHolder("calendar.json")
    var iconCardAnim = LottieAnimationHolder("credit_card.json")
    var iconEmailAnim = LottieAnimationHolder("email.json")
    var iconLockAnim = LottieAnimationHolder("lock.json")
    var iconMapAnim = LottieAnimationHolder("map.json")
    var iconCameraAnim = LottieAnimationHolder("camera.json")
    /**
     * Points to the same map.json asset but is a separate holder from iconMapAnim.
     */
    var iconNavigationAnim = LottieAnimationHolder("map.json")
    var logoAppearAnim = LottieAnimationHolder("logo.json")

    /**
     * The same blink instance sits at indices 0, 2 and 4, so the six-step list holds only four
     * distinct holders.
     */
    val mascotFloatAnimChainLeft: List<LottieAnimationHolder> = LottieAnimationHolder("LBlink.json").let {
        listOf(
                it,
                LottieAnimationHolder("LLookingUp.json"),
                it,
                LottieAnimationHolder("LLookingForward.json"),
                it,
                LottieAnimationHolder("LLookingDown.json")
        )
    }

    val mascotFloatAnimChainRight: List<LottieAnimationHolder> = LottieAnimationHolder("RBlink.json").let {
        listOf(
                it,
                LottieAnimationHolder("RLookingUp.json"),
                it,
                LottieAnimationHolder("RLookingForward.json"),
                it,
                LottieAnimationHolder("RLookingDown.json")
        )
    }

    /**
     * Starts as the exact right-blink object from the right chain, not a copy.
     */
    var mascotAppearAnim: LottieAnimationHolder = mascotFloatAnimChainRight.first()

    var mascotSpeakRAnim = LottieAnimationHolder("RTalkingShort.json")
    var mascotSpeakLAnim = LottieAnimationHolder("LTalkingShort.json")
    var mascotCalculatingAnim = LottieAnimationHolder("RCalculating.json")

    /**
     * Meant for List.random(), which picks one of the four whooshes per call.
     */
    val whooshes = listOf(R.raw.whoosh_1, R.raw.whoosh_2, R.raw.whoosh_3, R.raw.whoosh_4)

    val pops = listOf(R.raw.pop_2)
}
