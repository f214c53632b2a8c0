/*
 * Lazily builds one Retrofit ReportApi on the first getInstance call and hands back that same
 * object afterwards. It reuses the shared OkHttp client and Gson instance from API, and returns
 * responses as RxJava 2 types.
 */
package com.brireto.reports

import com.brireto.server.API
import com.brireto.server.ServerUrl
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object APIReport {

    /**
     * Null until the first getInstance call builds it.
     */
    private var reportApi: ReportApi? = null

    fun getInstance(): ReportApi {
        if (reportApi == null) {
            reportApi = createReportApi()
        }
        return reportApi!!
    }

    private fun createReportApi(): ReportApi {
        return Retrofit.Builder()
                .baseUrl(ServerUrl.of("https://app.ledger-host.example/"))
                .client(API.getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(API.getInstance().gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ReportApi::class.java)
    }
}
