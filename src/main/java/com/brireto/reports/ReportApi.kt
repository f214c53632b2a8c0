/*
 * Retrofit endpoints for listing, checking and generating tax reports, each returning an RxJava2
 * Observable of Result so HTTP and network failures arrive as values. Every call sends the given
 * token unchanged as the Authorization header.
 */
package com.brireto.reports

import com.google.gson.JsonObject
import com.brireto.model.Page
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ReportApi {

    /**
     * Fetches one page of reports, selected by the page query value.
     */
    @GET("/rest/reports/user-tax-reports")
    fun reports(
            @Header("Authorization") jwtToken: String,
            @Query("page") page: Long): Observable<Result<Page<Report>>>

    /**
     * Get the status of a report
     */
    @GET("/rest/web/report/tax-report/status")
    fun getReportStatus(
            @Header("Authorization") jwtToken: String,
            @Query("format") format: String): Observable<Result<ReportStatus>>

    /**
     * Generate a report with categories
     */
    @GET("/rest/web/report/tax-report")
    fun generateReport(
            @Header("Authorization") jwtToken: String,
            @QueryMap map: HashMap<String, Any>,
            @Query("categories[]") categories: List<Long>,
            @Query("emails[]") emails: List<String>): Observable<Result<JsonObject>>


    /**
     * Generate a report with ALL categories
     */
    @GET("/rest/web/report/tax-report")
    fun generateReportCategoriesAll(
            @Header("Authorization") jwtToken: String,
            @QueryMap map: HashMap<String, Any>,
            @Query("emails[]") emails: List<String>,
            @Query("categories[]") categories: List<String> = listOf("All")): Observable<Result<JsonObject>>

}
