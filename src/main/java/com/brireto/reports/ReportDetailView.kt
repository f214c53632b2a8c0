/*
 * Shows the details of one report, picked by its index in the repository's report list, and opens
 * that report's downloadable files. The index comes from the arguments bundle in init and is kept
 * across saved instance state. Each onResume reads the current user's token, subscribes to the
 * reports stream on the main thread and then asks the repository to refresh. Each emission toggles
 * the two progress indicators and, when the index falls inside the list, stores that report and
 * fills the text fields. All download links and buttons share one click listener that maps the
 * tapped view to a report URL and passes it to download.
 */
package com.brireto.reports

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.realm.User

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ReportDetailView(context: Context, container: ViewContainer, arguments: Bundle)
    : BaseContainedView(context, container, arguments) {
    companion object {
        const val EXTRA_REPORT_INDEX = "com.brireto.extra.REPORTS_INDEX"
    }

    /**
     * Kept so the subscription can be replaced on each resume and released in onDestroy.
     */
    private var reportsDisposable: Disposable? = null
    /**
     * If the argument is missing, the index stays at Int.MAX_VALUE. No list size is larger than
     * that, so the subscriber's bounds check shows the error instead of a report.
     */
    private var reportIndex: Int = Int.MAX_VALUE
    private lateinit var generatedTV: TextView
    private lateinit var expiresTV: TextView
    private lateinit var businessTV: TextView
    private lateinit var timePeriodTV: TextView
    private lateinit var categoriesTV: TextView
    private lateinit var personalTV: TextView
    private lateinit var optionsContainer: LinearLayout
    private lateinit var allReportsLink: TextView
    private lateinit var pdfLink: TextView
    private lateinit var expenseLink: TextView
    private lateinit var receiptsLink: TextView
    private lateinit var tripsLink: TextView
    /**
     * Stays null until an emission carries a report at reportIndex, and until then every download
     * tap shows the loading error.
     */
    private var report: Report? = null
    /**
     * Each download button and its matching text link map to the same URL field. For example,
     * tapping either download_expenses or link_expenses passes report.expenseCsv on.
     */
    private val downloadClickListener = View.OnClickListener { view ->
        var downloadLink: String? = ""
        if (report == null) {
            showError()
            return@OnClickListener
        }
        when (view.id) {
            R.id.download_all_reports, R.id.link_all_reports -> {
                downloadLink = report!!.allReportsZip
            }

            R.id.download_audit_safe, R.id.link_audit_safe -> {
                downloadLink = report!!.auditSafePdf
            }
            R.id.download_expenses, R.id.link_expenses -> {
                downloadLink = report!!.expenseCsv
            }
            R.id.download_receipts, R.id.link_receipts -> {
                downloadLink = report!!.receiptsZip
            }
            R.id.download_trips, R.id.link_trips -> {
                downloadLink = report!!.tripsCsv
            }
        }
        // A null URL field is not checked here because download reports it with its own snackbar.
        download(downloadLink)
    }

    init {
        // The layout must be inflated into this view before the findViewById calls, and every
        // lateinit view field must be assigned here before any other method reads it.
        inflate(context!!, R.layout.view_report_detail, this)
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        generatedTV = findViewById(R.id.text_report_generated)
        expiresTV = findViewById<TextView>(R.id.text_report_expires)
        businessTV = findViewById<TextView>(R.id.text_report_business)
        timePeriodTV = findViewById<TextView>(R.id.text_report_time_period)
        categoriesTV = findViewById<TextView>(R.id.text_report_categories)
        personalTV = findViewById<TextView>(R.id.text_report_personal)
        optionsContainer = findViewById(R.id.container_report_options)
        allReportsLink = findViewById(R.id.link_all_reports)
        pdfLink = findViewById(R.id.link_audit_safe)
        expenseLink = findViewById(R.id.link_expenses)
        receiptsLink = findViewById(R.id.link_receipts)
        tripsLink = findViewById(R.id.link_trips)
        allReportsLink.setOnClickListener(downloadClickListener)
        pdfLink.setOnClickListener(downloadClickListener)
        expenseLink.setOnClickListener(downloadClickListener)
        receiptsLink.setOnClickListener(downloadClickListener)
        tripsLink.setOnClickListener(downloadClickListener)
        setupDownloadButton(R.id.download_all_reports)
        setupDownloadButton(R.id.download_audit_safe)
        setupDownloadButton(R.id.download_expenses)
        setupDownloadButton(R.id.download_receipts)
        setupDownloadButton(R.id.download_trips)
        reportIndex = mArguments.getInt(EXTRA_REPORT_INDEX, reportIndex)
    }

    private fun showError() {
        Snackbar.make(this, R.string.error_loading_report, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * A null URL shows an error. Otherwise the URL opens in a custom tab when the host activity
     * says its tab service is connected, or in any app that handles ACTION_VIEW.
     */
    private fun download(url: String?) {
        if (url == null) {
            Snackbar.make(this, R.string.error_retrieving_download, Snackbar.LENGTH_SHORT).show()
            return
        }
        val uri = Uri.parse(url)
        // The cast requires this view to be hosted by a BaseViewContainerActivity; any other
        // context throws ClassCastException here.
        if (((getContext() as BaseViewContainerActivity).isTabServiceConnected)) {
            val builder = CustomTabsIntent.Builder()
            builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.briretoDarkBlue))
            val customTabs = builder.build()
            customTabs.launchUrl(getContext(), uri)
        } else {
            val browserIntent = Intent(Intent.ACTION_VIEW, uri)
            // Checking resolveActivity first avoids the ActivityNotFoundException that
            // startActivity throws when no installed app can view the URI.
            if (browserIntent.resolveActivity(getContext()!!.packageManager) != null) {
                getContext()!!.startActivity(browserIntent)
            }
            else {
                Snackbar.make(this, R.string.error_unable_to_download, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupDownloadButton(buttonId: Int) {
        findViewById<View>(buttonId).setOnClickListener(downloadClickListener)
    }

    override fun onResume() {
        super.onResume()
        // The token is read again on every resume, so the repository is always asked with the user
        // who is current at that moment.
        val user = User.getCurrent(container.realm)
        val token = User.tokenString(user)
        setupReportRepo(token)
    }

    private fun showLoading() {
        findViewById<View>(R.id.progress_details).visibility = View.VISIBLE
        findViewById<View>(R.id.progress_downloads).visibility = View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<View>(R.id.progress_details).visibility = View.INVISIBLE
        findViewById<View>(R.id.progress_downloads).visibility = View.INVISIBLE
    }

    private fun setupReportRepo(token: String) {
        val repo = ReportsRepositoryImpl.getInstance(APIReport.getInstance(), token)
        // Disposing any earlier subscription first keeps repeated resumes from leaving several
        // subscribers updating this view.
        reportsDisposable?.dispose()
        reportsDisposable = repo.getReportsObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    if (result.loading) {
                        showLoading()
                    } else {
                        hideLoading()
                    }
                    // With reportIndex 2 and five reports, reports[2] is shown. With reportIndex 5
                    // and five reports, the error snackbar is shown instead.
                    if (reportIndex < result.reports.size) {
                        report = result.reports[reportIndex]
                        updateView(report!!)
                    } else {
                        showError()
                    }
                    reportsDisposable?.dispose()
                })
        // The subscription is already in place when this refresh is requested.
        repo.getReports()  // Trigger call to update reports
    }

    private fun updateView(report: Report) {
        val formatString = resources.getString(R.string.report_generated_expires_format)
        val generatedExpiredFormatString = resources.getString(R.string.report_generated_expires_format)
        generatedTV.text = report.generatedString(formatString)
        expiresTV.text = report.expiresString(generatedExpiredFormatString)
        // Without options, the whole options block is hidden instead of showing empty labels.
        if (report.hasOptions()) {
            businessTV.text = report.business
            timePeriodTV.text = report.dateRangeString()
            categoriesTV.text = report.categories
            // The explicit comparison with true makes a null personal value read as "no".
            personalTV.text = if (report.personal == true)
                resources.getString(R.string.label_yes)
            else
                resources.getString(R.string.label_no)
        } else {
            optionsContainer.visibility = View.GONE
        }

    }

    override fun onDestroy() {
        // Disposing before super stops any further emission from touching this view after it is
        // destroyed.
        reportsDisposable?.dispose()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null) return
        // Expects the Bundle built by onSaveInstanceState; any other Parcelable would throw
        // ClassCastException.
        val bundleState = state as Bundle
        val superState = bundleState.getParcelable<Parcelable>("SuperState")
        reportIndex = bundleState.getInt(EXTRA_REPORT_INDEX)
        super.onRestoreInstanceState(superState)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The parent's state is nested under "SuperState" next to the index, and
        // onRestoreInstanceState unpacks both using the same keys.
        bundle.putParcelable("SuperState", super.onSaveInstanceState())
        bundle.putInt(EXTRA_REPORT_INDEX, reportIndex)
        return bundle
    }
}
