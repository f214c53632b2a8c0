package com.brireto.misc

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.beltemex.butterfly.Box
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.expense.receipt.ReceiptActivity
import com.brireto.realm.TripUnclassified
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.server.SyncManagerEvent
import com.brireto.settings.AutoTripSettingsView
import com.brireto.settings.NewSettingsView
import com.brireto.trip.service.AutoTripService
import com.brireto.ui.AddTripSheet
import com.brireto.ui.HomeItemView
import com.brireto.utilities.BriretoNews
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Default tab: news cards, the auto-tracking bar, the unclassified counts the sync stores and the
 * estimated deductions.
 */
class HomeView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {
    private val news = BriretoNews()
    private val newsAdapter = NewsPagerAdapter(listOf())
    private val receiver = HomeViewReceiver(this)
    private val trips: HomeItemView
    private val expenses: HomeItemView
    private val incomes: HomeItemView
    private val tabs get() = container.containerActivity as? TabbedViewContainerActivity

    init {
        View.inflate(context, R.layout.view_home, this)
        trips = findViewById(R.id.homeTrips)
        expenses = findViewById(R.id.homeExpenses)
        incomes = findViewById(R.id.homeIncomes)
        trips.onActionButtonClicked { AddTripSheet().show((container.containerActivity as FragmentActivity).supportFragmentManager, "AddTripOptions") }
        trips.onCountButtonClicked { tabs?.goToTripsTab() }
        expenses.onActionButtonClicked { container.goTo(ReceiptActivity::class.java, BaseViewContainerActivity.slideUpDown) }
        expenses.onCountButtonClicked { tabs?.goToExpensesTab() }
        incomes.onActionButtonClicked { tabs?.goToIncomeTab() }
        incomes.onCountButtonClicked { tabs?.goToIncomeTab() }

        val newsList = findViewById<RecyclerView>(R.id.newsList)
        newsList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        newsList.adapter = newsAdapter
        PagerSnapHelper().attachToRecyclerView(newsList)
        news.newsItems.onChange.subscribe {
            findViewById<View>(R.id.newsMore).visibility = if (HasMultipleNewsItems(it)) View.VISIBLE else View.GONE
        }.until(removed)
        news.newsItems.onChange.filter(NonEmptyNewsItemsFilter).map { Box(it) }.subscribe(NewsItemsUpdater(newsAdapter)).until(removed)
        // A finished sync brings new counts.
        BriretoBackgroundSyncService.syncObservable.observeOn(AndroidSchedulers.mainThread())
            .filter { it is SyncManagerEvent && it.status == SyncManagerEvent.Status.SUCCESS }
            .subscribe { updateData() }.until(removed)
    }

    fun updateTripTrackingBar() {
        findViewById<TextView>(R.id.trackingBar).setText(when {
            AutoTripService.isTracking(context) -> R.string.tripservice_tracking_text
            AutoTripService.isEnabled(context) -> R.string.home_auto_tracking_on
            else -> R.string.home_auto_tracking_off
        })
    }

    fun updateData() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        trips.setInfoCount(container.realm.where(TripUnclassified::class.java).count())
        expenses.setInfoCount(prefs.getLong("com.brireto.KEY_UNCLASSIFIED", 0))
        incomes.setInfoCount(prefs.getLong("com.brireto.income.KEY_UNCLASSIFIED", 0))
        val deductions = prefs.getFloat(BriretoBackgroundSyncService.DEDUCTIONS, 0f)
        findViewById<TextView>(R.id.deductions).text = resources.getString(R.string.home_deductions, TripUnclassified.potentialDeductionFormat.format(deductions))
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(AutoTripService.ACTION_START_TRACKING)
        filter.addAction(AutoTripService.ACTION_TRIP_FINISH)
        filter.addAction(AutoTripService.ACTION_TRACKING_FINISHED)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        updateTripTrackingBar()
        updateData()
        if (User.getCurrent(container.realm) != null) news.fetchNews()

        val action = NotificationRouter.getRouteAction(ViewId.HOME)
        if (action is PerformRouteAction) {
            when (action.route) {
                NotificationRoute.AUTO_TRIP -> container.goTo(AutoTripSettingsView::class.java)
                NotificationRoute.UPLOAD_RECEIPT -> container.goTo(ReceiptActivity::class.java, BaseViewContainerActivity.slideUpDown)
                NotificationRoute.RATE_APP -> rateApp()
                else -> {}
            }
        } else if (action is ForwardRoute) {
            // Routes for other screens are passed on to the tab or view that performs them.
            when (action.viewId) {
                ViewId.EXPENSE -> tabs?.goToExpensesTab()
                ViewId.MORE, ViewId.PREVIOUS_REPORTS -> tabs?.goToMoreTab()
                ViewId.SETTINGS -> container.goTo(NewSettingsView::class.java, BaseViewContainerActivity.pushPop)
                else -> if (showReview()) rateApp()
            }
        }
    }

    private fun showReview(): Boolean {
        val user = User.getCurrent(container.realm) ?: return false
        return ReviewUs(ReviewUs.reviewUsPrefs(context), API.getInstance().apiService, user).shouldShowReview()
    }

    private fun rateApp() {
        context.startActivity(Intent(context, RateAppDialog::class.java))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        super.onPause()
    }
}
