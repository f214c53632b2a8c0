package com.brireto

import androidx.browser.customtabs.CustomTabsService
import com.brireto.application.BriretoApplication
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric's phone runs it: like a phone without a browser, it offers no custom-tabs
 * service to bind (Robolectric would otherwise connect one with no component name).
 */
class HostApplication : BriretoApplication() {
    override fun onCreate() {
        shadowOf(this).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        super.onCreate()
    }
}
