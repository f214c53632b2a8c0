package com.brireto

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.views.ViewGenerator
import com.brireto.baseui.ViewContainer

/**
 * When a view/view generator says to exactly what [ViewContainer] it should be populated in,
 * [BriretoViewGenerator] can do this casting for you
 */
abstract class BriretoViewGenerator : ViewGenerator() {
    /**
     * Unchecked cast: it fails at runtime when the activity is not a ViewContainer.
     */
    val ActivityAccess.container: ViewContainer
        get() = activity as ViewContainer
}
