package com.brireto.extensions

import android.os.Bundle

import com.beltemex.butterfly.views.ViewGenerator
import com.brireto.baseui.ViewContainer
import com.brireto.ui.ViewGeneratorAdapterView

fun ViewContainer.goTo(viewGenerator: ViewGenerator) {
    val bundle = Bundle()
    // random key under which the adapter view finds its generator
    val key = (Math.random() * Int.MAX_VALUE).toInt()
    bundle.putInt("key", key)
    // Only the key goes into the Bundle. The generator itself stays in this static map.
    ViewGeneratorAdapterView.attachments.put(key, viewGenerator)
    goTo(ViewGeneratorAdapterView::class.java, bundle)
}
