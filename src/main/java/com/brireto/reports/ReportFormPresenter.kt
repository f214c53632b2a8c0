/*
 * Drives a report request form. It keeps an immutable ReportFormState, replaces it on each user
 * edit, pushes it to the optional view and forwards valid forms to the repository. start()
 * subscribes to the repository's results and maps each one to a loading, generating, error or form
 * view state. While generation is reported, a five-second poll calls reportStatus() until some
 * other state is rendered. A successful generation resets the form to the snapshot built in init,
 * and cleanup() drops both the poll and the subscription.
 */
package com.brireto.reports

import android.os.Bundle

import com.brireto.R
import com.brireto.dataproviders.localstorage.LocalStorage
import com.brireto.library.EmailValidator
import com.brireto.realm.Business
import com.brireto.realm.Category

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

class ReportFormPresenter(val view: ReportsContract.View?, private val reportsRepository: ReportsRepository, defaultEmail: String,
                          businessProvider: LocalStorage<Business>, categoriesProvider: LocalStorage<Category>)
    : ReportsContract.Presenter {

    /**
     * Only value reaches the form state and the Bundle; ReportFormState.toQueryMap sends
     * "personal" as "False" only for 0.
     */
    enum class ReportType(val value: Int) {
        BUSINESS(0), PERSONAL(1)
    }
    /**
     * Built once in init and reused after a successful generation, so the form returns to its
     * starting values.
     */
    private val cleanFormState: ReportFormState

    /**
     * Replaced whole and never mutated; user edits go through setStateAndRender.
     */
    private var reportState: ReportFormState

    /**
     * Non-null exactly while a status poll is active; startRetry uses it as the "already polling"
     * flag.
     */
    private var intervalObservable: Observable<Long>? = null

    private var intervalDisposable: Disposable? = null

    private var repoDisposable: Disposable? = null

    private val allBusinesses: List<Business> = businessProvider.getItems()

    private val allCategories: List<Category> = categoriesProvider.getItems()

    /**
     * Left pointing at 31 December of the previous year once init finishes.
     */
    val calendar: Calendar = Calendar.getInstance()

    /**
     * Used for repository-driven states. Unlike setStateAndRender it leaves reportState untouched,
     * so a loading or error screen does not lose the form's edits.
     */
    private fun renderState(viewState: ReportViewState) {
        // Every state other than generating stops the poll, so polling lasts only while results
        // keep reporting generation.
        when(viewState) {
            is ReportViewStateGeneratingReport -> {
                startRetry()
            }
            else -> {
                cancelRetry()
            }
        }
        view?.render(viewState)
    }

    private fun cancelRetry() {
        intervalDisposable?.dispose()
        intervalObservable = null
    }

    /**
     * Repeated generating results do nothing while a poll runs, so the interval is not restarted.
     */
    private fun startRetry() {
        if (intervalObservable == null) {
            intervalDisposable?.dispose()
            // Zero initial delay: status is requested at once, then every 5 seconds.
            intervalObservable = Observable.interval(0, 5, TimeUnit.SECONDS)
            intervalDisposable = intervalObservable?.subscribe { _ -> reportsRepository.reportStatus() }
        }
    }

    init {
        calendar[Calendar.HOUR] = 1
        calendar[Calendar.MINUTE] = 1
        calendar[Calendar.SECOND] = 1
        calendar[Calendar.MILLISECOND] = 1
        // The initial form covers the whole previous year with all categories selected
        val year = calendar.get(Calendar.YEAR) - 1
        val type = ReportType.BUSINESS.value
        // Months are zero-based, so 0 is January and 11 is December. Example: with the clock in
        // year Y, the range runs from 1 January to 31 December of Y-1, both keeping the time
        // fields set above.
        calendar.set(year, 0, 1)
        val startDate = calendar.timeInMillis
        calendar.set(year, 11, 31)
        val endDate = calendar.timeInMillis
        // Reads the provider again and keeps every id, so the initial form passes the non-empty
        // category check.
        val ids = categoriesProvider.getItems().map { it.id }
        val emails: MutableList<String> = ArrayList()
        cleanFormState = ReportFormState(type, startDate, endDate, ALL_BUSINESSES, ids, defaultEmail, emails)
        reportState = cleanFormState
    }

    /**
     * Any value other than BUSINESS's 0 becomes BUSINESS.
     */
    override fun toggleType() {
        if (reportState.reportType == ReportType.BUSINESS.value)
            setStateAndRender(reportState.newStateWithType(ReportType.PERSONAL))
        else
            setStateAndRender(reportState.newStateWithType(ReportType.BUSINESS))
    }

    override fun setStartDate(date: Date) {
        setStateAndRender(reportState.newStateWithStartDate(date))
    }

    override fun setEndDate(date: Date) {
        setStateAndRender(reportState.newStateWithEndDate(date))
    }

    override fun setBusiness(businessId: Long) {
        setStateAndRender(reportState.newStateWithBusiness(businessId))
    }

    override fun setCategories(categoryIds: LongArray) {
        // Ids with no matching known category are dropped, so a selection of only unknown ids
        // becomes empty, which isValid rejects.
        val categories = this.allCategories.filter { categoryIds.contains(it.id) }
        setStateAndRender(this.reportState.newStateWithCats(categories))
    }

    override fun getBusiness(): Long {
        return this.reportState.business
    }

    override fun getCategories(): LongArray {
        return this.reportState.categories.toLongArray()
    }

    override fun addEmail(email: String) {
        setStateAndRender(this.reportState.newStateAddEmail(email))
    }

    override fun removeEmail(index: Int) {
        setStateAndRender(this.reportState.newStateRemoveEmail(index))
    }

    /**
     * An unchanged email at an existing index triggers no render; an index at or past the end
     * appends instead of replacing.
     */
    override fun setEmail(email: String, index: Int) {
        if (index < reportState.emails.size) {
            if (reportState.emails[index] != email)
                setStateAndRender(this.reportState.newStateSetEmail(email, index))
        } else {
            setStateAndRender(this.reportState.newStateSetEmail(email, index))
        }
    }

    /**
     * These keys must match the ones read in restoreFormState.
     */
    override fun formState(): Bundle {
        val result = Bundle()
        result.putInt("type", reportState.reportType)
        result.putLong("startDate", reportState.startDate)
        result.putLong("endDate", reportState.endDate)
        result.putLong("business", reportState.business)
        result.putLongArray("categories", reportState.categories.toLongArray())
        result.putString("defaultEmail", reportState.defaultEmail)
        result.putStringArray("emails", reportState.emails.toTypedArray())
        return result
    }

    /**
     * Missing keys fall back to 0, an empty list or an empty string. Any exception skips the
     * restore and leaves the current state. After restoring, the repository is asked for the
     * current report status.
     */
    override fun restoreFormState(bundle: Bundle) {
        try {
            val type = bundle.getInt("type")
            val startDate = bundle.getLong("startDate")
            val endDate = bundle.getLong("endDate")
            val business = bundle.getLong("business")
            val categories = bundle.getLongArray("categories")
                    ?.toList()
                    ?: ArrayList<Long>()
            val defaultEmail = bundle.getString("defaultEmail") ?: ""
            val emails = bundle.getStringArray("emails")
                    ?.toList()
                    ?: ArrayList<String>()
            setStateAndRender(ReportFormState(type, startDate, endDate, business, categories, defaultEmail, emails))
            reportsRepository.reportStatus()
        } catch (e: Exception) {
        }
    }

    /**
     * Any earlier subscription is disposed first, so calling start twice does not render each
     * result twice. The current form is rendered before any result arrives.
     */
    override fun start() {
        repoDisposable?.dispose()
        setStateAndRender(reportState)
        repoDisposable = reportsRepository
                .getReportsObservable()
                .subscribe { result ->
                    when {
                        result.loading -> renderState(ReportViewStateLoading())
                        result.generating -> renderState(ReportViewStateGeneratingReport())
                        result.requestError != null -> renderState(ReportViewStateError(result.requestError!!.stringRes))
                        result.error != null -> renderState(ReportViewStateError(R.string.error_network_access_unavailable))
                        result.generateSuccess -> {
                            reportState = cleanFormState
                            renderState(cleanFormState)
                        }
                        else -> renderState(reportState)
                    }
                }
        // Requested only after the subscription exists.
        reportsRepository.reportStatus()
    }

    /**
     * Stops the poll and the results subscription; start() can subscribe again afterwards.
     */
    override fun cleanup() {
        cancelRetry()
        repoDisposable?.dispose()
    }

    /**
     * Renders straight to the view without touching the poll.
     */
    private fun setStateAndRender(newState: ReportFormState) {
        reportState = newState
        view?.render(reportState)
    }

    /**
     * Invalid forms are not sent, because isValid has already shown the matching error. The total
     * category count is passed along with the selection.
     */
    override fun generateReport() {
        if (isValid())
            reportsRepository.generateReports(reportState, allCategories.size)
    }

    /**
     * Checks run in order and only the first failure is shown: an unknown business id, then an
     * empty category list, then a bad email. The ALL_BUSINESSES sentinel passes the business
     * check.
     */
    override fun isValid(): Boolean {
        if (reportState.business != ALL_BUSINESSES && !allBusinesses.any { it.id == reportState.business }) {
            view?.render(ReportViewStateError(R.string.error_select_one_business))
        } else if (reportState.categories.isEmpty()) {
            view?.render(ReportViewStateError(R.string.error_select_one_category))
        } else if (reportState.emails.isNotEmpty() && !emailListValid()) {
            view?.render(ReportViewStateError(R.string.error_invalid_email))
        } else {
            return true
        }
        return false
    }

    fun emailListValid(): Boolean {
        if (reportState.emails.isEmpty()) {
            return true
        } else {
            return reportState.emails.map { email ->
                Timber.d("EMAIL: ${email} isEmail ${email.isEmail()} isEmpty ${email.isEmpty()}")
                email.isEmail() || email.isEmpty()
            }.reduce { acc, emailValid -> acc && emailValid }
        }
    }

    companion object {
        /**
         * Sentinel business id meaning no single business is chosen; toQueryMap sends it as "ALL".
         */
        const val ALL_BUSINESSES = -9223372036854775807L
        /**
         * Default entry for ReportFormState.categories; it holds the same value as ALL_BUSINESSES.
         */
        const val ALL_CATEGORIES = -9223372036854775807L
    }
}

private fun List<String>.isValidEmails(): Boolean {
    return if (this.isEmpty())
        false
    else
        this.map { it.isEmail() }.reduce { acc, b -> acc && b }
}

/**
 * Delegates the format check to EmailValidator.
 */
private fun String.isEmail(): Boolean {
    return EmailValidator.validate(this)
}
