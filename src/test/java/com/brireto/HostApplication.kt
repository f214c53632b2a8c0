package com.brireto

import androidx.browser.customtabs.CustomTabsService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brireto.application.BriretoApplication
import com.brireto.server.BriretoSession
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app as Robolectric's phone runs it: like a phone without a browser, it offers no custom-tabs
 * service to bind (Robolectric would otherwise connect one with no component name); its media
 * player knows the sounds it is handed (Robolectric's refuses a source it has no media info for);
 * and, as each test's app is a new process, the session object and the local broadcast manager
 * start anew.
 */
class HostApplication : BriretoApplication() {
    init {
        BriretoSession::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    override fun onCreate() {
        shadowOf(this).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        super.onCreate()
    }
}
