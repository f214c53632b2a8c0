package com.brireto.utilities

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.DisposeCondition

/**
 * Dispose condition for [ActivityAccess]; the callback currently ignores the disposable it receives.
 */
val ActivityAccess.destroyed: DisposeCondition
    get() = DisposeCondition {
    }
