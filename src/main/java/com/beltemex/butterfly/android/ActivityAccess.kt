/*
 * Host-side view of an activity for views and generators: its context, saved state, lifecycle and
 * result events as Observables, back press, and callback-based result and permission requests.
 */
package com.beltemex.butterfly.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.reactivex.Observable

interface ActivityAccess {
    val activity: Activity?
    val context: Context
    val savedInstanceState: Bundle?

    val onResume: Observable<Unit>
    val onPause: Observable<Unit>
    val onLowMemory: Observable<Unit>
    val onDestroy: Observable<Unit>
    val onSaveInstanceState: Observable<Bundle>
    val onNewIntent: Observable<Intent>
    /**
     * Emits requestCode, resultCode and data, in that order.
     */
    val onActivityResult: Observable<Triple<Int, Int, Intent?>>

    fun performBackPress()

    /**
     * Registers [onResult] for the next activity result; returns the request code to start with.
     */
    fun prepareOnResult(presetCode: Int = 0, onResult: (Int, Intent?) -> Unit): Int

    /**
     * Calls back true only when the grant code is PERMISSION_GRANTED.
     */
    fun requestPermission(permission: String, onResult: (Boolean) -> Unit)

    fun requestPermissions(permission: Array<String>, onResult: (Map<String, Int>) -> Unit)
}
