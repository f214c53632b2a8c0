/*
 * Immutable snapshot of the report list plus flags for loading, generating, errors and generate
 * success. Each helper returns a new copy that keeps the reports, sets one state and clears the
 * rest, so a helper's result has at most one flag or error set.
 */
package com.brireto.reports

data class ReportRepoResult (
    val reports: List<Report>,
    val loading: Boolean = false,
    val generating: Boolean = false,
    val error: Exception?,
    val requestError: RequestError?,
    val generateSuccess: Boolean = false) {

    fun newError(ex: Exception) =
        ReportRepoResult(
            reports, false,
            false, ex,
            null, false)

    fun newRequestError(requestError: RequestError) =
        ReportRepoResult(
            reports, false,
            false, null,
            requestError, false)

    fun newLoading(isLoading: Boolean) =
            ReportRepoResult(reports, isLoading, false, null, null, false)

    fun newWithGenerating(isGenerating: Boolean) =
            ReportRepoResult(reports, false, isGenerating, null, null, false)

    fun generateSuccess() =
            ReportRepoResult(reports, false, false, null, null, true)

    /**
     * Appends after the existing list, so earlier pages stay first.
     */
    fun addReports(newReports: List<Report>) =
            ReportRepoResult(reports + newReports, false, false, null, null, false)

    fun newNeutralState() =
         ReportRepoResult(reports, loading, false, null, null, false)
}
