/*
 * Retrofit endpoints for listing, refreshing and deleting linked institutions and for fetching the
 * MX banking widget. Each method takes the Authorization header value and returns a Call that the
 * caller runs or enqueues. The widget paths start with a slash, so Retrofit resolves them against
 * the host root rather than under the base URL's path. In the second widget overload, a null
 * memberGuid drops the member_guid query parameter, which makes that request the same as the
 * first.
 */
package com.brireto.banking

import com.google.gson.JsonObject
import com.brireto.model.Institution
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface BankingApi {
	@GET("rest/web/banking/institutions")
	fun getInstitutions(@Header("Authorization") tokenString: String): Call<List<Institution>>

	@GET("rest/web/mxbanking/loaded-institutions")
	fun refreshInstitutions(@Header("Authorization") jwtToken: String): Call<List<Institution>>

	@DELETE("rest/web/banking/institution/{id}")
	fun deleteInstitution(@Header("Authorization") tokenString: String, @Path("id") institutionId: Long): Call<Void>

	@GET("/rest/web/mxbanking/mx-widget?is_mobile_webview=true")
	fun mxBankingWidget(@Header("Authorization") jwtToken: String): Call<JsonObject>

	@GET("/rest/web/mxbanking/mx-widget?is_mobile_webview=true")
	fun mxBankingWidget(@Header("Authorization") jwtToken: String, @Query("member_guid") memberGuid: String?): Call<JsonObject>
}
