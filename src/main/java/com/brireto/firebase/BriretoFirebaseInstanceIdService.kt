/*
 * Receives Firebase token refresh callbacks. When Firebase currently reports an instance token, it
 * passes that token to FirebaseTokenUtil, which stores it in shared preferences.
 */
package com.brireto.firebase

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService

class BriretoFirebaseInstanceIdService : FirebaseMessagingService() {


    companion object {
        const val TAG = "FirebaseIDService"
    }

    override fun onNewToken(newToken: String) {
        val token = FirebaseInstanceId.getInstance().token

        token?.let {
            Log.d(TAG, "Refreshed token: $it")
            FirebaseTokenUtil.newToken(it, this@BriretoFirebaseInstanceIdService)
        }
    }
}
