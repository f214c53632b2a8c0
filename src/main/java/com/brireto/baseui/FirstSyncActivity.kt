/*
 * Shows the first-sync screen: it starts the background sync service, mirrors the service's
 * progress on a bar and opens the tabbed screen once sync ends. Events from the service's shared
 * observable are handled on the main thread and routed by type to a status handler or a progress
 * handler. goToTabs removes the handler's runnable before navigating, so a pending post of it
 * cannot open the tabs again.
 */
package com.brireto.baseui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.server.SyncManagerEvent
import com.brireto.server.SyncManagerProgressEvent
import com.brireto.server.BriretoBackgroundSyncService
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_first_sync.*

class FirstSyncActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    private val continueAnywaysRunnable = object: Runnable {
        override fun run() {
            goToTabs()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_sync)
        val syncIntent = Intent(this, BriretoBackgroundSyncService::class.java)
        syncIntent.putExtra("com.brireto.sync_started_by_user", true)
        startService(syncIntent)
        // A determinate bar with max 100 lets progress values be read as percentages.
        pairViewProgress.isIndeterminate = false
        pairViewProgress.max = 100
        // The subscription lasts until the firstSyncLayout view is removed.
        BriretoBackgroundSyncService.syncObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if(it is SyncManagerEvent) handleSyncManagerEvent(it)
                    else if(it is SyncManagerProgressEvent) handleSyncProgressEvent(it)
                }.until(findViewById<LinearLayout>(R.id.firstSyncLayout).removed)
    }

    private fun handleSyncManagerEvent(event: SyncManagerEvent) {
        // A failed sync also leaves this screen; any other status keeps it open.
        if (event.status == SyncManagerEvent.Status.SUCCESS || event.status == SyncManagerEvent.Status.FAILURE) {
            goToTabs()
        }
    }

    private fun handleSyncProgressEvent(event: SyncManagerProgressEvent) {
        // Adds a 5-point head start, so 0.5 becomes 55 and 1.0 becomes 105, which the bar clamps
        // to its max of 100.
        val progress = (5 + event.progress * 100).toInt()
        // The animated overload exists only from API 24 (N).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) pairViewProgress.setProgress(progress, true)
        else pairViewProgress.progress = progress
    }

    private fun goToTabs() {
        handler.removeCallbacks(continueAnywaysRunnable)
        // Clearing the task removes this screen, so Back cannot return to it.
        startActivity(Intent(this, TabbedViewContainerActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) })
    }
}
