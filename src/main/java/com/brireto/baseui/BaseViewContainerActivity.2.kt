package com.brireto.baseui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.brireto.R
import com.brireto.library.HttpResponseException
import com.brireto.library.BriretoCrashLogger
import com.brireto.server.API
import com.brireto.settings.MXBankWidgetVG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Launches the MX widget.
 */
fun ViewContainer.launchMxBankingWidget(token: String, memberGuid: String? = null, onComplete: (() -> Unit)? = null, onError: (() -> Unit)? = null) {
    // With a memberGuid the two-argument call is used for that member; otherwise the token-only
    // overload is used.
    val call = if (memberGuid != null) {
        API.instance.bankingApi.mxBankingWidget(token, memberGuid)
    } else {
        API.instance.bankingApi.mxBankingWidget(token)
    }
    call.enqueue(object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                val json = response.body()
                if (json != null) {
                    // A successful body must carry connect_widget_url as a string.
                    val uri: String = json["connect_widget_url"].asString
                    // onComplete is handed to the widget screen and is not invoked here.
                    goTo(MXBankWidgetVG(uri, onComplete), BaseViewContainerActivity.pushPop)
                } else {
                    val exception = RuntimeException("Nothing returned from MX Banking widget call.")
                    BriretoCrashLogger.logException(exception)
                    println("Oops u failed lmao")
                    onError?.invoke()
                }
            } else {
                // Reading errorBody() can throw, so the catch still reports the error and calls
                // onError.
                try {
                    // A missing error body is logged with an empty message.
                    val exception = HttpResponseException(response.code(), response.errorBody()?.string() ?: "")
                    BriretoCrashLogger.logException(exception)
                    println("Oops u failed lmao")
                    exception.printStackTrace()
                    onError?.invoke()
                } catch (e: Exception) {
                    BriretoCrashLogger.logException(e)
                    println("Oops u failed lmao")
                    e.printStackTrace()
                    onError?.invoke()
                }
            }
        }

        // Network and conversion failures also end in onError, like every failure path above.
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            BriretoCrashLogger.logException(t)
            println("Oops u failed lmao")
            t.printStackTrace()
            onError?.invoke()
        }
    })
}

fun Activity.hasStoragePermission(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

/**
 * permissionRational is a string resource id used as the dialog message. Below API 23 nothing is
 * requested, because permissions are granted at install time.
 */
fun Activity.askForStoragePermission(permissionRational: Int) {

    // Permission has not been granted and must be requested.
    //Android 6.0以上需要注意动态权限申请
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        // This is true after an earlier denial, so the reason is shown before the system prompt
        // reappears.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both branches use request code 97222, so any result handling must match that code.
            AlertDialog.Builder(this, R.style.BriretoTheme_Dialog)
                    .setTitle(R.string.permission)
                    .setMessage(permissionRational)
                    .setNeutralButton(R.string.ok) { _, _ ->
                        requestPermissions(arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE), 97222)
                    }
                    .show()
        } else {
            // On a first request, or after "don't ask again", this goes straight to the system,
            // which may deny without showing a prompt.
            requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), 97222)
        }
    }
}
