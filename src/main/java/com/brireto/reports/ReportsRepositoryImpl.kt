/*
 * Fetches paged reports, starts report generation and checks report status over the API, pushing
 * every outcome as a ReportRepoResult into one PublishSubject. Calls run on the io scheduler, so
 * subscribers receive results on an io thread unless they observe elsewhere. Only lastResult
 * accumulates state: pages are appended to it, while loading, generating and error results are
 * derived copies emitted without being stored. Each request kind keeps its own disposable, so a
 * new request of that kind cancels the previous one.
 */
package com.brireto.reports

import com.google.gson.JsonObject
import com.brireto.R
import com.brireto.model.Page

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import retrofit2.Response
import retrofit2.adapter.rxjava2.Result

class ReportsRepositoryImpl(val api: ReportApi, private val authToken: String): ReportsRepository {

    /**
     * Later calls with the same token return the same instance; a new token gets a new one.
     */
    companion object {
        private var instance: ReportsRepositoryImpl? = null

        /**
         * The api argument only matters when a new instance is created; a cached one with the same
         * token keeps its original api.
         */
        fun getInstance(api: ReportApi, authToken: String) =
                instance?.takeIf { it.authToken == authToken } ?: ReportsRepositoryImpl(api, authToken).also { instance = it }

    }

    private var page: Page<Report>? = null
    /**
     * Emits only to subscribers present at the time, holding nothing for later ones.
     */
    private val reportResultSubj: PublishSubject<ReportRepoResult> = PublishSubject.create()
    /**
     * Only refresh and handleReportsResponse reassign this, and both leave every flag false, so it
     * holds just the accumulated reports.
     */
    private var lastResult: ReportRepoResult = ReportRepoResult(ArrayList(),
            error = null, requestError = null)
    private var reportsDisposable: Disposable? = null
    private var statusDisposable: Disposable? = null
    private var generateDisposable: Disposable? = null

    override fun getReportsObservable(): Observable<ReportRepoResult> {
        return reportResultSubj
    }

    /**
     * Replays the cached list to new subscribers when reports exist; only an empty list triggers a
     * network load of page 1.
     */
    @Synchronized
    override fun getReports() {
        if (lastResult.reports.isNotEmpty()) {
            reportResultSubj.onNext(lastResult)
        } else {
            loadReportsPage(1)
        }
    }

    @Synchronized
    override fun refresh() {
        // Clearing page and lastResult first means the page-1 response replaces the list instead
        // of appending to it.
        page = null
        lastResult = ReportRepoResult(ArrayList(),
                error = null, requestError = null)
        loadReportsPage(1)
    }

    private fun loadReportsPage(page: Long) {
        reportResultSubj.onNext(lastResult.newLoading(true))

        api.reports(authToken, page).subscribeOn(Schedulers.io())
                .subscribeWith(object : Observer<Result<Page<Report>>> {
                    override fun onSubscribe(d: Disposable) {
                        // Disposing the previous subscription cancels any page load still in
                        // flight, so only the latest request delivers.
                        reportsDisposable?.dispose()
                        reportsDisposable = d
                    }

                    override fun onNext(t: Result<Page<Report>>) {
                        // Retrofit's Result wrapper turns network failures into isError values;
                        // HTTP error statuses still arrive as a response and are handled there.
                        if(!t.isError) {
                            handleReportsResponse(t.response()!!)
                        } else {
                            handleResponseError(t.error())
                        }
                    }

                    override fun onComplete() {
                        reportsDisposable?.dispose()
                    }

                    override fun onError(e: Throwable) {
                        reportsDisposable?.dispose()
                        handleResponseError(e)
                    }
                })
    }

