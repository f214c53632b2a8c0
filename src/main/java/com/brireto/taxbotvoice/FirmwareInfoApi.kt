/*
 * Retrofit calls that fetch the version list and, given an Authorization header and a version, a
 * firmware binary.
 */
package com.brireto.taxbotvoice

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface FirmwareInfoApi {
  @GET("/rest/voice/versions")
  fun getLatestVersion(): Call<FirmwareVersionResponse>

  @GET("/rest/voice/binary")
  fun getFirmware(@Header("Authorization") tokenString: String, @Query("version") firmwareString: String): Call<FirmwareBinaryResponse>
}
