/*
 * Builds and drives a trip classification form: it inflates one of two layouts, binds their views
 * and turns clicks into TripFormAction events. Those events go out through a PublishSubject that
 * the host observes as userAction. update(Trip) pushes a trip's date, selectors, addresses,
 * distance and round-trip state into the views and tints them for personal or business use. In
 * manual-mileage mode, leaving an address field geocodes both addresses and requests a route from
 * the API. The route is drawn on the map and its length in meters is converted to the display
 * unit. setup must run before any other member, because it assigns the lateinit views and
 * rootView, and its subscriptions end when the view is removed.
 */
package com.brireto.layouts

import android.app.Activity
import android.location.Geocoder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.textChanges
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.remove
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.getActivity
import com.brireto.FormListSelector
import com.brireto.R
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.BriretoVGActivity
import com.brireto.library.CalendarEvent
import com.brireto.library.LatLngList
import com.brireto.library.Utils
import com.brireto.misc.CalendarEventSelectView
import com.brireto.misc.Request
import com.brireto.model.SettingsVariables
import com.brireto.realm.Trip
import com.brireto.realm.Variables
import com.brireto.server.API
import com.brireto.trip.FavoriteLocationsView
import com.brireto.trip.TripDistanceBlock
import com.brireto.ui.CardButton
import com.brireto.ui.DateBlockView
import com.brireto.ui.moveView
import com.brireto.utilities.getAudioInput

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * isManualMileage is fixed at construction; it picks the layout, binds the manual-only views and
 * listeners, and switches several click and distance paths between the distance input and the
 * distance block.
 */
class TripFormXml(private val isManualMileage: Boolean = false) {
    lateinit var rootView: View

    //SETTINGS
    lateinit var settings: SettingsVariables
    /**
     * Short unit label from settings, appended to distance text written into the input; the
     * comparison with the miles and kilometers abbreviation strings also picks the meter
     * conversion.
     */
    lateinit var unitString: String

    /**
     * Created in setup from the application context, and recreated in
     * calculateMileageFromAddresses if it is null.
     */
    var geocoder: Geocoder? = null
    /**
     * Assigned in the first getMapAsync callback from update; once non-null, later update calls
     * skip populating the map.
     */
    var googleMap: GoogleMap? = null
    //MAP VARIABLES
    var locations = LatLngList()

    // UI Views
    lateinit var mapView: MapView
    lateinit var tripDate: DateBlockView
    lateinit var tripDistanceBlock: TripDistanceBlock
    /**
     * Bound only in manual-mileage mode, so every use goes through safe calls and is a no-op
     * otherwise.
     */
    var tripDistanceInput: EditText? = null
    lateinit var startAddress: TextView
    lateinit var endAddress: TextView
    lateinit var businessSelector: FormListSelector
    lateinit var vehicleSelector: FormListSelector
    lateinit var businessButton: CardView
    lateinit var personalButton: CardView
    lateinit var purposeInput: EditText
    lateinit var cancelButton: CardButton
    lateinit var saveButton: CardButton
    lateinit var dictate: ImageButton
    lateinit var businessInfoText: TextView
    lateinit var vehicleInfoText: TextView
    lateinit var addressLayout: View
    lateinit var roundTripButton: ImageView
    lateinit var calendar: ImageView
    /**
     * mileageIcon and editManualMileage are bound to the same view id; the first is recolored by
     * updatePersonal, the second carries the recalculate click.
     */
    var mileageIcon: ImageView? = null
    var editManualMileage: ImageView? = null
    var favoriteLocationStart: ImageView? = null
    var favoriteLocationEnd: ImageView? = null

    /**
     * Emits each action only to subscribers attached at that moment; nothing is replayed to later
     * subscribers.
     */
    private val actionSubj = PublishSubject.create<TripFormAction>()
    /**
     * Read-only view of actionSubj, so only this class can emit form actions.
     */
    val userAction = actionSubj as Observable<TripFormAction>

    /**
     * Lazy, and it reads rootView, so it must not be touched before setup assigns rootView.
     */
    val personalColor: Int by lazy { ContextCompat.getColor(rootView.context, R.color.personalColor) }
    val businessColor: Int by lazy { ContextCompat.getColor(rootView.context, R.color.businessColor) }

    /**
     * Inflates without a parent, then hands the detached view to setup(View), which binds it and
     * returns it for the caller to attach.
     */
    fun setup(activityAccess: ActivityAccess): View = if (isManualMileage)
        setup(LayoutInflater.from(activityAccess.context).inflate(R.layout.classify_trip_manual_mileage, null, false))
    else
        setup(LayoutInflater.from(activityAccess.context).inflate(R.layout.classify_trip, null, false))

