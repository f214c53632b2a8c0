/*
 * Shows an informational popup about linking email. Its done button goes back. Its settings button
 * opens SyncEmailView with a slide up/down animation and finishes this popup. Building the popup
 * records in default shared preferences that it has been viewed.
 */
package com.brireto.misc

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.settings.SyncEmailView

class LinkEmailInfoPopup(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {

    private val mPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    init
    {
        View.inflate(context, R.layout.view_link_email_info_popup, this)

        findViewById<View>(R.id.button_done).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.smartmatchSettings).setOnClickListener{
            container.goTo(SyncEmailView::class.java, BaseViewContainerActivity.slideUpDown)
            finish()
        }

        // The viewed flag is written on construction, before either button is pressed. apply()
        // saves it asynchronously.
        mPreferences.edit().putBoolean("com.brireto.LINK_EMAIL_POPUP_VIEWED", true).apply()
    }
}
