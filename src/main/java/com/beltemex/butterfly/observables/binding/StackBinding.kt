/*
 * Binds views to observable state until they detach: a SwapView shows an ObservableStack's top,
 * and a view's visibility follows a boolean. swap snapshots the current children, adds the new
 * view, then removes the old ones at once or when their exit animation ends.
 */
package com.beltemex.butterfly.observables.binding

import android.view.View

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableProperty
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.onChangeNN
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.beltemex.butterfly.views.widget.SwapView

/**
 * Shows the generated view of the stack's top, regenerated on every change, until this view is removed.
 */
fun <T : ViewGenerator> SwapView.bindStack(dependency: ActivityAccess, stack: ObservableStack<T>) {
    stack.onChangeNN.subscribe {
        // An empty stack passes null, which only removes the old children.
        swap(it.lastOrNull()?.generate(dependency), ViewTransition.NONE, false)
    }.until(removed)
}

/**
 * As bindStack, animated with the top's transition; a pop plays the popped entry's transition backwards.
 */
fun <T : ViewGenerator> SwapView.bindStackWithAnimation(dependency: ActivityAccess, stack: ObservableStack<Pair<T, ViewTransition>>) {
    var previous = listOf<Pair<T, ViewTransition>>()
    stack.onChangeNN.subscribe {
        // A pop is a strict prefix of the previous list: [A,B,C] to [A,B] plays C's transition
        // backwards, [A,B] to [D] is a push, and emptying the stack is a pop.
        val pop = it.size < previous.size && previous.subList(0, it.size) == it
        val transition = (if (pop) previous.last() else it.lastOrNull())?.second ?: ViewTransition.NONE
        // Copied because the stack emits its live list, which the next change would alter.
        previous = it.toList()
        swap(it.lastOrNull()?.first?.generate(dependency), transition, pop)
    }.until(removed)
}

fun View.bindExists(property: ObservableProperty<Boolean>) {
    property.onChangeNN.subscribe {
        visibility = if (it) View.VISIBLE else View.GONE
    }.until(removed)
}

private fun SwapView.swap(view: View?, transition: ViewTransition, pop: Boolean) {
    val old = (0 until childCount).map { getChildAt(it) }
    // On a pop the new view goes beneath the old ones, so the leaving view stays on top while it
    // animates away.
    if (view != null) addView(view, if (pop) 0 else childCount)
    val leave = { v: View -> removeView(v) }
    val direction = if (pop) -1f else 1f
    when (transition) {
        ViewTransition.NONE -> old.forEach(leave)
        ViewTransition.FADE_IN_OUT -> {
            view?.alpha = 0f
            view?.animate()?.alpha(1f)
            old.forEach { v -> v.animate().alpha(0f).withEndAction { leave(v) } }
        }
        ViewTransition.PUSH_POP -> {
            view?.translationX = direction * width
            view?.animate()?.translationX(0f)
            old.forEach { v -> v.animate().translationX(-direction * width).withEndAction { leave(v) } }
        }
        ViewTransition.UP_DOWN -> if (pop || view == null) {
            old.forEach { v -> v.animate().translationY(height.toFloat()).withEndAction { leave(v) } }
        } else {
            view.translationY = height.toFloat()
            // Old views are removed only after the new one has slid fully over them.
            view.animate().translationY(0f).withEndAction { old.forEach(leave) }
        }
    }
}
