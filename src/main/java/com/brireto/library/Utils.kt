/*
 * Static helpers for the app, all in the companion object. They turn Gson error bodies into
 * readable text, wrap the geocoder, and convert server dates through one shared format instance.
 * They also prepend a fetched route-back path to a trip's points, show toasts and activity
 * transitions, build the multipart receipt-upload call, crop receipt bitmaps and check strings
 * against regexes. The outer class cannot be instantiated. Two nested abstract adapters give
 * do-nothing defaults for the text-watcher and gesture-listener callbacks.
 */
package com.brireto.library

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Typeface
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.beltemex.butterfly.remove
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.UnclassifiedReceipt
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.trip.routing.PathResult

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.regex.Pattern

import kotlin.math.roundToInt

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Response

class Utils private constructor() {

    /**
     * Besides the private constructor, this init block makes any instantiation, including by
     * reflection, fail at once.
     */
    init {
        throw RuntimeException("This constructor should not be called")
    }

    companion object {

        /**
         * Used only in addRouteBack, as the number of leading trip points removed before the
         * route-back path is prepended.
         */
        private const val MAX_ROUTE_BACK_DISTANCE = 5

        const val NETWORK_ERROR = "com.brireto.NETWORK_ERROR"
        const val SERVER_ERROR = "com.brireto.SERVER_ERROR"
        const val UNKNOWN_ERROR = "com.brireto.UNKNOWN_ERROR"
        /**
         * Cloned so this class works on its own SimpleDateFormat instance instead of sharing
         * API.SERVER_DATE_FORMAT. Both dateFromServerString and serverStringFromDate use it.
         */
        private val serverFormat = API.SERVER_DATE_FORMAT.clone() as SimpleDateFormat

        @JvmStatic
        fun jsonElementToString(jsonElement: JsonElement): String {
            // Flattens any JSON value by recursion, ending each object entry and array item with a
            // newline. For example, {"email":["Invalid."],"non_field_errors":["Bad"]} becomes
            // "email: Invalid.\n\nBad\n\n". JSON null gives "".
            return if (jsonElement.isJsonPrimitive) {
                val primitive = jsonElement.asJsonPrimitive
                // asString returns string text without its quotes, while toString on numbers and
                // booleans gives their JSON form, such as 5 or true.
                if (primitive.isString)
                    primitive.asString
                else
                    primitive.toString()
            } else if (jsonElement.isJsonObject) {
                val obj = jsonElement.asJsonObject
                val builder = StringBuilder()

                for ((key, value) in obj.entrySet()) {
                    // Entries under non_field_errors are appended without a label, so general
                    // errors read as plain sentences.
                    if (key != "non_field_errors") {
                        builder.append(key).append(": ")
                    }
                    builder.append(jsonElementToString(value)).append("\n")
                }
                builder.toString()
            } else if (jsonElement.isJsonArray) {
                val array = jsonElement.asJsonArray

                val builder = StringBuilder()
                for (e in array) {
                    builder.append(jsonElementToString(e)).append("\n")
                }
                builder.toString()
            } else {
                ""
            }
        }

        @JvmStatic
        fun getErrorMessageFromResponse(response: Response<*>, resources: Resources, logMessage : String?): String {

            // Only JSON parse errors and read failures become resource strings. A response with no
            // error body fails the !! check with a NullPointerException, which is not caught here.
            return try {
                val errorBody = response.errorBody()!!
                // Reads the whole error body into memory before decoding it as UTF-8.
                val rawBody = errorBody.bytes()
                val string = rawBody.toString(Charsets.UTF_8)
                jsonElementToString(JsonParser().parse(string))
            } catch (e: JsonSyntaxException) {
                resources.getString(R.string.error_server)
            } catch (e: IOException) {
                resources.getString(R.string.error_unknown)
            }
        }

        fun removeViewFromParent(view: View) {
            // Does nothing when the view has no parent or its parent is not a ViewGroup.
            if (view.parent is ViewGroup)
                (view.parent as ViewGroup).removeView(view)

        }

        @JvmStatic
        fun addressFromLocation(location: LatLng, geocoder: Geocoder?): String? {
            // A null geocoder throws a NullPointerException through the !!, which is not caught.
            try {
                return API.getInstance().briretoGeocoder.reverseGeocode(location, geocoder!!)
            } catch (e: IOException) {
                BriretoCrashLogger.logMessageToServerTracker("Brireto reverse geocode fail")
                BriretoCrashLogger.logException(e)
                // On failure, returns the raw coordinates, such as "(40.5, -73.25)". That form is
                // what isLatLongAddress detects.
                return "(" + location.latitude + ", " + location.longitude + ")"
            }

        }

        @JvmStatic
        fun locationFromAddress(address: String?, geocoder: Geocoder?): LatLng? {
            return try {
                // A null address or geocoder throws through the !!. Only IOException is turned
                // into a null result.
                API.getInstance().briretoGeocoder.geocode(address!!, geocoder!!)

            } catch (e: IOException) {
                BriretoCrashLogger.logMessageToServerTracker("Brireto geocode fail")
                BriretoCrashLogger.logException(e)
                null
            }

        }


        @JvmStatic
        fun dateFromServerString(serverString: String?): Date? {
            return try {
                // Returns null when the text does not fit the server format.
                serverFormat.parse(serverString)
            } catch (e: ParseException) {
                null
            }

        }

        /**
         * Prepends the appropriate coordinates back to where the person started the trip (given a distance estimate)
         * to the trip's location array.
         */
        @JvmStatic
        fun addRouteBack(routeBackPoint: LatLng?, locations: LatLngList, context: Context?): Boolean {
            val firstTripLatLng = locations[0]
            // A route back is fetched only when a previous point exists and lies within 5 miles
            // (inclusive) in straight-line distance of the trip's first point.
            if (routeBackPoint != null && distanceNoMoreThanFiveMiles(routeBackPoint, firstTripLatLng)) {
                val bundle = Bundle()
                bundle.putString("Code", "AutoTripService")
                FirebaseAnalytics.getInstance(context).logEvent("Route_Back_Used", bundle)
                val attributes=HashMap<String,Any>()
                // Waypoints are sent as "geo!lat,lng", for example "geo!40.5,-73.25". Asking for
                // the shape attribute is what makes the response carry the route's points.
                attributes["waypoint0"]="geo!" + routeBackPoint.latitude +"," + routeBackPoint.longitude
                attributes["waypoint1"]="geo!" + firstTripLatLng.latitude +"," + firstTripLatLng.longitude
                attributes.put("routeAttributes", "shape")
                val getBackResponse: Response<JsonObject>
                try {
                    // The request runs synchronously on the calling thread. A network failure just
                    // reports false.
                    getBackResponse = API.getInstance().apiService.getRouteBack(attributes).execute()
                } catch (e: IOException) {
                    return false
                }

                if (getBackResponse.isSuccessful) {
                    val responseBody = getBackResponse.body()
                    if (responseBody != null) {
                        if (responseBody.has("response")) {
                            val bodyResponse = responseBody.get("response").asJsonObject
                            val route = bodyResponse.get("route")
                            // Only the first route is used. Its shape array holds one "lat,lng"
                            // string per point.
                            val shape = (route.asJsonArray.get(0) as JsonObject).get("shape")
                            val shapeArray = shape.asJsonArray
                            val stringShapeArray = arrayOfNulls<String>(shapeArray.size())
                            for (i in 0..shapeArray.size() - 1) {
                                // toString on a JSON string keeps its surrounding quotes, so the
                                // remove call with '"' is applied before the text is split.
                                stringShapeArray[i] = shapeArray.get(i).toString().remove('"')
                            }

                            val locationList = ArrayList<LatLng>(shapeArray.size())
                            for (i in 0..shapeArray.size() - 1) {
                                // "40.5,-73.25" splits into latitude 40.5 and longitude -73.25.
                                // Text that is not numeric throws NumberFormatException, which is
                                // not caught.
                                val latOrLng = stringShapeArray[i]!!.split(',')
                                val lat = java.lang.Double.parseDouble(latOrLng[0])
                                val lng = java.lang.Double.parseDouble(latOrLng[1])
                                locationList.add(LatLng(lat, lng))
                            }

                            // The route-back point goes first and the trip's first point goes
                            // last, so the fetched path joins the two ends.
                            val routeBackLatLngList = locationList.toMutableList()
                            routeBackLatLngList.add(0, routeBackPoint)
                            routeBackLatLngList.add(firstTripLatLng)


                            // The route summary distance is passed to PathResult, but only its
                            // points are kept.
                            val fullRouteBackLatLngList = PathResult(routeBackLatLngList, (bodyResponse.get("route") as JsonArray).get(0).asJsonObject.get("summary").asJsonObject.get("distance").toString().toDouble()).points

                            // Lists of 10 or more points lose their first 5 before the path is
                            // prepended. For example, 12 points drop to 7. Shorter lists keep
                            // every point.
                            if (locations.size >= 10) {
                                locations.subList(0, MAX_ROUTE_BACK_DISTANCE).clear()
                            }
                            locations.addAll(0, fullRouteBackLatLngList)

                            return true
                        } else {
                            // A successful response without a "response" key is logged and ends in
                            // false. Unsuccessful responses and empty bodies return false without
                            // logging.
                            CrashLogger.instance().log("Route back arguments $attributes")
                            CrashLogger.instance().log("Route back response $responseBody")
                            CrashLogger.instance().logException(RuntimeException("Unable to parse response from getRouteBack API endpoint."))
                        }
                    }
                }
                return false
            }
            // Reached when there is no route-back point or it is farther than 5 miles. The random
            // id keeps each debug notification separate, and a null context throws through the !!.
            BriretoApplication.debugNotification(context!!, "RouteBack", "LAST POINT: " + routeBackPoint.toString() + "distance < 5 mi " + distanceNoMoreThanFiveMiles(routeBackPoint, firstTripLatLng), UUID.randomUUID().hashCode())
            return false
        }


        private fun distanceNoMoreThanFiveMiles(lastPoint: LatLng?, firstTripPoint: LatLng): Boolean {
            // Compares the distance after converting kilometres to miles, so exactly 5 miles still
            // counts as near.
            return DistanceUtils.kmToMi(LatLngUtils.getDistanceInKm(firstTripPoint, lastPoint)) <= 5

        }

        @JvmStatic
        fun serverStringFromDate(date: Date?): String {
            // Uses the same shared format as dateFromServerString, so formatted dates parse back
            // with it.
            return serverFormat.format(date)
        }

        /*
    Layout
     */


        @JvmStatic
        fun setDefaultLinkColor(ds: TextPaint, context: Context?) {
            // Link spans get italic text with no underline, and both the link color and text color
            // are set to businessColor.
            ds.typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
            ds.isUnderlineText = false
            ds.linkColor = ContextCompat.getColor(context!!, R.color.businessColor)
            ds.color = ContextCompat.getColor(context, R.color.businessColor)
        }

        fun toastErrorResponse(context: Context?, response: Response<*>, resources: Resources, logMessage : String?) {
            // Shows the text built by getErrorMessageFromResponse, so it has the same
            // null-error-body behaviour.
            Toast.makeText(context, getErrorMessageFromResponse(response, resources, logMessage), Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun toastNoNetwork(context: Context?) {
            Toast.makeText(context, R.string.error_network_access_unavailable, Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun toastIt(context: Context, stringRes: Int) {
            android.widget.Toast.makeText(context, stringRes, android.widget.Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun toastIt(context: Context, message: String) {
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show()
        }

        /*
    Activity
     */


        fun slideDownTransition(activity: Activity) {
            // The incoming activity is given no_animation and the outgoing one slide_down.
            activity.overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
        }

        /**
         * Creates a call object for uploading an unclassified receipt image
         * The caller of this function is responsible for executing the call
         * Important: this function does not clean up the image file
         */
        fun createUnclassifiedReceiptCallFromURL(tokenString: String?, file: File): Call<UnclassifiedReceipt?>? {
            // A missing file is logged and gives null instead of a call, so callers must check for
            // null before executing.
            if (!file.exists()) {
                BriretoCrashLogger.logException(Exception("Unclassified Receipt image missing before upload."))
                return null
            }

            // The image is sent under the form field "receipt" with the file's own name. The
            // description part is always the fixed text "Unclassified Receipt".
            val photoFile = RequestBody.create(MediaType.parse("multipart/form-data"),file)
            val photo = MultipartBody.Part.createFormData("receipt", file.name, photoFile)
            val description = RequestBody.create(MediaType.parse("multipart/form-data"), "Unclassified Receipt")

            return API.getInstance().apiService.uploadUnclassifiedReceipt(tokenString, description,photo)
        }

        fun popTransition(activity: Activity) {
            activity.overridePendingTransition(R.anim.pop_in, R.anim.pop_out)
        }

        @JvmStatic
        fun hashMapToJsonObj(map: HashMap<String, Any>?): JsonObject {
            // Gson turns a null map into JsonNull, and asJsonObject then throws
            // IllegalStateException. A non-null map becomes an object keyed by its entries.
            return API.getInstance().gson.toJsonTree(map).asJsonObject
        }

        fun isLatLongAddress(addressString: String?): Boolean {
            addressString?.run {
                // Null or empty input returns false without compiling the pattern.
                if (addressString.isNotEmpty()) {
                    val pattern = Pattern.compile("(\\(-?\\d+\\.\\d+), -?(\\d+\\.\\d+\\))")
                    val matcher = pattern.matcher(addressString)
                    // find() accepts the pattern anywhere in the text. Both numbers need a decimal
                    // point and must be separated by ", ", so "(40.5, -73.25)" matches and "(40,
                    // -73.25)" does not.
                    return matcher.find()
                }
            }
            return false
        }

        @JvmStatic
        fun pushUser(context: Context?) {
            // push the user data on a background thread
            Observable.create(User.PushUserEmitter(context))
                    .subscribeOn(Schedulers.io())
                    .subscribe()

        }

        @JvmStatic
        fun transformTopReceipt(source: Bitmap) : Bitmap? {

            // Keeps the full width and the top 40% of rows. For example, a 1000-pixel-tall bitmap
            // gives rows 0 to 399. A recycled bitmap gives null.
            return if (source.isRecycled) {
                null
            } else Bitmap.createBitmap(source, 0, 0, source.width, Math.round(source.height * 0.4f))

        }

        @JvmStatic
        fun transformBottomReceipt(source: Bitmap, y: Int): Bitmap? {

            if (source.isRecycled) {
                return null
            }

            var transformHeightPercent = 0.4f
            var startingY = y
            // if bottom not determined, start at 2/3 of image
            if (startingY == 0) {
                // Example: a 1200-pixel-tall bitmap with y of 0 starts at 800.
                startingY = (source.height * 0.66666f).roundToInt()
            }


            // move the crop up until it fits inside the bitmap
            val height = getBottomTransformHeight(source, 0.4f)
            // The crop height stays at 40% of the bitmap, and only the top moves. With startingY
            // 800 and height 1200, top is 160 and height 480, so rows 160 to 639 are kept.
            var top = getBottomTransformTop(startingY, 0.4f)

            // Each pass lowers the percent by 0.05, which lowers the top, and a percent near zero
            // gives a top near 0. Example: height 1000 and y 5000 give height 400, and the top
            // steps 1000, 875, 750, 625, 500, 375, stopping at 375.
            while (top + height > source.height) {

                // try again with a smaller percentage
                transformHeightPercent -= 0.05f
                top = getBottomTransformTop(startingY, transformHeightPercent)
            }

            return Bitmap.createBitmap(source, 0, top, source.width, height)

        }

        private fun getBottomTransformTop(startingY: Int, transformHeightPercent: Float): Int {

            // The top is startingY times half the percent. For example, 800 × 0.2 gives 160.
            return (startingY * (transformHeightPercent / 2)).roundToInt()
        }

        private fun getBottomTransformHeight(source: Bitmap, percent: Float): Int {
            // Rounded share of the bitmap height. For example, 1200 × 0.4 gives 480.
            return (source.height * percent).roundToInt()
        }

        fun validatePhoneNumber(phoneNumber: String?): Boolean {

            val phonePattern = Pattern.compile("\\(\\d{3}\\) ?\\d{3}-\\d{4}")
            // matches() needs the whole string to fit. "(555) 123-4567" and "(555)123-4567" pass,
            // while "555-123-4567" fails.
            return phonePattern.matcher(phoneNumber).matches()

        }
    }

    /**
     * Gives empty bodies for all three TextWatcher callbacks, so subclasses override only the ones
     * they need.
     */
    abstract class TextWatcherAdapter : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    /**
     * Each boolean callback returns false, reporting the event as not consumed, and the other
     * callbacks do nothing until a subclass overrides them.
     */
    abstract class GestureListenerAdapter : GestureDetector.OnGestureListener {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return false
        }

        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return false
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return false

        }

        override fun onShowPress(e: MotionEvent) {

        }

        override fun onLongPress(e: MotionEvent) {

        }
    }
}
