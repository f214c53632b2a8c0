package com.beltemex.butterfly.views.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Shows one view at a time; see bindStack in observables.binding.
 */
class SwapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
