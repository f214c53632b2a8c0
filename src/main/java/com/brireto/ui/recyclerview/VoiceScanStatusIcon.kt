/*
 * Shows the voice scanner's state as an image: a red circle when disconnected, a green circle when
 * connected, and a looping animated icon while scanning. Each change of state fades the view out,
 * swaps the image, then fades it back in. The scanning animation is stopped on detach and
 * restarted on attach. The current state is saved as its enum ordinal in a Bundle and restored
 * with the matching image.
 */
package com.brireto.ui.recyclerview

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.brireto.R

class VoiceScanStatusIcon: AppCompatImageView {
    constructor(context: Context): super(context){
        scaleType = ScaleType.FIT_XY

        setImageResource(R.drawable.red_circle)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
        scaleType = ScaleType.FIT_XY

        setImageResource(R.drawable.red_circle)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        scaleType = ScaleType.FIT_XY

        setImageResource(R.drawable.red_circle)
    }

    /**
     * This starts as DISCONNECTED to match the red circle set by every constructor, so an initial
     * disconnected() call does nothing.
     */
    private var currentState: VoiceScanState = VoiceScanState.DISCONNECTED

    fun disconnected(){
        if(currentState == VoiceScanState.DISCONNECTED){
            return
        }

        currentState = VoiceScanState.DISCONNECTED
        swapImage {
            setImageResource(R.drawable.red_circle)
        }
    }

    fun connected(){
        if(currentState == VoiceScanState.CONNECTED){
            return
        }

        currentState = VoiceScanState.CONNECTED
        swapImage {
            setImageResource(R.drawable.green_circle)
        }
    }

    /**
     * Unlike the other two setters, this has no same-state check, so each call fades the icon and
     * restarts the animation.
     */
    fun scanning(){
        currentState = VoiceScanState.SCANNING
        swapImage {
            setImageResource(R.drawable.ic_bluetooth_searching_animated)
            startScanAnimation()
        }
    }

    private fun startScanAnimation(){
        // Old callbacks are cleared first, so repeated starts do not register duplicate restart
        // callbacks.
        AnimatedVectorDrawableCompat.clearAnimationCallbacks(drawable)
        // restart the animation each time it ends so it loops
        AnimatedVectorDrawableCompat.registerAnimationCallback(drawable,
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        (drawable as? Animatable)?.start()
                    }
                })
        (drawable as? Animatable)?.start()
    }

    override fun onAttachedToWindow(){
        super.onAttachedToWindow()
        if(currentState == VoiceScanState.SCANNING){
            startScanAnimation()
        }
    }

    override fun onDetachedFromWindow(){
        // The loop is stopped and its callback removed while the view is off screen.
        // onAttachedToWindow restarts it.
        if(currentState == VoiceScanState.SCANNING){
            AnimatedVectorDrawableCompat.clearAnimationCallbacks(drawable)
            (drawable as? Animatable)?.stop()
        }

        super.onDetachedFromWindow()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as? Bundle
        super.onRestoreInstanceState(bundle?.getParcelable("super"))
        // A state that is not a Bundle, or has no saved key, yields 0 and so restores
        // DISCONNECTED.
        val currentStateInt = bundle?.getInt("currentState") ?: 0
        currentState = VoiceScanState.fromOrdinal(currentStateInt)
        when(currentState){
            VoiceScanState.DISCONNECTED -> setImageResource(R.drawable.red_circle)
            VoiceScanState.CONNECTED -> setImageResource(R.drawable.green_circle)
            VoiceScanState.SCANNING -> {
                setImageResource(R.drawable.ic_bluetooth_searching_animated)
                startScanAnimation()
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        // The ordinal is stored, so fromOrdinal must keep matching the enum's declaration order.
        bundle.putInt("currentState", currentState.ordinal)
        return bundle
    }

    private enum class VoiceScanState {
        DISCONNECTED, CONNECTED, SCANNING;

        companion object {
            /**
             * Any unknown ordinal falls back to DISCONNECTED, for example 5 maps to DISCONNECTED.
             */
            fun fromOrdinal(ordinal: Int): VoiceScanState {
                return when (ordinal) {
                    1 -> CONNECTED
                    2 -> SCANNING
                    else -> DISCONNECTED
                }
            }
        }
    }

    /**
     * The image changes only after the fade-out ends. The state is set before the fade starts.
     */
    private fun swapImage(setNewImage: () -> Unit){
        animate()
                .alpha(0f)
                .withEndAction {
                    setNewImage()
                    // The fade-in starts only from the end action, so the new image appears as the
                    // view becomes opaque again.
                    animate().alpha(1f)
                }
    }
}
