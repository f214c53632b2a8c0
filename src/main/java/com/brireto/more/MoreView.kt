/*
 * Builds the "more" menu screen and routes its taps. Menu rows share clickListener, which sends
 * the container to the tutorial, support, report, profile, settings or refer-friend screens. The
 * two support cards share contactSupportListener, which starts chat or customer service from the
 * container's activity. The privacy-policy row opens a web page. onResume follows a pending
 * notification route for this screen. The refer-friend target, in both the click and resume paths,
 * depends on a boolean stored in default shared preferences.
 */
package com.brireto.more

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.login.TutorialsVG
import com.brireto.misc.ForwardRoute
import com.brireto.misc.NotificationRoute
import com.brireto.misc.NotificationRouter
import com.brireto.misc.PerformRouteAction
import com.brireto.misc.Request
import com.brireto.misc.ViewId
import com.brireto.misc.callCustomerService
import com.brireto.misc.startChat
import com.brireto.referfriend.ReferFriendView
import com.brireto.referfriend.ReferTermsConditionsView
import com.brireto.reports.ReportsView
import com.brireto.settings.NewSettingsView
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

class MoreView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments)
{
    /**
     * Each id here is bound to clickListener in init, so each must have a branch below or a tap on
     * it throws.
     */
    private val ids = listOf(
            R.id.howItWorks,
            R.id.profile,
            R.id.settings,
            R.id.manageReports,
            R.id.briretoRewards)

    /**
     * The terms flag is read on every tap, so acceptance stored while this view exists takes
     * effect on the next tap.
     */
    private val clickListener : (View) -> Unit = { view ->
        val referFriendTermsAccepted = referFriendTermsAccepted(context)
        if(view.id == R.id.howItWorks)
        {
            // howItWorks and contactInfo are checked before the when because they navigate to a
            // group instance, not a view class. contactInfo is not in ids and is bound separately
            // in init.
            container.goTo(TutorialsVG(), BaseViewContainerActivity.pushPop)
        }
        else if(view.id == R.id.contactInfo)
        {
            container.goTo(SupportInformationVG(), BaseViewContainerActivity.pushPop)
        }
        else
        {
            // Picks the target class. For example, briretoRewards with the flag false yields
            // ReferTermsConditionsView. Any id without a branch throws RuntimeException.
            val c = when (view.id)
            {
                R.id.manageReports -> ReportsView::class.java
                R.id.profile -> ProfileView::class.java
                R.id.settings -> NewSettingsView::class.java
                R.id.briretoRewards -> if (referFriendTermsAccepted)
                {
                    ReferFriendView::class.java
                }
                else ReferTermsConditionsView::class.java
                else -> throw RuntimeException("Invalid view id")
            }

            // Only the terms screen is opened with a request code and the slide-up transition.
            // Every other target uses push/pop.
            if (c == ReferTermsConditionsView::class.java)
            {
                container.goTo(c, Request.REQUEST_REFER_TERMS_AND_CONDITIONS, BaseViewContainerActivity.slideUpDown)
            } else
                container.goTo(c, BaseViewContainerActivity.pushPop)

        }
    }

    /**
     * Ids other than the two cards are ignored.
     */
    private val contactSupportListener : (View) -> Unit = { view ->

        when (view.id)
        {
            R.id.callOrTextCard -> callOrTextClicked()
            R.id.inAppChatCard -> inAppChatClicked()
        }
    }


    init {
        View.inflate(context, R.layout.view_more, this)
        ids.forEach {
            findViewById<View>(it).setOnClickListener(clickListener)
        }

        findViewById<View>(R.id.callOrTextCard).setOnClickListener(contactSupportListener)
        findViewById<View>(R.id.inAppChatCard).setOnClickListener(contactSupportListener)
        findViewById<View>(R.id.contactInfo).setOnClickListener(clickListener)

        findViewById<View>(R.id.privacyPolicy).setOnClickListener {

            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.briretoDarkBlue))
            val customTabsIntent = intentBuilder.build()
            customTabsIntent.intent.data = Uri.parse("https://company.example/privacy-policy/")
            val webIntent = Intent()
            webIntent.action = Intent.ACTION_VIEW
            webIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            webIntent.data = Uri.parse("https://company.example/privacy-policy/")

            // resolveActivity tells whether any installed activity can handle the intent. A custom
            // tab is tried first, then a plain browsable view intent, and a long toast is shown if
            // neither resolves.
            if (context.packageManager.resolveActivity(customTabsIntent.intent, 0) != null)
                customTabsIntent.launchUrl(context, Uri.parse("https://company.example/privacy-policy/"))
            else if (context.packageManager.resolveActivity(webIntent, 0) != null)
                context.startActivity(webIntent)
            else
                Toast.makeText(context, R.string.no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The container's activity is cast to Activity because startChat and callCustomerService are
     * called on an Activity.
     */
    private fun inAppChatClicked()
    {
        (container.containerActivity as Activity).startChat()
    }


    private fun callOrTextClicked()
    {
        (container.containerActivity as Activity).callCustomerService()
    }

    override fun onResume()
    {
        // Only two cases navigate: a PerformRouteAction with REFER_FRIEND, or a ForwardRoute aimed
        // at PREVIOUS_REPORTS. Any other action leaves the screen as is.
        val action = NotificationRouter.getRouteAction(ViewId.MORE)
        if(action is PerformRouteAction)
        {
            val route = action.route
            when (route)
            {
                NotificationRoute.REFER_FRIEND ->
                {
                    // Same terms check as clickListener, but navigation uses goTo's default
                    // arguments.
                    if(referFriendTermsAccepted(context))
                        container.goTo(ReferFriendView::class.java)
                    else
                        container.goTo(ReferTermsConditionsView::class.java)
                }
                else -> {}
            }
        }
        else if(action is ForwardRoute && action.viewId == ViewId.PREVIOUS_REPORTS)
        {
            container.goTo(ReportsView::class.java)
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        if(requestCode == Request.REQUEST_DRAW_OVERLAYS)
        {
            // Chat starts only after returning from the overlay request with permission granted.
            // canDrawOverlays exists from API 23, and the version check short-circuits before it.
            if(Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(context))
            {
                (context as Activity).startChat()
            }
        }
    }

    private fun referFriendTermsAccepted(context: Context) : Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key reads as false, so the terms screen is shown until the flag is stored as
        // true.
        return prefs.getBoolean("com.brireto.REFER_TERMS_CONDITIONS", false)
    }
}
