/*
 * Holds one FirebaseTokenManager per process, created on first use from the app's default shared
 * preferences, and forwards token refreshes and upload requests to it.
 */
package com.brireto.firebase

import android.content.Context
import android.preference.PreferenceManager

object FirebaseTokenUtil {

    private var tm: FirebaseTokenManager? = null

    fun newToken(tokenString: String, context: Context) {
        if (tm == null) {
            initializeTokenManager(context)
        }

        tm?.newToken(tokenString)
    }

    fun sendTokenToServer(context: Context, authToken: String) {
        if (tm == null) {
            initializeTokenManager(context)
        }

        tm!!.sendTokenToServer(authToken)
    }

    private fun initializeTokenManager(context: Context) {
        // Uses the application context so the singleton does not keep the caller's context alive.
        val settingsPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        tm = FirebaseTokenManager(settingsPreferences)
    }
}
