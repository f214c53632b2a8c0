/*
 * Extensions for navigating to a view generator and for a lifecycle dispose condition.
 */
package com.brireto.ui

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.beltemex.butterfly.rx.DisposeCondition
import com.beltemex.butterfly.views.ViewGenerator
import com.brireto.baseui.ViewContainer

fun ViewContainer.goTo(viewGenerator: ViewGenerator) {
    goTo(ViewGeneratorAdapterView::class.java, Bundle().apply {
        // The random key goes into the Bundle and also indexes the shared attachments map, tying
        // the opened view to this generator.
        val key = (Math.random() * Int.MAX_VALUE).toInt()
        putInt("key", key)
        ViewGeneratorAdapterView.attachments.put(key, viewGenerator)
    })
}

val LifecycleOwner.lifecycleStop: DisposeCondition
    get() = DisposeCondition {

    }