    /**
     * In manual mode it strips "mi" and "km" from the input text, so "12.5mi" gives "12.5". A
     * missing input gives "0.0", and so does an empty result from either source.
     */
    fun getDistanceString() =
        (if (isManualMileage) tripDistanceInput?.text?.toString()?.remove("mi")?.remove("km") ?: "0.0" else tripDistanceBlock.getDistanceInput()).let {
            if (it.isNotEmpty()) it else "0.0"
        }

    fun setup(view: View): View {
        geocoder = Geocoder(view.context.applicationContext)
        settings = Variables.getCurrent(view.context)

        mapView = view.findViewById(R.id.map)
        tripDate = view.findViewById(R.id.tripDate)
        tripDistanceBlock = view.findViewById(R.id.tripDistance)
        startAddress = view.findViewById(R.id.startAddress)
        endAddress = view.findViewById(R.id.endAddress)
        businessSelector = view.findViewById(R.id.businessSelector)
        vehicleSelector = view.findViewById(R.id.vehicleSelector)
        businessButton = view.findViewById(R.id.businessButton)
        personalButton = view.findViewById(R.id.personalButton)
        purposeInput = view.findViewById(R.id.purposeInput)
        cancelButton = view.findViewById(R.id.cancelButton)
        saveButton = view.findViewById(R.id.saveButton)
        dictate = view.findViewById(R.id.dictateButton)
        businessInfoText = view.findViewById(R.id.businessInfoText)
        vehicleInfoText = view.findViewById(R.id.vehicleInfoText)
        addressLayout = view.findViewById(R.id.addressLayout)
        roundTripButton = view.findViewById(R.id.round_trip_button)
        // The tag mirrors which round-trip drawable is shown, because updatePersonal compares it
        // with ic_round_trip to decide whether to recolor the icon.
        roundTripButton.tag = R.drawable.ic_round_trip
        calendar = view.findViewById(R.id.calendar)
        // rootView is set here because the lazy colors, unitString and the later helpers all read
        // its context.
        rootView = view

        businessSelector.setOnClickListener { viewClicked(it) }
        vehicleSelector.setOnClickListener { viewClicked(it) }
        saveButton.setOnClickListener { viewClicked(it) }
        cancelButton.setOnClickListener { viewClicked(it) }
        businessInfoText.setOnClickListener { viewClicked(it) }
        vehicleInfoText.setOnClickListener { viewClicked(it) }
        businessButton.setOnClickListener { viewClicked(it) }
        personalButton.setOnClickListener { viewClicked(it) }
        startAddress.setOnClickListener { viewClicked(it) }
        endAddress.setOnClickListener { viewClicked(it) }
        dictate.setOnClickListener { viewClicked(it) }
        roundTripButton.setOnClickListener { viewClicked(it) }
        calendar.setOnClickListener { viewClicked(it) }
        // Date changes become an action event rather than a click, so the host decides how to
        // react.
        tripDate.setListener { actionSubj.onNext(ActionTripUpdateDate) }

        // Must be computed before the manual-mode listeners and the textChanges subscription
        // below, which append or pass this unit.
        unitString = Variables.getPrettyDistanceUnitShort(settings, rootView.context)

        if (isManualMileage) {
            mileageIcon = view.findViewById(R.id.edit_manual_mileage_icon)
            favoriteLocationStart = view.findViewById(R.id.favorite_location_address_start)
            favoriteLocationEnd = view.findViewById(R.id.favorite_location_address_end)
            tripDistanceInput = view.findViewById(R.id.tripDistanceInput)
            tripDistanceInput?.setOnClickListener { viewClicked(it) }
            editManualMileage = view.findViewById(R.id.edit_manual_mileage_icon)
            // In manual mode the distance comes from the input field, so the block's label is made
            // non-clickable.
            val distanceLabel: TextView = tripDistanceBlock.findViewById(R.id.distanceLabel)
            distanceLabel.isClickable = false

            // Tapping the edit icon reruns the route lookup from the current addresses.
            editManualMileage?.setOnClickListener { calculateMileageFromAddresses(view) }
            // Gaining focus zeroes the mileage and resets the round-trip icon and tag to the plain
            // state. Losing focus recalculates only when the other address is filled, and zeroes
            // it otherwise.
            startAddress.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus)
                    if (!endAddress.text.isNullOrEmpty())
                        calculateMileageFromAddresses(view)
                    else
                        setMileageZero()
                else
                    setMileageZero()
                if (hasFocus) {
                    roundTripButton.setImageResource(R.drawable.ic_round_trip)
                    roundTripButton.tag = R.drawable.ic_round_trip
                }
            }
            // Same rule as the start field, with the roles of the two addresses swapped.
            endAddress.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus)
                    if (!startAddress.text.isNullOrEmpty())
                        calculateMileageFromAddresses(view)
                    else
                        setMileageZero()
                else
                    setMileageZero()
                if (hasFocus) {
                    roundTripButton.setImageResource(R.drawable.ic_round_trip)
                    roundTripButton.tag = R.drawable.ic_round_trip
                }
            }
        }

        // Shared by both favorite-icon click handlers and the subscription below. It records which
        // field asked for a favorite, and until an icon is clicked neither branch of the
        // subscription matches.
        var who = ""
        favoriteLocationStart?.setOnClickListener {
            startAddress.requestFocus()
            (view.context.getActivity() as BriretoVGActivity).goTo(
                    FavoriteLocationsView::class.java,
                    BaseViewContainerActivity.slideUpDown
            )
            // Set after navigation starts; the chosen address arrives later through
            // selectedFavAddress.
            who = "StartAddressClicked"
        }
        favoriteLocationEnd?.setOnClickListener {
            endAddress.requestFocus()
            (view.context.getActivity() as BriretoVGActivity).goTo(
                    FavoriteLocationsView::class.java,
                    BaseViewContainerActivity.slideUpDown
            )
            who = "EndAddressClicked"
        }

        // Listens to a shared stream of chosen favorites and writes the address into the field
        // last recorded in who; until(view.getRemoved()) ends the subscription with this view.
        FavoriteLocationsView.selectedFavAddress.subscribe {
            if (who == "StartAddressClicked") {
                startAddress.text = it.address
            }
            if (who == "EndAddressClicked") {
                endAddress.text = it.address
            }
        }.until(view.getRemoved())

        // The calendar picker reports the chosen event as JSON; null or empty events are ignored,
        // and otherwise the event's first component is used as the trip purpose.
        CalendarEventSelectView.calendarEventSubj.subscribe { event: String? ->
            if (!event.isNullOrEmpty()) {
                val purpose = API.getInstance().gson.fromJson<CalendarEvent>(event, CalendarEvent::class.java).component1()
                purposeInput.setText(purpose)
            }
        }.until(view.getRemoved())

        // Every text change in the manual input, including setText calls made by this class, is
        // mirrored into the distance block and the savings are recomputed.
        tripDistanceInput?.textChanges()?.subscribe {
            tripDistanceBlock.setDistance(it.toString().remove("mi").remove("km"), unitString)
            calculateSavings()
        }?.until(rootView.getRemoved())

        return view
    }

    /**
     * Dispatches by view id. The save, personal, business, calendar and dictate branches clear
     * address focus first, which in manual mode runs the focus listeners and may start a mileage
     * lookup.
     */
    private fun viewClicked(view: View) {
        when (view.id) {
            R.id.round_trip_button ->
                actionSubj.onNext(ActionTripUpdateRoundTrip)
            R.id.calendar -> {
                clearFocus()
                val bundle = Bundle()
                // Passes the trip date in milliseconds so the calendar picker can show that day's
                // events.
                bundle.putLong("com.brireto.DATE_IN_MILLISECONDS", tripDate.get().time)
                (view.context.getActivity() as BriretoVGActivity).goTo(CalendarEventSelectView::class.java, Request.SELECT_CALENDAR_EVENT_REQUEST, bundle)
            }
            R.id.businessSelector,
            R.id.businessInfoText ->
                actionSubj.onNext(ActionTripBusiness)
            R.id.saveButton -> {
                clearFocus()
                actionSubj.onNext(ActionTripSave)
            }
            R.id.cancelButton ->
                actionSubj.onNext(ActionTripCancel)
            R.id.personalButton -> {
                clearFocus()
                // The same ActionTripUpdatePersonal instance is mutated and then emitted, so
                // subscribers must read personal when the event arrives.
                actionSubj.onNext(ActionTripUpdatePersonal.apply { personal = true })
            }
            R.id.businessButton -> {
                clearFocus()
                actionSubj.onNext(ActionTripUpdatePersonal.apply { personal = false })
            }
            R.id.vehicleInfoText,
            R.id.vehicleSelector ->
                actionSubj.onNext(ActionTripVehicle)

            R.id.dictateButton -> {
                clearFocus()
                getAudio()
            }
            // In manual mode the address fields are edited in place, so tapping them emits no
            // action.
            R.id.startAddress ->
                if (!isManualMileage) actionSubj.onNext(ActionTripUpdateStartAddress)
            R.id.endAddress ->
                if (!isManualMileage) actionSubj.onNext(ActionTripUpdateEndAddress)
            R.id.tripDistanceInput ->
                if (isManualMileage) tripDistanceBlock.setDistance(tripDistanceInput?.text.toString().remove("mi").remove("km"), unitString)
        }
    }

    private fun getAudio() = purposeInput.getAudioInput(R.string.purpose_of_trip)

    /**
     * Each text field is set only when its value differs, so unchanged fields keep their current
     * text.
     */
    fun update(trip: Trip) {
        tripDate.setWithTime(Trip.getDate(trip))

        trip.business_obj?.let { businessSelector.setText(it.name) }

        trip.vehicle_obj?.let { vehicleSelector.setText(it.name) }

        setDistanceValues(trip)

        if (purposeInput.text.toString() != trip.description)
            purposeInput.setText(trip.description)

        if (startAddress.text.toString() != trip.starting_address)
            startAddress.setText(trip.starting_address)

        if (endAddress.text.toString() != trip.ending_address)
            endAddress.setText(trip.ending_address)

        businessInfoText.text = trip.business_obj!!.name
        vehicleInfoText.text = trip.vehicle_obj!!.name
        // Tints the form for the trip type, and the lines after it pass the same flag to the date
        // and distance views.
        updatePersonal(trip.isPersonal)
        tripDate.personal = trip.isPersonal
        tripDistanceBlock.personal = trip.isPersonal

        dictate.setBackgroundColor(if (trip.isPersonal) personalColor else businessColor.also { updatePersonal(trip.isPersonal) })

        setRoundTrip(trip)

        // The map is fetched and populated only on the first update; later calls leave the drawn
        // route as it is.
        if (googleMap == null)
            mapView.getMapAsync {
                googleMap = it
                populateMap(trip)
            }
    }

    /**
     * Savings always follow trip.distance. A zero distance leaves whatever distance text is
     * already shown, while a non-zero one goes to the input in manual mode or to the block
     * otherwise.
     */
    private fun setDistanceValues(trip: Trip) {
        Timber.d("SET DISTANCE VALUES ${trip.distance}")
        calculateSavings(trip.distance)
        if (trip.distance != 0.0) {
            val distanceString = Variables.getDistanceString(settings, trip.distance)
            Timber.d("DISTANCE STRING")
            val prettyDistanceUnitShort = Variables.getPrettyDistanceUnitShort(settings, rootView.context)
            if (isManualMileage) {
                tripDistanceInput?.setText("$distanceString$prettyDistanceUnitShort")
            } else
                tripDistanceBlock.setDistance(distanceString, prettyDistanceUnitShort)
        }
    }

    /**
     * Picks the plain icon when round trip is off, otherwise the personal or business variant, and
     * keeps the tag in step for updatePersonal.
     */
    private fun setRoundTrip(trip: Trip) {
        if (!trip.isRoundTrip) {
            roundTripButton.setImageResource(R.drawable.ic_round_trip)
            roundTripButton.tag = R.drawable.ic_round_trip
        } else {
            if (trip.isPersonal) {
                roundTripButton.setImageResource(R.drawable.ic_round_trip_personal)
                roundTripButton.tag = R.drawable.ic_round_trip_personal
            } else {
                roundTripButton.setImageResource(R.drawable.ic_round_trip_bussiness)
                roundTripButton.tag = R.drawable.ic_round_trip_bussiness
            }
        }
    }

    /**
     * Uses a throwaway Trip only to hold the two addresses and the computed distance. If either
     * address is empty it just refreshes savings; otherwise it geocodes both and requests a route
     * with its shape.
     */
    private fun calculateMileageFromAddresses(view: View) {
        val fromDisplay = Trip()
        try {
            fromDisplay.ending_address = endAddress.text.toString()
            fromDisplay.starting_address = startAddress.text.toString()

            if (fromDisplay.ending_address.isNullOrEmpty() || fromDisplay.starting_address.isNullOrEmpty()) {
                calculateSavings()
                return
            }

            if (geocoder == null)
                geocoder = Geocoder(view.context.applicationContext)

            val startAddress = Utils.locationFromAddress(fromDisplay.starting_address, geocoder)
            val endAddress = Utils.locationFromAddress(fromDisplay.ending_address, geocoder)

            val params = HashMap<String, Any>()
            // Waypoints are sent as geo!latitude,longitude built from the geocoded locations.
            params["waypoint0"] = "geo!${startAddress?.latitude},${startAddress?.longitude}"
            params["waypoint1"] = "geo!${endAddress?.latitude},${endAddress?.longitude}"
            params["routeAttributes"] = "shape"
            API.getInstance().apiService.getRouteBack(params).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The previous route points are dropped before parsing, so a new response
                    // replaces the old route.
                    locations.clear()
                    if (response.isSuccessful() && response.body() != null) {
                        if (!response.body()!!.has("response")) {
                            setMileageZero()
                            return
                        }
                        val responseBodyObject = response.body()!!.getAsJsonObject("response")
                        val shape = "shape"

                        val element = responseBodyObject.get("route").asJsonArray.get(0)
                        val shapeElement = (element as JsonObject).get(shape)
                        val array = shapeElement.asJsonArray
                        // Each shape entry is a JSON string, and toString keeps its quotes, which
                        // are removed here; "\"52.5,13.4\"" becomes "52.5,13.4" and then
                        // LatLng(52.5, 13.4).
                        val pointStrings = Array(array.size()) { "" }
                        for (i in 0 until array.size()) {
                            val point = array.get(i).toString()
                            pointStrings[i] = point.remove('"')
                        }

                        for (i in 0 until array.size()) {
                            val points = pointStrings[i].split(',')
                            locations.add(LatLng(points[0].toDouble(), points[1].toDouble()))
                        }

                        renderLatLngList(mapView, locations)
                        val routesArray = responseBodyObject.get("route") as JsonArray
                        val summary = routesArray[0].asJsonObject.get("summary")
                        // summary.distance is in meters. 16093.44 m gives about 10.0 in miles and
                        // about 16.09 in kilometers. If unitString matches neither abbreviation,
                        // fromDisplay.distance keeps the value of a fresh Trip.
                        var distance = summary.asJsonObject.get("distance").toString().toDouble()
                        // Convert meters to the selected distance unit
                        when (unitString) {
                            view.context.getString(R.string.miles_abbreviation) -> {
                                distance = distance / 1609.3440057765
                                fromDisplay.distance = distance
                            }
                            view.context.getString(R.string.kilometers_abbreviation) -> {
                                distance = distance / 1000
                                fromDisplay.distance = distance
                            }
                        }
                        // Commas are stripped so the text written below still parses as a double
                        // when calculateSavings reads the input.
                        val displayedDistanceStr = Variables.getDistanceString(settings, fromDisplay.distance).remove(",")

                        // This setText also fires the textChanges subscription, which updates the
                        // block and savings; the next two lines set the block and recompute
                        // anyway.
                        tripDistanceInput?.setText("$displayedDistanceStr$unitString")
                        tripDistanceBlock.setDistance(displayedDistanceStr, unitString)

                        calculateSavings()
                    } else {
                        setMileageZero()
                    }
                }

                // A network failure shows a toast and zeroes the mileage, so the form never keeps
                // a stale distance.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(view.context, "Server is busy, try a again later", Toast.LENGTH_SHORT).show()
                    setMileageZero()
                }
            })
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * An explicit distance wins. Otherwise the manual input is parsed after stripping units, and
     * unparseable text, including "null" when there is no input, leaves the distance at 0.0.
     */
    private fun calculateSavings(tripDistance: Double? = null) {
        var distance = 0.0

        if (tripDistance != null) {
            distance = tripDistance
        } else {
            try {
                distance = tripDistanceInput?.text.toString().remove("mi").remove("km").toDouble()
            } catch (e: NumberFormatException) {
            }
        }

        tripDistanceBlock.savingsText.text = Trip.getPotentialDeductionString(distance)
    }

    /**
     * Resets both the input and the block to 0.0 and takes the savings from a fresh Trip.
     */
    private fun setMileageZero() {
        Timber.d("SET MILEAGE ZERO")
        tripDistanceInput?.setText("0.0$unitString")
        tripDistanceBlock.setDistance("0.0", unitString)
        tripDistanceBlock.savingsText.text = Trip.getPotentialDeductionString(Trip())
    }

    /**
     * Draws the trip's recorded GPS points as a dark blue line with the map toolbar off; the
     * camera is moved only when there are points.
     */
    private fun populateMap(trip: Trip) {
        mapView.isClickable = false
        val locationList = LatLngList(trip.gps_points)

        mapView.getMapAsync {
            val mapSettings = it.uiSettings
            mapSettings.isMapToolbarEnabled = false
            it.mapType = GoogleMap.MAP_TYPE_NORMAL

            if (!locationList.isEmpty()) {
                val options = PolylineOptions()
                options.color(ContextCompat.getColor(rootView.context, R.color.briretoDarkBlue))
                options.addAll(locationList)
                it.addPolyline(options)
            }
        }

        if (!locationList.isEmpty()) {
            mapView.moveView(locationList)
        }
    }

    /**
     * Clears the map before drawing, so a recalculated route replaces earlier lines instead of
     * stacking on them.
     */
    private fun renderLatLngList(mapView: MapView, points: LatLngList) {
        mapView.getMapAsync {
            it.clear()
            it.addPolyline(PolylineOptions().color(ContextCompat.getColor(rootView.context, R.color.briretoDarkBlue)).addAll(points))
        }
        if (!points.isEmpty()) mapView.moveView(points)
    }

    /**
     * Recolors the form for personal or business. The round-trip icon is recolored only when its
     * tag is not the plain icon, that is, when round trip is on; the tag itself is left unchanged
     * here.
     */
    private fun updatePersonal(isPersonal: Boolean) {
        val activeColor = if (isPersonal) ContextCompat.getColor(rootView.context, R.color.personalColor) else ContextCompat.getColor(rootView.context, R.color.businessColor)
        val shadeColor = if (isPersonal) ContextCompat.getColor(rootView.context, R.color.personalColorSomewhatTransparent) else ContextCompat.getColor(rootView.context, R.color.businessColorSomewhatTransparent)
        val disabledColor = ContextCompat.getColor(rootView.context, R.color.disabled)
        tripDate.setMainColor(activeColor)
        if (!isManualMileage) addressLayout.setBackgroundColor(shadeColor)
        vehicleInfoText.setTextColor(activeColor)
        businessInfoText.setTextColor(activeColor)
        if (isPersonal) {
            personalButton.setCardBackgroundColor(activeColor)
            businessButton.setCardBackgroundColor(disabledColor)
            mileageIcon?.setImageResource(R.drawable.ic_edit)
            favoriteLocationStart?.setImageResource(R.drawable.ic_favorite)
            favoriteLocationEnd?.setImageResource(R.drawable.ic_favorite)
            if (roundTripButton.tag != R.drawable.ic_round_trip)
                roundTripButton.setImageResource(R.drawable.ic_round_trip_personal)
        } else {
            personalButton.setCardBackgroundColor(disabledColor)
            businessButton.setCardBackgroundColor(activeColor)
            mileageIcon?.setImageResource(R.drawable.ic_edit_business_green)
            favoriteLocationStart?.setImageResource(R.drawable.ic_favorite_business)
            favoriteLocationEnd?.setImageResource(R.drawable.ic_favorite_business)
            if (roundTripButton.tag != R.drawable.ic_round_trip)
                roundTripButton.setImageResource(R.drawable.ic_round_trip_bussiness)
        }
        saveButton.setCardBackgroundColor(activeColor)
    }

    /**
     * Clearing address focus in manual mode runs the focus listeners, which recalculate or zero
     * the mileage.
     */
    private fun clearFocus() {
        startAddress.clearFocus()
        endAddress.clearFocus()
    }

    /**
     * A non-null errorMessage is shown as is; otherwise the resource string is used. rootView's
     * context must be an Activity for the cast.
     */
    fun displaySaveError(errorMessage: String?, errorMessageResource: Int) {
        val contentView = (rootView.context as Activity).findViewById<View>(android.R.id.content)
        Snackbar.make(contentView, errorMessage ?: contentView.resources.getString(errorMessageResource), Snackbar.LENGTH_LONG).show()
    }

    /**
     * Progress is shown on the save button itself; hideProgress reverses it.
     */
    fun showProgress() = saveButton.showProgress()
    fun hideProgress() = saveButton.hideProgress()

    /**
     * Shows the saved confirmation on the activity's content view, which needs rootView's context
     * to be an Activity.
     */
    fun snackSuccess() = Snackbar.make((rootView.context as Activity).findViewById<View>(android.R.id.content), R.string.trip_saved_successfully, Snackbar.LENGTH_LONG).show()
}
