package com.brireto.utilities

import android.animation.ValueAnimator

/**
 * Animators whose update callbacks receive the animated value already cast to its type.
 */
object TypedValueAnimator {
    /** A ValueAnimator for Int values with a listener that provides a typed value */
    class IntAnimator(vararg values: Int) : ValueAnimator() {
        init {
            setIntValues(*values)
        }

        /**
         * The lambda runs with the animator as receiver, and the animator is returned so calls can
         * be chained.
         */
        fun onUpdate(lambda: IntAnimator.(Int) -> Unit): IntAnimator {
            this.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // This cast holds because init only sets Int values.
                    lambda(this@IntAnimator, animatedValue as Int)
                }
            })

            return this
        }
    }

    /** A ValueAnimator for Float values with a listener that provides a typed value */
    class FloatAnimator(vararg values: Float) : ValueAnimator() {
        init {
            setFloatValues(*values)
        }

        fun onUpdate(lambda: FloatAnimator.(Float) -> Unit): FloatAnimator {
            this.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // This cast holds because init only sets Float values.
                    lambda(this@FloatAnimator, animatedValue as Float)
                }
            })

            return this
        }
    }
}
