package com.beltemex.butterfly.views

enum class ViewTransition {
    /** Swaps at once. */
    NONE,
    /** Crossfades the old view out and the new one in. */
    FADE_IN_OUT,
    /** Slides in from the right on push and from the left on pop. */
    PUSH_POP,
    /** Slides the new view up over the old on push; slides the old view down on pop. */
    UP_DOWN
}
