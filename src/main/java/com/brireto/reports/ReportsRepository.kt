/*
 * Callers trigger work with the Unit methods and receive every outcome through the single
 * observable.
 */
package com.brireto.reports

import io.reactivex.Observable

interface ReportsRepository {
    fun getReportsObservable(): Observable<ReportRepoResult>

    fun getReports()
    fun loadMoreReports()

    fun refresh()
    fun generateReports(formState: ReportFormState, possibleCategories: Int)

    fun reportStatus()
}
