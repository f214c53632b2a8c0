package com.beltemex.butterfly.rx

import android.view.View

import io.reactivex.disposables.Disposable

/**
 * Hands each disposable given to it to [call], which disposes it when its condition comes about.
 */
class DisposeCondition(val call: (Disposable) -> Unit) {
    operator fun plusAssign(action: () -> Unit) {
        call(DisposableLambda(action))
    }
}

infix fun <T : Disposable> T.until(condition: DisposeCondition): T {
    condition.call(this)
    return this
}

/**
 * Comes about when the view is detached from its window.
 */
val View.removed: DisposeCondition
    get() = DisposeCondition { disposable ->
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                disposable.dispose()
            }
        })
    }
