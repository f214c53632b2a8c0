/*
 * Converts between addresses and coordinates, first with the platform Geocoder and, if that
 * throws, with the GeocodeFarm web API through the supplied Retrofit interface. Each public method
 * logs the platform failure to the crash logger before trying the fallback, and wraps any fallback
 * failure in an IOException with its cause. Lookups record Firebase Analytics events, and the
 * GeocodeFarm paths also log the account's used_today count. The fallback uses Retrofit's blocking
 * execute, so callers must stay off the main thread.
 */
package com.brireto.library

import android.location.Geocoder

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject

import java.io.IOException

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

class BriretoGeocoder(val api: GeocodeFarmApiInterface) {

    /**
     * Shared by every reverse lookup on this instance; each call overwrites the lat and lon
     * entries before sending the map.
     */
    val queryMap = HashMap<String, String>()

    @Throws(IOException::class)
    fun reverseGeocode(latLng: LatLng, geoCoder: Geocoder): String {
        return try {
           getAddressUsingGeocoder(latLng, geoCoder)
        } catch (e: Exception) {
            BriretoCrashLogger.logMessageToServerTracker("Android Reverse Geocode failed")
            BriretoCrashLogger.logException(e)
            try {
                getAddressGeocodeFarm(latLng)
            } catch (e: Exception) {
                throw IOException("Failed to get address from Geocode Farm", e)
            }

        }
    }

    @Throws(IOException::class)
    fun geocode(address: String, geoCoder: Geocoder): LatLng? {
        return try {
            // Try getting it from Android Geocoder
            getLatLngUsingGeocoder(address, geoCoder)
        } catch (e: Exception) {
            BriretoCrashLogger.logMessageToServerTracker( "Android Geocode fail")
            BriretoCrashLogger.logException(e)
            try {
                getLatLngFromGeocodeFarm(address)
            } catch (t: Exception) {
                throw IOException("Failed to get lat long from Geocode Farm", t)
            }

        }
    }

    private fun getLatLngUsingGeocoder(address: String, geocoder: Geocoder): LatLng? {
        Firebase.analytics.logEvent("Geocoder Used") {
            param("Code", "Utils.java")
        }
        // May throw an IOException
        val location = geocoder.getFromLocationName(address, 1)

        // An empty result list makes location[0] throw, which geocode handles like any other
        // failure by falling back to GeocodeFarm.
        val latitude = location[0].latitude
        val longitude = location[0].longitude

        return LatLng(latitude, longitude)
    }

    private fun getLatLngFromGeocodeFarm(address:String): LatLng? {
        // Fallback geocoding service used when the Android Geocoder fails
        val result = api.geocode(address).execute()

        // A non-2xx status becomes an HttpResponseException carrying the status code and the error
        // body text, or an empty string if there is none.
        return if (result.isSuccessful) {
            val parsedResult: JsonObject = result.body()!!
            // The body is expected to have the shape geocoding_results.RESULTS[0].COORDINATES with
            // latitude and longitude; a missing key makes the chained accessors throw.
            val response = parsedResult.getAsJsonObject("geocoding_results")
            val resultArray = response.getAsJsonArray("RESULTS")
            val firstElement = resultArray.get(0)
            val coordinates = firstElement.asJsonObject.get("COORDINATES").asJsonObject
            val usedToday = response.getAsJsonObject("ACCOUNT").get("used_today").asString
            Firebase.analytics.logEvent("GeocodeFarm Geocode") {
                param("used_today", usedToday)
            }

            LatLng(coordinates.get("latitude").asDouble, coordinates.get("longitude").asDouble)
        } else
            throw HttpResponseException(result.code(), result.errorBody()?.string() ?: "")
    }

    private fun getAddressGeocodeFarm(latLng:LatLng):String {
        queryMap["lat"] = latLng.latitude.toString()
        queryMap["lon"] = latLng.longitude.toString()

        val result = api.reverseGeocode(queryMap).execute()

        return if (result.isSuccessful) {
            val parsedResult = result.body()!!
            val response = parsedResult.getAsJsonObject("geocoding_results")
            val resultArray = response.getAsJsonArray("RESULTS")
            val usedToday = response.getAsJsonObject("ACCOUNT").get("used_today").asString
            Firebase.analytics.logEvent("GeocodeFarm Geocode") {
                param("used_today", usedToday)
            }
            resultArray[0].asJsonObject.get("formatted_address").asString
        } else {
            val errorBody = result.errorBody()
            val errorBodyString = errorBody?.string() ?: ""
            throw HttpResponseException(result.code(), errorBodyString)
        }
    }

    private fun getAddressUsingGeocoder(location: LatLng, geocoder: Geocoder): String {
        // Only the first Address is used; an empty list throws here, and reverseGeocode then falls
        // back.
        val result = geocoder.getFromLocation(location.latitude, location.longitude, 1)[0]
        Firebase.analytics.logEvent("Reverse Geocoder Used") {
            param("Code", "BriretoGeocoder")
        }
        var resultString = ""
        // Appends each line plus a comma and space: lines A and B give "A, B, ", which the
        // substring below trims to "A, B".
        for (i in 0..result.maxAddressLineIndex) {
            resultString += result.getAddressLine(i)
            resultString += ", "
        }
        // With no address lines, maxAddressLineIndex is -1, so the loop never runs and the empty
        // string raises the exception that sends reverseGeocode to the fallback.
        if (resultString.length < 2) {
            throw RuntimeException("Failed to get address from Android Geocoder")
        } else
            return resultString.substring(0, resultString.length - 2)
    }

    /**
     * Paths are relative to the base URL of the Retrofit instance that builds this interface, and
     * both calls return the raw JSON as a Gson JsonObject.
     */
    interface GeocodeFarmApiInterface {
        @GET("v3/json/forward/")
        fun geocode(@Query("addr") address: String): Call<JsonObject>

        @GET("v3/json/reverse/")
        fun reverseGeocode(@QueryMap queryMap:Map<String,String>): Call<JsonObject>

    }
}
