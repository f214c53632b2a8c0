/*
 * Hosts the trip-replay test screens in a SwapView that shows the ViewGenerator on top of a shared
 * stack; Back pops that stack first.
 */
package com.brireto.autotriptest

import android.os.Bundle

import com.beltemex.butterfly.android.AccessibleActivity
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.binding.bindStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.widget.SwapView

class ReplayTripActivity : AccessibleActivity() {
    companion object {
        /**
         * The stack lives in the companion object, so it survives activity recreation, and the
         * init block seeds it with AutoTripTestVG on first access.
         */
        val stack: ObservableStack<ViewGenerator> = ObservableStack()

        init {
            stack.reset(AutoTripTestVG(stack))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val swapView = SwapView(this)
        setContentView(swapView)
        swapView.bindStack(this, stack)
    }

    override fun onBackPressed() {
        // Default Back handling runs only when pop returns false.
        if (!stack.pop()) super.onBackPressed()
    }
}
