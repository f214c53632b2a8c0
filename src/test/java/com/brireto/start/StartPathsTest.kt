/*
 * Robolectric tests of the ways the app starts: an expired user sent to the purchase view, push
 * notifications routed to the screen their click_action names, bank-success deep links, the news
 * card on the home tab, and the launcher's own view stack. Most paths are followed hop by hop:
 * each step reads the intent the previous activity started and builds that activity with start, as
 * the system would. tapPush runs the messaging service on a push intent and returns the intent
 * saved in the one notification it posted, so every test using it relies on exactly one
 * notification. expiredUser and publishNews set up state in the local Realm and on the server
 * before the app is opened.
 */
package com.brireto.start

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.StandInBillingService
import com.beltemex.butterfly.views.widget.SwapView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.deeplink.DeepLinkActivity
import com.brireto.expense.receipt.ReceiptActivity
import com.brireto.firebase.BriretoFirebaseMessagingService
import com.brireto.login.PurchaseView
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.misc.NotificationRouter
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.settings.BankingAccountsView
import com.brireto.settings.ManageBanksView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StartPathsTest {

    @Test
    fun anExpiredUserGetsThePurchaseViewAndStaysThereUnpaid() {
        expiredUser()
        // The Play Store's billing service, as the phone would bind it
        val billing = Robolectric.buildService(StandInBillingService::class.java).create().get()
        shadowOf(Run.app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName(Run.app, StandInBillingService::class.java), billing.onBind(null))

        val intro = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get()
        // With the user expired, the launcher's first start is the purchase view.
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(PurchaseView::class.java.name, next.getStringExtra(ViewContainerActivity.KEY_VIEW_NAME))
        val purchase = Robolectric.buildActivity(ViewContainerActivity::class.java, next).setup().get()
        Run.idle()
        purchase.findViewById<View>(R.id.purchase_purchase).performClick()
        // The buy button fires an intent sender under request code 128.
        val buy = shadowOf(purchase).lastIntentSenderRequest
        assertEquals(128, buy.requestCode)
        buy.send()
        val store = Robolectric.buildActivity(Class.forName(shadowOf(Run.app).nextStartedActivity.component!!.className) as Class<android.app.Activity>).setup().get()
        // Sending it starts the store activity; the store's result is fed back to the purchase
        // screen under the same code, 128.
        shadowOf(purchase).callOnActivityResult(128, shadowOf(store).resultCode, shadowOf(store).resultIntent)
        Run.idle()

        // After the store returns, the purchase view is still shown and its activity stays open.
        assertTrue(purchase.containedView is PurchaseView)
        assertFalse(purchase.isFinishing)
        // Nothing but the store's buy screen was opened: no sync, no tabs
        assertTrue(generateSequence { shadowOf(purchase).nextStartedActivity }.all { it.component!!.className == store.javaClass.name })
    }

    @Test
    fun aPushMessageOpensTheScreenItsActionNames() {
        Run.newUser()
        // The tap opens the launcher, which opens the tabs; the tabs then open the receipt screen.
        val tabs = start(shadowOf(start(tapPush("uploadreceipt"))).nextStartedActivity)
        assertEquals(ReceiptActivity::class.java.name, shadowOf(tabs).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPushRouteRunsOncePerTap() {
        Run.newUser()
        // The controller is kept so the tabs can be paused, resumed and sent a new intent.
        val tabs = Robolectric.buildActivity(TabbedViewContainerActivity::class.java, shadowOf(start(tapPush("uploadreceipt"))).nextStartedActivity).setup()
        assertEquals(ReceiptActivity::class.java.name, shadowOf(tabs.get()).nextStartedActivity.component!!.className)
        // Back on the tabs: nothing opens a second time.
        tabs.pause().resume()
        Run.idle()
        // A null here means the route stored by the tap ran only once.
        assertEquals(null, shadowOf(tabs.get()).nextStartedActivity)
        // A later tap, handed to the open tabs, runs its own route.
        tabs.pause().newIntent(Intent(Run.app, TabbedViewContainerActivity::class.java).putExtra("click_action", "uploadreceipt")).resume()
        // The new intent's click_action alone is enough for the open tabs to start the receipt
        // screen again.
        assertEquals(ReceiptActivity::class.java.name, shadowOf(tabs.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiredUserTappingAPushGetsThePurchaseView() {
        expiredUser()
        // For an expired user the launcher's next start is the purchase view, not the tabs.
        val next = shadowOf(start(tapPush("uploadreceipt"))).nextStartedActivity
        assertEquals(PurchaseView::class.java.name, next.getStringExtra(ViewContainerActivity.KEY_VIEW_NAME))
    }

    @Test
    fun anAddBankPushOpensTheBanksThroughTheSettings() {
        Run.newUser()
        // The route takes three hops: launcher, tabs, then settings, which opens the bank
        // management view.
        val tabs = start(shadowOf(start(tapPush("addbankaccount"))).nextStartedActivity)
        val settings = start(shadowOf(tabs).nextStartedActivity)
        assertEquals(ManageBanksView::class.java.name, shadowOf(settings).nextStartedActivity.getStringExtra(ViewContainerActivity.KEY_VIEW_NAME))
        // No route is left pending once the banks have been opened.
        assertFalse(NotificationRouter.hasRoute())
    }

    /** Opens a bank-success link, which hands over to the launcher; returns it and what it started. */
    private fun throughBankLink(institution: String): Pair<IntroCollectiveActivity, List<Intent>> {
        // The last path segment is the institution; the link activity hands the whole intent to
        // the launcher.
        val link = Robolectric.buildActivity(DeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://app.ledger-assist.example/bankSuccess/$institution"))).setup().get()
        val launcher = shadowOf(link).nextStartedActivity
        assertEquals(IntroCollectiveActivity::class.java.name, launcher.component!!.className)

        val intro = Robolectric.buildActivity(IntroCollectiveActivity::class.java, launcher).setup().get()
        // Collects every intent the launcher started until none is left.
        return intro to generateSequence { shadowOf(intro).nextStartedActivity }.toList()
    }

    @Test
    fun aBankLinkDeepLinkOpensTheBankAccountsThroughTheLauncher() {
        Run.newUser()
        // The segment "42" is read as institution id 42L; the default of 0 would show a missing
        // extra.
        val (_, started) = throughBankLink("42")
        val bank = started.single { it.getStringExtra(ViewContainerActivity.KEY_VIEW_NAME) == BankingAccountsView::class.java.name }
        assertEquals(42L, bank.getLongExtra("institution_id", 0))
    }

    @Test
    fun aBankLinkDeepLinkWithoutANumberStillStartsTheAppOnTheTabs() {
        Run.newUser()
        // With "abc" there is no id, so the launcher starts only the tabs and finishes.
        val (intro, started) = throughBankLink("abc")
        assertEquals(listOf(TabbedViewContainerActivity::class.java.name), started.map { it.component!!.className })
        assertTrue(intro.isFinishing)
    }

    @Test
    fun aDismissedNewsCardLeavesTheHomeTab() {
        Run.newUser()
        // The news item is posted to the server before the tabs open, so the home tab loads it.
        publishNews("""{"title": "Mileage rate", "description": "The new rate is in.", "action_text": "Read"}""")
        val tabs = Robolectric.buildActivity(TabbedViewContainerActivity::class.java).setup().get()
        val news = tabs.findViewById<RecyclerView>(R.id.newsList)
        // Waits until the first card is bound, since the list fills after loading.
        Run.until { news.findViewHolderForAdapterPosition(0) != null }

        news.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.closeButton).performClick()
        // After closing, the list must become empty, not just hide the card.
        Run.until { news.adapter!!.itemCount == 0 }
    }

    /** The stack under the launcher: help center pushed and popped, back on the landing root closes. */
    @Test
    fun theLandingStackPushesPopsAndClosesOnTheRoot() {
        // With the intro marked viewed, the stack starts with one entry, the landing root, as the
        // size checks below expect.
        IntroCollectiveActivity.prefs(Run.app).edit().putBoolean(IntroCollectiveActivity.INTRO_VIEWED, true).apply()
        val intro = Robolectric.buildActivity(IntroCollectiveActivity::class.java).setup().get()
        Run.idle()
        // The content's first child is the SwapView that shows the stack's current view.
        val swap = intro.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as SwapView
        swap.findViewById<View>(R.id.helpCenter).performClick()
        Run.idle()
        assertEquals(2, IntroCollectiveActivity.stack.value.size)
        swap.findViewById<View>(R.id.back).performClick()
        Run.idle()
        assertEquals(1, IntroCollectiveActivity.stack.value.size)
        assertFalse(intro.isFinishing)
        // With only the root left, back finishes the launcher.
        intro.onBackPressed()
        assertTrue(intro.isFinishing)
    }

    private fun expiredUser() {
        Run.newUser()
        // Date(0) is the start of the epoch, written in the server's date format, so the user's
        // expiration lies in the past.
        BriretoApplication.realm.use { realm -> realm.executeTransaction { User.getCurrent(it).expiration_date = API.SERVER_DATE_FORMAT.format(Date(0)) } }
    }

    /** Delivers a push with [action] and taps its notification: the intent the tap starts. */
    private fun tapPush(action: String): Intent {
        // Builds the intent FCM delivers; the gcm.notification extras carry the title and body,
        // and click_action the route.
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("gcm.notification.title", "Receipts")
            .putExtra("gcm.notification.body", "Snap today's receipts")
            .putExtra("click_action", action)
        // Running the service's start command on the push is what posts the notification.
        Robolectric.buildService(BriretoFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        // single() fails unless exactly one notification was posted; the intent saved in its
        // content PendingIntent is what a tap starts.
        return shadowOf(shadowOf(Run.app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
    }

    /** Starts the activity [intent] names, as the phone would. */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()

    /**
     * The server root comes from the brireto.server system property and is joined with no
     * separator, so it must end with a slash.
     */
    private fun publishNews(json: String) {
        val post = URL(System.getProperty("brireto.server") + "rest/web/news").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        post.outputStream.use { it.write(json.toByteArray()) }
        // 201 confirms the server stored the news item before the app reads it.
        assertEquals(201, post.responseCode)
    }
}
