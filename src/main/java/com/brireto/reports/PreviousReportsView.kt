/*
 * Screen that lists the user's previous reports. It builds a repository from the report API and
 * the current user's token, subscribes to its result stream on the main thread, and then requests
 * reports. Each result updates the loading spinner, the adapter's list and any error snackbar; a
 * request error is shown in preference to the generic network error. Tapping a row opens the
 * detail view with that row's index. When a notification route is pending on resume, the screen
 * refreshes and then clicks the first row once loading finishes.
 */
package com.brireto.reports

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.misc.NotificationRouter
import com.brireto.misc.ViewId
import com.brireto.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class PreviousReportsView : BaseContainedView {

    private var reportRepo: ReportsRepository
    private var reportsRepoDisposable: Disposable? = null
    private var reportsList: List<Report> = ArrayList()
    val user: User
    /**
     * Set in onResume when a notification route is pending. Cleared by the step handleRoute posts,
     * even when a request error stops the click.
     */
    var consumingRoute: Boolean = false

    private val itemClickListener: OnClickListener

    constructor(context: Context, container: ViewContainer?, arguments: Bundle?) : super(context, container, arguments) {
        itemClickListener = OnClickListener { view ->
            if (view == null) return@OnClickListener
            // A row's id equals its position, so any id at or beyond the current list size is
            // ignored.
            if (view.id < reportsList.size) {
                val bundle = Bundle()
                bundle.putInt("com.brireto.extra.REPORTS_INDEX", view.id)
                container?.goTo(ReportDetailView::class.java, bundle)
            }
        }
        inflate(context, R.layout.view_previous_reports, this)
        user = User.getCurrent(container!!.realm)!!
        reportRepo = ReportsRepositoryImpl.getInstance(
                APIReport.getInstance(),
                User.tokenString(user)
        )

        findViewById<View>(com.beltemex.butterfly.maps.R.id.back).setOnClickListener { this.onBackPressed() }
        val listView = findViewById<ListView>(R.id.list_previous_reports)
        listView.adapter = PreviousReportsAdapter(context, itemClickListener, reportRepo)

        // Each result replaces the whole list. The same list is kept in reportsList so the click
        // listener can check bounds against it.
        reportsRepoDisposable = reportRepo.getReportsObservable()!!
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { reportRepoResult: ReportRepoResult ->
                showLoading(reportRepoResult.loading)
                reportsList = reportRepoResult.reports
                val adapter = listView.adapter as PreviousReportsAdapter
                adapter.updateReports(reportsList)
                val requestError = reportRepoResult.requestError
                val error = reportRepoResult.error
                if (requestError != null) {
                    showRequestError(requestError)
                } else if (error != null) {
                    showCriticalError()
                }
                handleRoute(reportRepoResult, listView)
            }

        reportRepo.getReports()

    }

    private fun handleRoute(reportRepoResult: ReportRepoResult, listView: ListView) {
        // Acts only after a finished, non-empty load, so the click is never attempted on an empty
        // list.
        if (consumingRoute && !reportRepoResult.loading && reportRepoResult.reports.isNotEmpty()) {
            post {
                consumingRoute = false
                if (reportRepoResult.requestError == null) {
                    // Finds row 0 by the id getView assigns. The result is null when that row is
                    // not currently laid out, and then no click happens.
                    val view = listView.findViewById<View>(0)
                    view?.performClick()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (NotificationRouter.hasRoute()) {
            NotificationRouter.getRouteAction(ViewId.PREVIOUS_REPORTS)
            consumingRoute = true
            // Reloads so the pending route acts on the result of this load once loading ends.
            reportRepo.refresh()
        }
    }

    private fun showLoading(loading: Boolean) {
        val visibilityToSet = if (loading) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val loadingView = findViewById<View>(R.id.pairViewProgress)
        loadingView.visibility = visibilityToSet
    }

    private fun showCriticalError() {
        Snackbar.make(this, R.string.error_network_access_unavailable, Snackbar.LENGTH_LONG).show()
    }

    private fun showRequestError(requestError: RequestError) {
        Snackbar.make(this, requestError.stringRes, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // Stops result delivery, so the subscriber no longer updates this view after it is
        // destroyed.
        reportsRepoDisposable?.dispose()
        super.onDestroy()
    }
}