    override fun generateReports(formState: ReportFormState, possibleCategories: Int) {
        generateDisposable?.dispose()
        reportResultSubj.onNext(lastResult.newLoading(true))

        // The default email always comes first, followed by any non-blank extra emails
        val emails = formState.emails.filter { it.isNotEmpty() }
        // Example: defaultEmail a@x with emails ["", "b@x"] gives [a@x, b@x]; all-empty extras
        // give just [a@x].
        val recipients = if (emails.isNotEmpty()) {
            listOf(formState.defaultEmail) + emails
        } else {
            listOf(formState.defaultEmail)
        }

        val observer = object : Observer<Result<JsonObject>> {
            override fun onComplete() {
                generateDisposable?.dispose()
            }

            override fun onNext(t: Result<JsonObject>) {
                if(!t.isError) {
                    handleGenerateResponse(t.response()!!)
                } else {
                    handleResponseError(t.error()!!)
                }

            }

            override fun onSubscribe(d: Disposable) {
                generateDisposable?.isDisposed
                generateDisposable = d
            }

            override fun onError(e: Throwable) {
                generateDisposable?.dispose()
                handleResponseError(e)
            }
        }

        // When every available category is selected the ids are left out and the all-categories
        // call is used; e.g. 5 of 5 selected uses it, 3 of 5 sends those 3 ids.
        if(formState.categories.size == possibleCategories) {
            api.generateReportCategoriesAll(
                    authToken,
                    formState.toQueryMap(),
                    recipients)
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(observer)
        } else {
            api.generateReport(
                    authToken,
                    formState.toQueryMap(),
                    formState.categories,
                    recipients)
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(observer)
        }

    }

    /**
     * Reads the boolean "queued" field of a successful body. If true it emits a one-off success
     * result and then a generating result, in that order; if false it reports a request error with
     * code 400, otherwise the HTTP status code.
     */
    @Synchronized
    private fun handleGenerateResponse(response: Response<JsonObject>) {
        if (response.isSuccessful) {
            val jsonObj = response.body()!!
            val item = jsonObj.get("queued")
            if(item.asBoolean) {
                reportResultSubj.onNext(lastResult.generateSuccess())
                reportResultSubj.onNext(lastResult.newWithGenerating(true))
            } else {
                val e = RequestError(400, R.string.error_generate_report_request)
                reportResultSubj.onNext(lastResult.newRequestError(e))
            }
        } else {
            val e = RequestError(response.code(), R.string.error_generate_report_request)
            reportResultSubj.onNext(lastResult.newRequestError(e))
        }
    }

    private fun hasMoreReports(): Boolean = page?.next != null

    /**
     * Does nothing when no next page is known, including before the first load or after refresh
     * until page 1 returns.
     */
    @Synchronized
    override fun loadMoreReports() {
        if(hasMoreReports()) {
            loadReportsPage(page?.pageFromNext ?: 1)
        }
    }

    override fun reportStatus() {
        api.getReportStatus(authToken, "json")
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : Observer<Result<ReportStatus>> {
                    override fun onNext(t: Result<ReportStatus>) {
                        if(!t.isError) {
                            handleStatusResponse(t.response()!!)
                        } else {
                            handleResponseError(t.error())
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        statusDisposable?.dispose()
                        statusDisposable = d
                    }

                    override fun onError(e: Throwable) {
                        statusDisposable?.dispose()
                        handleResponseError(e)
                    }

                    override fun onComplete() {
                        statusDisposable?.dispose()
                    }
        })
    }

    /**
     * Keeps the body as page for next-page lookups and appends its results; e.g. 20 cached plus a
     * 20-item page gives 40 emitted.
     */
    @Synchronized
    private fun handleReportsResponse(response: Response<Page<Report>>) {
        if (response.isSuccessful) {
            page = response.body()!!
            lastResult = lastResult.addReports(page!!.results)
            reportResultSubj.onNext(lastResult)

        } else {
            val e = RequestError(response.code(), R.string.error_retrieving_reports)
            reportResultSubj.onNext(lastResult.newRequestError(e))

        }
    }

    /**
     * A null body or building false both yield the neutral state, and since lastResult.loading is
     * always false, that clears every flag.
     */
    @Synchronized
    private fun handleStatusResponse(response: Response<ReportStatus>) {
        if (response.isSuccessful) {
            val status: ReportStatus? = response.body()

            if(status != null && status.building) {
                reportResultSubj.onNext(lastResult.newWithGenerating(true))
            } else {
                reportResultSubj.onNext(lastResult.newNeutralState())
            }
        } else {
            val e = RequestError(response.code(), R.string.error_getting_report_status)
            reportResultSubj.onNext(lastResult.newRequestError(e))
        }
    }

    /**
     * Errors such as out-of-memory are rethrown wrapped in a RuntimeException; other throwables
     * become an error result emitted with the current reports.
     */
    @Synchronized
    private fun handleResponseError(e: Throwable?) {
        if (e is Error) {
            throw RuntimeException("Unrecoverable error when attempting to get report status.", e)
        }
        reportResultSubj.onNext(lastResult.newError(e as Exception))
    }
}
