/*
 * Receives deep links and routes them by URI path: a database export, the settings view, a login
 * from a jwt query parameter, or otherwise a hand-off to the intro task. Links passed to an
 * existing task are stored in the static lastIntent, and handle consumes that value once to open
 * the bank accounts view. The export copies the Realm file on a background thread behind a
 * progress dialog, then offers it to a mail app through a FileProvider URI.
 */
package com.brireto.deeplink

import android.app.Activity
import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.brireto.application.BriretoApplication
import com.brireto.baseui.ViewContainerActivity
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.server.BriretoSession
import com.brireto.settings.BankingAccountsView
import com.brireto.settings.NewSettingsView

import java.io.File

import kotlin.concurrent.thread

import timber.log.Timber

class DeepLinkActivity : AppCompatActivity() {
    companion object {
        var lastIntent: Intent? = null

        @JvmStatic
        fun handle(activity: Activity) {
            if (lastIntent != null) {
                val intent = lastIntent
                // Clearing lastIntent before acting means each stored link runs at most once, even
                // if handle is called again.
                lastIntent = null

                val path = intent?.data?.path ?: ""

                if (path.startsWith("/bankSuccess", ignoreCase = true)) {
                    val startIntent = Intent(activity, ViewContainerActivity::class.java)
                    // Example: /bankSuccess/42 gives institution_id 42; a non-numeric last segment
                    // returns without starting anything.
                    val instId = path.substringAfterLast('/').toLongOrNull() ?: return
                    startIntent.putExtra("institution_id", instId)
                    startIntent.putExtra("ViewContainerActivity_view_name", BankingAccountsView::class.java.name)
                    activity.startActivity(startIntent)
                } else if (path.startsWith("/emailSuccess", ignoreCase = true)) {
                    // Nothing to open for email account links
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("DeepLinkActivity Deep linked to ${intent.data}")
        val path = intent?.data?.path ?: ""
        // The query parameter names are read only when a query string exists, so links without a
        // query never take the jwt branch.
        val hasJwt = if (intent.data?.encodedQuery != null) intent.data!!.queryParameterNames.contains("jwt") else false

        // The checks run in order, so an export or settings path wins even when a jwt parameter is
        // also present.
        if (path.startsWith("/support/ExportDB", ignoreCase = true)) {
            val supportTicketId = path.substringAfterLast('/')
            handleDbExport(this, supportTicketId)
        } else if (path.startsWith("/settings")) {
            val resource = Uri.parse(path)
            // Example: /settings/intro has the last segment intro, so the activity just closes
            // without opening settings.
            if (resource.lastPathSegment == "intro") {
                finish()
                return
            }
            val intent = Intent(this, ViewContainerActivity::class.java)
            intent.putExtra("ViewContainerActivity_view_name", NewSettingsView::class.java.name)
            newTaskActivity(intent)
        } else if (hasJwt) {
            // Jwt logged in, redirect to intro
            BriretoSession.getInstance(this).loginUsingJwt(intent.data!!.getQueryParameter("jwt"))
            val intent = Intent(this, IntroCollectiveActivity::class.java)
            newTaskActivity(intent)
        } else {
            existingTaskHandle()
        }
    }

    private fun newTaskActivity(intent: Intent) {
        startActivity(intent)
        finish()
    }

    /**
     * Every route ends by finishing this activity, so it never stays on the back stack.
     */
    private fun existingTaskHandle() {
        // There is potentially an existing task, need to go bring that to the front
        lastIntent = intent
        // A taskId of 0 counts as no intro task, so a fresh intro activity starts, and lastIntent
        // stays set for handle to read.
        if (IntroCollectiveActivity.taskId == 0) {
            // Task doesnt exist
            this.newTaskActivity(Intent(this, IntroCollectiveActivity::class.java))
            return
        }
        // Bring the task containing our intro to the front
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(IntroCollectiveActivity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
        finish()
    }

    private fun handleDbExport(activity: Activity, supportTicketId: String): Thread {
        val progressDialog = ProgressDialog.show(activity, "Copying", "Making a copy of the database to send...", true)
        return thread {
            // The copy stays in the app's own cache; the mail app reads it only through the grant below.
            val path = File(activity.cacheDir, "brireto.realm")
            // A failed copy sends nothing, so no older or partial file goes out.
            val copied = try {
                val config = BriretoApplication.getConfig(activity)
                val realmFile = File(config?.path)
                // Passing true to copyTo overwrites any copy left by an earlier export.
                realmFile.copyTo(path, true)
                true
            } catch (e: Exception) {
                Timber.e(e, "Database export failed")
                false
            }
            // Dismissing the dialog and starting the mail activity must run on the UI thread, so
            // the worker posts its result back here.
            activity.runOnUiThread {
                progressDialog.dismiss()
                activity.finish()
                if (copied && path.exists()) {
                    // The body text carries device fields from Build so the receiver can tell
                    // which device produced the file.
                    val version = "Model: ${Build.MODEL}\nBrand: ${Build.BRAND}\nDevice: ${Build.DEVICE}\nBuild ID: ${Build.DISPLAY}\nBrireto Version: 8.0.4\nBrireto Version Code: 1623182806\n"
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.type = "text/plain"
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Database Upload: $supportTicketId")
                    emailIntent.putExtra(Intent.EXTRA_TEXT, version)
                    // The authority must match the app's FileProvider declaration, and the read
                    // grant below lets the receiving app open the URI without file system access.
                    val uri = FileProvider.getUriForFile(activity, "com.brireto.fileprovider", path)
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(emailIntent)
                }
            }
        }
    }
}
