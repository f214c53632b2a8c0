package com.beltemex.butterfly.maps

import android.os.Bundle

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.google.android.gms.maps.MapView

/**
 * Starts the map at once, then forwards the host's lifecycle to it until the map view is removed,
 * which pauses and destroys it.
 */
fun MapView.bind(dependency: ActivityAccess, savedInstanceState: Bundle? = dependency.savedInstanceState) {
    onCreate(savedInstanceState)
    onStart()
    onResume()
    dependency.onResume.subscribe { onResume() }.until(removed)
    dependency.onPause.subscribe { onPause() }.until(removed)
    dependency.onLowMemory.subscribe { onLowMemory() }.until(removed)
    dependency.onSaveInstanceState.subscribe { onSaveInstanceState(it) }.until(removed)
    dependency.onDestroy.subscribe { onDestroy() }.until(removed)
    // A map removed while the host lives on gets no more of its calls, so it is paused and destroyed here.
    removed += { onPause(); onDestroy() }
}
