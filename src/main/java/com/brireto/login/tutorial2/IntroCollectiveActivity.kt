/*
 * Shows an animated intro to users who are not signed in, and sends signed-in users on to the
 * purchase view or the tabbed home. setup chooses the route from the saved state, the
 * external-entry extra and the session. For the intro, it binds a SwapView to a process-wide stack
 * of subview generators, and back presses pop that stack first. Each resume runs the queued
 * one-time actions before handling deep links.
 */
package com.brireto.login.tutorial2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import com.beltemex.butterfly.android.AccessibleActivity
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.binding.bindStackWithAnimation
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.beltemex.butterfly.views.widget.SwapView
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.deeplink.DeepLinkActivity
import com.brireto.login.PurchaseView
import com.brireto.server.BriretoSession
import io.reactivex.disposables.Disposable
import java.util.Stack

class IntroCollectiveActivity : AccessibleActivity() {

    interface CustomTabNavListener {
        fun onNavigation(navigationEvent: Int, extras: Bundle?)
    }

    companion object {
        const val INTRO_VIEWED = "intro_viewed"
        /**
         * Boolean intent extra. When it is true, setup neither resets the intro stack nor checks
         * the session, so the stack is shown as it stands.
         */
        const val EXTRA_EXTERNAL_ENTRY = "dnr"

        var taskId = 0
        fun prefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(IntroCollectiveActivity::class.java.simpleName, Context.MODE_PRIVATE)
        }

        /**
         * The stack lives in the companion, so it outlasts activity recreation, and a recreated
         * activity rebinds to whatever subview the user had reached.
         */
        val stack = ObservableStack<Pair<ViewGenerator, ViewTransition>>().also {
            it.reset(IntroLoadingSubview(it) to ViewTransition.NONE)
        }
    }

    var isTabServiceConnected = false
    private var onChangeDisposable: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCenter.start(application, "<APP_CENTER_APP_SECRET>",
                Analytics::class.java)

        // Copies the activity's task id into the shared companion field.
        IntroCollectiveActivity.taskId = this.taskId

        setup(savedInstanceState)
    }

    override fun onDestroy() {
        onChangeDisposable?.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Pops until the stack is empty, so each queued action runs once, the last pushed first.
        while (oneTimeResume.isNotEmpty()) {
            oneTimeResume.pop().invoke()
        }
        DeepLinkActivity.handle(this)
    }

    val oneTimeResume = Stack<() -> Unit>()

    fun setup(savedInstanceState: Bundle?) {

        // Restarts the intro only on a fresh, normal launch; after recreation the shared stack
        // keeps its position.
        if (savedInstanceState == null && !intent.getBooleanExtra(EXTRA_EXTERNAL_ENTRY, false)) {
            stack.reset(IntroLoadingSubview(stack) to ViewTransition.FADE_IN_OUT)
        }

        val context = this@IntroCollectiveActivity
        val tbSession = BriretoSession.getInstance(context)

        val sView = SwapView(this)
        setContentView(sView)

        if (!intent.getBooleanExtra(EXTRA_EXTERNAL_ENTRY, false)) {

            if (tbSession.isLoggedIn) {
                // An expired session opens the purchase view with a slide-up transition and never
                // binds the intro.
                if (tbSession.isExpired) {

                    val peIntent = Intent(context, ViewContainerActivity::class.java).apply {
                        putExtras(Bundle().apply {
                            putString("ViewContainerActivity_view_name", PurchaseView::class.java.name)
                        })
                    }
                    startActivity(peIntent)
                    overridePendingTransition(BaseViewContainerActivity.slideUpDown[0],
                            BaseViewContainerActivity.slideUpDown[1])
                    return
                } else {
                    goToHome()
                }
                return
            }
        }

        //Shows the intro stack in the swap view, animating between subviews.
        sView.bindStackWithAnimation(this, stack)
    }

    /**
     * Opens the tabbed home in a new task carrying this intent's data URI, then finishes so that
     * back does not return here.
     */
    private fun goToHome() {
        val extras = Bundle()
        val mainActivityIntent = Intent(this, TabbedViewContainerActivity::class.java)
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mainActivityIntent.putExtras(extras)
        val intent = intent
        mainActivityIntent.data = intent.data
        // Forwards a tapped notification's action so the tabs perform its route.
        intent.getStringExtra("click_action")?.let { mainActivityIntent.putExtra("click_action", it) }
        startActivity(mainActivityIntent)
        finish()
    }

    override fun onBackPressed() {
        println("HERE")
        // Steps back through the intro; when pop returns false, the default back handling runs.
        if (!stack.pop()) {
            super.onBackPressed()
        }
    }
}
