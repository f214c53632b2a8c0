/*
 * Declares a view that is an ExoPlayer PlayerView and adds only the standard constructor
 * overloads.
 */
package com.beltemex.butterfly.views.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.exoplayer2.ui.PlayerView

class VideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : PlayerView(context, attrs, defStyleAttr)
