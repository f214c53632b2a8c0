package com.brireto

import androidx.browser.customtabs.CustomTabsService
import com.brireto.application.BriretoApplication
import com.brireto.server.BriretoSession
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric's phone runs it: like a phone without a browser, it offers no custom-tabs
 * service to bind (Robolectric would otherwise connect one with no component name); and, as each
 * test's app is a new process, the session object starts anew.
 */
class HostApplication : BriretoApplication() {
    override fun onCreate() {
        shadowOf(this).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        BriretoSession::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
