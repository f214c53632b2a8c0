/*
 * Keeps the Firebase instance token in shared preferences and uploads it to the server once per
 * distinct value. newToken stores refreshed tokens, and getToken chooses between Firebase's
 * current token and the stored one. sendTokenToServer records the last token the server accepted
 * under a second key, so repeated calls with an unchanged token send nothing.
 */
package com.brireto.firebase

import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.brireto.server.API
import java.io.IOException
import kotlin.concurrent.thread

class FirebaseTokenManager(val defaultPrefs: SharedPreferences) {

    val TOKEN_KEY = "com.brireto.firebase.token.key"
    val SENT_TOKEN_KEY = "com.brireto.firebase.sent.token.key"
    var currentToken = ""

    init {
        currentToken = defaultPrefs.getString(TOKEN_KEY, "") ?: ""
    }

    fun newToken(token: String) {
        // Rereads the stored value before comparing, so an unchanged token causes no write.
        currentToken = defaultPrefs.getString(TOKEN_KEY, "") ?: ""
        if (token != currentToken) {
            defaultPrefs.edit().putString(TOKEN_KEY, token).apply()
        }
    }

    // Falls back to the stored token when Firebase has none or returns the same one.
    fun getToken(): String? {
        var token: String? = FirebaseInstanceId.getInstance().token
        if (token == null || token == currentToken) {
            token = if (currentToken.isNotEmpty()) currentToken else {
                null
            }
        }
        return token
    }

    private fun getSentToken() = defaultPrefs.getString(SENT_TOKEN_KEY, "") ?: ""

    private fun saveSentToken(sentToken: String) {
        defaultPrefs.edit().putString(SENT_TOKEN_KEY, sentToken).apply()
    }

    fun sendTokenToServer(authToken: String) {
        val token = getToken()
        val sentToken = getSentToken()
        // Sending stops when there is no token or when the token equals the last one the server
        // accepted.
        token ?: return
        if (token.isNotEmpty() && token == sentToken) {
            return
        }

        // The blocking execute() runs on its own thread. An IOException ends the attempt without
        // saving, so the next call tries again.
        thread {
            val json = JsonObject()
            json.addProperty("token", token)
            try {
                val sendTokenResult = API.getInstance()
                        .apiService.sendFirebaseTokenToServer(authToken, json).execute()
                if (sendTokenResult.isSuccessful) {
                    Log.d("Firebase", "firebase token sent successfully")
                    saveSentToken(token)
                } else {
                    Log.e("Firebase", "error sending token")
                }
            } catch (e: IOException) {}
        }
    }
}
