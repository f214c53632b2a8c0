/*
 * Queues an action to run later on the main thread's looper.
 */
package com.beltemex.butterfly

import android.os.Handler
import android.os.Looper

fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
