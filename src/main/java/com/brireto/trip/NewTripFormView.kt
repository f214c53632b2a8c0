/*
 * Shows a form for creating or editing one trip, built from either a manual-mileage layout or a
 * calculated layout with a route map, inside a scroll view. The constructor loads a detached copy
 * of the trip by the id in its arguments and picks the mode. It inflates the layout and wires
 * listeners before filling the views, so edits flow from text watchers and switches straight into
 * that copy. Business, vehicle and calendar-event choices return through onResult, which updates
 * the trip and refills the views. Save, delete and cancel hand off to TripDataManager or just
 * close with a result, and focusing the start or end field opens a favorite-location drop-down
 * while a sampled subject shifts the whole view up.
 */
package com.brireto.trip

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.PolylineOptions
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.TripDataManager
import com.brireto.datamanagers.VehicleDataManager
import com.brireto.dataproviders.FavoriteLocationProvider
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.library.CalendarEvent
import com.brireto.library.CalendarService
import com.brireto.library.DistanceUtils
import com.brireto.library.LatLngList
import com.brireto.library.Utils
import com.brireto.misc.CalendarEventSelectView
import com.brireto.misc.Request
import com.brireto.model.SettingsVariables
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.Trip
import com.brireto.realm.User
import com.brireto.realm.Variables
import com.brireto.server.API
import com.brireto.server.BriretoSession
import com.brireto.settings.BusinessesView
import com.brireto.settings.VehiclesView
import com.brireto.trip.adapter.FavoriteLocationAdapter
import com.brireto.ui.MergeButton
import com.brireto.ui.TripUnclassifiedDateBlock
import com.brireto.ui.moveView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import org.oshkimaadziig.george.androidutils.SpanFormatter

import retrofit2.Response

class NewTripFormView : BaseContainedView, FavoriteLocationProvider.Listener {
    /**
     * Every view lookup is lazy and nullable because the two layouts do not hold the same ids. The
     * code treats a null map view as the sign that addresses are typed in rather than shown as
     * labels.
     */
    private val viewDate: TripUnclassifiedDateBlock? by lazy { findViewById<TripUnclassifiedDateBlock>(R.id.auto_trip_date) }
    private val viewDistance: EditText? by lazy { findViewById<EditText>(R.id.auto_trip_distance) }
    private val viewDistanceUnit: TextView? by lazy { findViewById<TextView>(R.id.auto_trip_unit) }
    private val viewDeductionLayout: View? by lazy { findViewById<View>(R.id.auto_trip_deduction_layout) }
    private val viewPotentialDeduction: TextView? by lazy { findViewById<TextView>(R.id.auto_trip_potential_deduction) }
    private val viewPotentialDeductionLabel: View? by lazy { findViewById<View>(R.id.auto_trip_potential_deduction_label) }
    private val viewMap: MapView? by lazy { findViewById<MapView>(R.id.auto_trip_map) }
    private val viewStart: TextView? by lazy { findViewById<TextView>(R.id.auto_trip_start) }
    private val viewEnd: TextView? by lazy { findViewById<TextView>(R.id.auto_trip_end) }
    private val viewMergeCheckbox: MergeButton? by lazy { findViewById<MergeButton>(R.id.auto_trip_merge) }
    private val viewInfoText: TextView? by lazy { findViewById<TextView>(R.id.auto_trip_info_text) }
    private val viewPurpose: EditText? by lazy { findViewById<EditText>(R.id.auto_trip_purpose) }
    private val viewPersonalLayout: ViewGroup? by lazy { findViewById<ViewGroup>(R.id.auto_trip_personal_layout) }
    private val viewPersonal: SwitchCompat? by lazy { findViewById<SwitchCompat>(R.id.auto_trip_personal_input) }
    private val viewRoundTripLayout: ViewGroup? by lazy { findViewById<ViewGroup>(R.id.auto_trip_round_trip_layout) }
    private val viewPurposeLayout: ViewGroup? by lazy { findViewById<ViewGroup>(R.id.auto_trip_purpose_layout) }
    private val viewRoundTrip: SwitchCompat? by lazy { findViewById<SwitchCompat>(R.id.roundTrip) }
    private val viewSaveProgress: View? by lazy { findViewById<View>(R.id.save_progress) }
    private val viewDeleteProgress: View? by lazy { findViewById<View>(R.id.delete_progress) }
    private val calendarButton : View? by lazy { findViewById<View>(R.id.auto_trip_purpose_calendar) }
    /**
     * An unmanaged copy of the Realm trip that every watcher writes into directly. It is replaced
     * wholesale in onRestoreInstanceState.
     */
    var trip: Trip
    /**
     * Text shown as the potential deduction, read from the "deduction" argument with an empty
     * default.
     */
    private val potentialDeduction: String
    private val startDropDown: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.trip_form_start_dropdown) }
    private val endDropDown: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.trip_form_end_dropdown) }
    private var provider: FavoriteLocationProvider? = null
    private var translateYDisposable: Disposable? = null
    private val dropDownHeight = 200
    /**
     * The 200 dp drop-down height converted to pixels. For example, at density 2.0 this is 400 px,
     * and the focus handlers shift the view by half of it, -200 px.
     */
    private val dropDownHeightDp : Float = (dropDownHeight * resources.displayMetrics.density)
    /**
     * Holds the latest vertical offset requested by the focus handlers. It is only acted on once
     * observeTranslationValues subscribes in setupDropDowns.
     */
    private val translateYSubj: BehaviorSubject<Int> = BehaviorSubject.create()
    /**
     * The view animator's default duration, read once here and later used as the sampling period
     * for translateYSubj.
     */
    private val translationDuration = animate().duration
    /**
     * Held in fields so setupDropDowns can install them over the generic editor listener and
     * onDestroy can drop them.
     */
    private var startActionListener : TextView.OnEditorActionListener? = TextView.OnEditorActionListener {v: TextView, actionId: Int, event: KeyEvent? -> startEditorAction(v,actionId,event)}
    private var endActionListener : TextView.OnEditorActionListener? = TextView.OnEditorActionListener {v: TextView, actionId: Int, event: KeyEvent? -> endEditorAction(v,actionId,event)}
    private val settings: SettingsVariables

    constructor(context: Context, container: ViewContainer, arguments: Bundle?) : super(context, container, arguments) {
        // With no arguments the id is 0. An id with no stored trip yields a fresh Trip, and its id
        // is what onDeleteClick later checks.
        val calendarId = if (arguments != null) arguments.getLong(EXTRA_TRIP) else 0L
        val tripObj = container.realm.where(Trip::class.java).equalTo("id", calendarId).findFirst()
        trip = if (tripObj == null) Trip() else container.realm.copyFromRealm(tripObj)
        Trip.makeValid(container.realm, trip)
        potentialDeduction = arguments!!.getString("deduction", "")
        settings = Variables.getCurrent(context)
        // An explicit mode from the caller is kept. MODE_DEFAULT resolves to MODE_CALCULATE when
        // the trip has GPS points and to MODE_MILEAGE otherwise.
        var initMode = arguments.getInt(EXTRA_MODE, MODE_DEFAULT)
        if (initMode == MODE_DEFAULT) {
            val points = trip.gps_points
            initMode = if (points != null && points.length != 0)
                MODE_CALCULATE
            else
                MODE_MILEAGE
        }
        val scrollView = ScrollView(context)
        addView(scrollView)
        val sectionView: View
        // Only MODE_MILEAGE gets the mileage layout, so any other mode value inflates the
        // calculated layout.
        if (initMode == MODE_MILEAGE) {
            sectionView = LayoutInflater.from(context).inflate(R.layout.trip_unclassified_mileage_new, scrollView, false)
        } else {
            sectionView = LayoutInflater.from(context).inflate(R.layout.trip_unclassified_calculated, scrollView, false)
        }
        scrollView.addView(sectionView)
        // Opens calendar event selection seeded with the trip's date in milliseconds. The chosen
        // event comes back through onResult.
        findViewById<View>(R.id.auto_trip_purpose_calendar).setOnClickListener {
            val extras = Bundle()
            extras.putLong("com.brireto.DATE_IN_MILLISECONDS", Trip.getDate(trip).time)
            // request code 106: calendar event selection
            container.goTo(CalendarEventSelectView::class.java, Request.SELECT_CALENDAR_EVENT_REQUEST, extras)
        }
        // Listeners are attached before populateData, so its setText calls pass through the
        // watchers and write the same values back into trip.
        setupListeners()
        val onClickListener = OnClickListener { view ->
            when (view.id) {
                R.id.cancel -> onCancelClick()
                R.id.save -> onSaveClick()
                R.id.delete -> onDeleteClick()
                R.id.auto_trip_date -> onDateClick()
            }
        }
        findViewById<View>(R.id.auto_trip_date).setOnClickListener(onClickListener)
        findViewById<View>(R.id.save).setOnClickListener(onClickListener)
        findViewById<View>(R.id.cancel).setOnClickListener(onClickListener)
        findViewById<View>(R.id.delete).setOnClickListener(onClickListener)
        viewRoundTripLayout?.visibility = View.VISIBLE
        // The mileage layout exposes its distance input, while the calculated layout hides its own
        // delete button.
        if (initMode == MODE_MILEAGE) {
            val distanceInputLayout = findViewById<View>(R.id.distance_input_layout)
            distanceInputLayout.visibility = View.VISIBLE
        } else {
            val deleteButton = sectionView.findViewById<View>(R.id.auto_trip_delete)
            deleteButton.visibility = View.GONE
        }
        // loadClosestEvent runs after populateData because it only fills the purpose when
        // populateData left it empty.
        populateData()
        populateMap()
        loadClosestEvent();
        setupDropDowns()
    }

    /**
     * Builds the info line from a format resource with the vehicle name and the business name as
     * links. Tapping them opens the matching selector, but the links only react because
     * populateData sets LinkMovementMethod on the text view.
     */
    val spannableInfoText: CharSequence
        get() {
            val vehicle = trip.vehicle_obj
            val business = trip.business_obj
            val scVehicle: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onVehicleClick()
                }

                override fun updateDrawState(ds: TextPaint) {
                    Utils.setDefaultLinkColor(ds, context)
                    super.updateDrawState(ds)
                }
            }
            val sc: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onBusinessClick()
                }

                override fun updateDrawState(ds: TextPaint) {
                    Utils.setDefaultLinkColor(ds, context)
                    super.updateDrawState(ds)
                }
            }
            val resString = resources.getString(R.string.unclassified_info_format)
            return SpanFormatter.format(resString,
                    SpanFormatter.makeSpannedString(vehicle.getName(), scVehicle),
                    SpanFormatter.makeSpannedString(business.getName(), sc))
        }

    private fun setupListeners() {
        val textWatcher = object : Utils.TextWatcherAdapter() {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                trip!!.description = text.toString()
            }
        }
        // Parses the distance field as a Double. With the "km" unit setting the value is converted
        // to miles before it is stored, so "10" is saved as kmToMi(10). Text that does not parse,
        // including an empty field, stores 0.0.
        val distanceWatcher = object : Utils.TextWatcherAdapter() {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                try {
                    val units = BriretoSession.getInstance(context).settingsVariables.distance_unit
                    val num = text.toString().toDouble()
                    trip!!.distance = if (units == "km") DistanceUtils.kmToMi(num) else num
                } catch (e: NumberFormatException) {
                    trip!!.distance = 0.0
                }
            }
        }
        // Copies the separate distance input into the main distance field, whose watcher then
        // stores the value. Both fields therefore reach trip.distance through one parse and
        // conversion path.
        val distanceSubWatcher = object : Utils.TextWatcherAdapter() {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                viewDistance!!.setText(text)
            }
        }
        val personalCheckboxListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> trip!!.isPersonal = isChecked }
        // The round-trip switch does not set the flag directly, because updateRoundTripDistance
        // must also double or halve the distance.
        val roundTripCheckboxListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> updateRoundTripDistance(isChecked) }
        findViewById<TextView>(R.id.auto_trip_purpose).addTextChangedListener(textWatcher)
        findViewById<TextView>(R.id.auto_trip_distance).addTextChangedListener(distanceWatcher)
        val viewDistanceInput = findViewById<TextView>(R.id.auto_trip_distance_input)
        if (viewDistanceInput != null) {
            viewDistanceInput.addTextChangedListener(distanceSubWatcher)
        }
        findViewById<CompoundButton>(R.id.auto_trip_personal_input).setOnCheckedChangeListener(personalCheckboxListener)
        findViewById<CompoundButton>(R.id.roundTrip).setOnCheckedChangeListener(roundTripCheckboxListener)
        // A Next action on the start field moves focus to the end field, and on the end field
        // moves it to the purpose. Every other case returns false so the framework handles it.
        // setupDropDowns later replaces this listener when the drop-downs exist.
        val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
            when (v?.id) {
                R.id.auto_trip_start -> if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    viewEnd?.requestFocus()
                    return@OnEditorActionListener true
                }
                R.id.auto_trip_end -> if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    viewPurpose?.requestFocus()
                    return@OnEditorActionListener true
                }
            }
            false
        }
        findViewById<TextView>(R.id.auto_trip_start)?.setOnEditorActionListener(editorActionListener)
        findViewById<TextView>(R.id.auto_trip_end)?.setOnEditorActionListener(editorActionListener)
        // Addresses are copied into the trip only when there is no map. With a map these fields
        // show formatted "from" and "to" labels that must not be stored as addresses.
        findViewById<TextView>(R.id.auto_trip_start)?.addTextChangedListener(object : Utils.TextWatcherAdapter() {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                if (viewMap == null) {
                    trip!!.starting_address = text.toString()
                }
            }
        })
        findViewById<TextView>(R.id.auto_trip_end)?.addTextChangedListener(object : Utils.TextWatcherAdapter() {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                if (viewMap == null) {
                    trip!!.ending_address = text.toString()
                }
            }
        })
        // The transition begins before the height change so AutoTransition animates it. Focus
        // expands the list to the full pixel height and asks for an upward shift of half of it; at
        // density 3 that is 600 px and -300. Losing focus sets height 0 and offset 0, and the list
        // is made GONE only when the collapse animation ends.
        findViewById<View>(R.id.auto_trip_start)?.setOnFocusChangeListener { v, hasFocus ->
            beginTransition(true, hasFocus)
            startDropDown!!.visibility = View.VISIBLE
            val lp = startDropDown!!.layoutParams as LinearLayout.LayoutParams
            if (hasFocus) {
                lp.height = dropDownHeightDp.roundToInt()
                translateYSubj.onNext((-1 * dropDownHeightDp/2).roundToInt())
            } else {
                lp.height = 0;
                translateYSubj.onNext(0)
            }
            startDropDown!!.layoutParams = lp
        }
        // Same expand and collapse behavior as the start field, for the end drop-down.
        findViewById<View>(R.id.auto_trip_end)?.setOnFocusChangeListener { v, hasFocus ->
            endDropDown!!.visibility = View.VISIBLE
            beginTransition(false, hasFocus)
            val lp = endDropDown!!.layoutParams as LinearLayout.LayoutParams
            if (hasFocus) {
                lp.height = Math.round(dropDownHeightDp);
                translateYSubj.onNext(Math.round((-1 * dropDownHeightDp)/2))
            } else {
                lp.height = 0;
                translateYSubj.onNext(0)
            }
            endDropDown!!.layoutParams = lp
        }
    }

    /**
     * Works only when READ_CALENDAR is granted. Events for the trip date load on a new thread and
     * are handled on the main thread.
     */
    private fun loadClosestEvent() {
        val activity = mContext;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            val tripDate = Trip.getDate(trip);

            val disposable = CalendarService.getEvents(context, tripDate)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { events ->
                        var closestEvent : CalendarEvent? = null;
                        // Only an event starting less than thirty minutes from the trip time
                        // qualifies, and the nearest one wins. For a 9:00 trip, events at 8:50 and
                        // 9:05 give diffs of 10 and 5 minutes, so 9:05 is picked. An event exactly
                        // 30 minutes away is rejected, and on a tie the earlier event in the list
                        // is kept.
                        var closestDiff : Long = 30 * 60 * 1000; // thirty minutes
                        for (event in events) {
                            // An event without a start time gets a diff near Long.MAX_VALUE, so it
                            // can never beat the thirty-minute limit.
                            val time = if (event.begin != null) event.begin.time - tripDate.time else Long.MAX_VALUE - tripDate.time;
                            val diff = Math.abs(time);
                            if (diff < closestDiff) {
                                closestEvent = event;
                                closestDiff = diff;
                            }
                        }
                        if (closestEvent != null) {
                            // A purpose the user already has is never overwritten by the suggested
                            // event title.
                            if (viewPurpose!!.text.isNullOrEmpty()) {
                                viewPurpose!!.setText(closestEvent.title)
                            }
                        }
                    }
            // Ties the calendar subscription to this view, so a result arriving after detach is
            // not delivered.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(p0: View?) {}
                override fun onViewDetachedFromWindow(p0: View?) {
                    disposable.dispose()
                }
            })
        }
    }

    /**
     * The adapters read from the shared provider, so each one is only told to refresh and the
     * passed list is not used here.
     */
    override fun displayList(favoriteListLocation: List<FavoriteLocation>) {
        if (startDropDown != null && startDropDown!!.adapter != null) {
            (startDropDown!!.adapter as FavoriteLocationAdapter).updateList()
        }
        if (endDropDown != null && endDropDown!!.adapter != null) {
            (endDropDown!!.adapter as FavoriteLocationAdapter).updateList()
        }
    }

    override fun onItemSaved(favLoc: FavoriteLocation) {}
    override fun onItemDeleted(favLoc: FavoriteLocation) {}
    /**
     * Only the start drop-down has a nonzero height while the start field is focused, which
     * decides which field receives the location. Because onEditorAction passes no KeyEvent, the
     * listeners from setupDropDowns return false, and the framework's own Next handling moves
     * focus on.
     */
    override fun onItemSelected(favLoc: FavoriteLocation) {
        if (startDropDown!!.height > 0) {
            viewStart!!.text = favLoc.displayString
            viewStart!!.onEditorAction(EditorInfo.IME_ACTION_NEXT) }
        else {
            viewEnd!!.text = favLoc.displayString
            viewEnd!!.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        }
    }

    /**
     * Flips the favorite flag and saves it through the provider. Nothing is saved when
     * setupDropDowns never created a provider.
     */
    override fun onItemFavorite(favLoc: FavoriteLocation) {
        favLoc.isFavorite = !favLoc.isFavorite
        provider?.saveItem(favLoc)
    }

    /**
     * Serializes the location to JSON and opens the edit form as a modal with request code 0.
     */
    override fun onItemEdit(favLoc: FavoriteLocation) {
        val extras = Bundle()
        extras.putString("com.brireto.EXTRA_ID", API.getInstance().gson.toJson( favLoc))
        container.goToModal(FavoriteLocationForm::class.java,0 , extras)
    }

    override fun onServerError(response: Response<*>) {
        val message = Utils.getErrorMessageFromResponse(response, resources, "Saving location favorite")
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
    override fun onNetworkError() {}

    /**
     * Returns early when either drop-down is missing from the layout or no user is logged in. In
     * that case provider stays null and the translation observer is never started.
     */
    private fun setupDropDowns() {
        if (startDropDown == null || endDropDown == null)
            return;

        val currentUser = User.getCurrent(container.realm) ?: return
        val userToken = User.tokenString(currentUser)

        // Both adapters wrap the same provider, so a favorite change appears in both lists.
        provider = FavoriteLocationProvider(FavoriteLocationRealmStorage(container.realm),
                API.getInstance().apiService,
                userToken)
        provider!!.listener = this

        startDropDown!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        endDropDown!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        startDropDown!!.adapter = FavoriteLocationAdapter(provider!!)
        endDropDown!!.adapter = FavoriteLocationAdapter(provider!!)

        // These replace the generic editor listener installed in setupListeners for the two
        // address fields.
        viewStart!!.setOnEditorActionListener(startActionListener)
        viewEnd!!.setOnEditorActionListener(endActionListener)
        observeTranslationValues()
    }

    private fun observeTranslationValues() {
        // sample emits only the newest offset once per period. When focus jumps from start to end
        // within one period, the 0 from losing focus is dropped and only the new upward offset is
        // applied. Offsets are also ignored while the favorite list is empty, so the view does not
        // shift over an empty drop-down.
        translateYSubj.sample(translationDuration, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : Observer<Int> {
            override fun onComplete() {}
            override fun onNext(integer: Int) {
                if (provider == null)
                    return
                if (provider!!.favoriteLocationList.isEmpty())
                    return
                animate().translationY(integer.toFloat())
            }
            override fun onSubscribe(d: Disposable) {
                // Kept so onDestroy can dispose the subscription.
                translateYDisposable = d
            }

            override fun onError(e: Throwable) {}
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Refills every view from trip. It runs at construction, after a date pick, after a business
     * or vehicle choice, and on restore. A zero distance leaves the distance field as it is.
     */
    private fun populateData() {
        viewPurpose!!.visibility = View.VISIBLE
        viewDate!!.set(Trip.getDate(trip))
        if (trip!!.distance != 0.0) {
            println("TRIP DISTANCE: " + trip!!.distance)
            viewDistance!!.setText(Variables.getDistanceString(settings!!, trip!!.distance))
        }
        viewDistanceUnit!!.text = Variables.getPrettyDistanceUnit(settings!!, context)
        viewPotentialDeduction!!.text = potentialDeduction
        // The deduction label shows only when a deduction text was passed. Otherwise the label is
        // removed and the deduction layout hidden.
        if (potentialDeduction.length > 0) {
            viewPotentialDeductionLabel!!.visibility = VISIBLE
        } else {
            viewPotentialDeductionLabel!!.visibility = View.GONE
            viewDeductionLayout!!.visibility = INVISIBLE
        }
        if (viewMap == null) {
            viewStart!!.text = trip!!.starting_address
            viewEnd!!.text = trip!!.ending_address
        } else {
            // A null address is shown as an empty value inside the "from" and "to" labels.
            val from = if (trip!!.starting_address != null) trip!!.starting_address else ""
            viewStart!!.text = resources.getString(R.string.from_x, from)
            val to = if (trip!!.ending_address != null) trip!!.ending_address else ""
            viewEnd!!.text = resources.getString(R.string.to_x, to)
        }
        val roundTripCheckbox = findViewById<SwitchCompat>(R.id.roundTrip)
        // Setting the switch fires the round-trip listener. updateRoundTripDistance returns early
        // because the trip flag already matches, so the distance is not changed again.
        roundTripCheckbox.isChecked = trip!!.isRoundTrip
        viewMergeCheckbox?.visibility = View.GONE
        viewInfoText!!.text = spannableInfoText
        viewInfoText!!.movementMethod = LinkMovementMethod.getInstance()
        viewPurpose!!.visibility = View.VISIBLE
        viewPurpose!!.setText(trip!!.description)
        viewPersonal!!.visibility = View.VISIBLE
        viewPersonal!!.isChecked = trip!!.isPersonal
        viewPurposeLayout!!.visibility = View.VISIBLE
        viewPersonalLayout!!.visibility = View.VISIBLE
        viewRoundTripLayout?.visibility = View.VISIBLE
        // Deduction figures stay visible only when the cash unit setting is "USD".
        if (settings!!.cash_unit != "USD") {
            hidePotentialDeductions()
        }
    }

    /**
     * Hides the whole deduction layout when it exists and clears its elevation on API 21 and
     * later. Otherwise it hides the value and its label one by one.
     */
    private fun hidePotentialDeductions() {
        if (viewDeductionLayout != null) {
            viewDeductionLayout!!.visibility = INVISIBLE
            if (Build.VERSION.SDK_INT >= 21) {
                viewDeductionLayout!!.elevation = 0f
            }
        } else {
            viewPotentialDeduction!!.visibility = INVISIBLE
            viewPotentialDeductionLabel!!.visibility = INVISIBLE
        }
    }

    private fun populateMap() {
        if (viewMap != null) {
            // MapView needs onCreate before getMapAsync. Its other lifecycle calls are forwarded
            // in onResume, onPause, onDestroy and onLowMemory.
            viewMap!!.onCreate(null)
            viewMap!!.isClickable = false
            val pointsList = LatLngList(trip!!.gps_points)
            viewMap!!.getMapAsync { googleMap ->
                val settings = googleMap.uiSettings
                settings.isMapToolbarEnabled = false
                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                // The route polyline is drawn only when the trip has GPS points. An empty list
                // leaves a plain map with no camera move.
                if (!pointsList.isEmpty()) {
                    val poly = PolylineOptions()
                    poly.color(ContextCompat.getColor(context, R.color.briretoDarkBlue))
                    poly.addAll(pointsList)
                    googleMap.addPolyline(poly)
                }
            }
            if (!pointsList.isEmpty()) {
                viewMap!!.moveView(pointsList)
            }
        }
    }

    private fun updateRoundTripDistance(isChecked: Boolean) {
        // Nothing changes when the requested state equals the stored one, which keeps populateData
        // from doubling the distance each time it sets the switch.
        if (trip!!.isRoundTrip == isChecked) return
        val change: Double
        // Doubles the distance when switched on and halves it when switched off; 12.5 becomes 25,
        // and back again. The value goes through the distance text, so the watcher stores it after
        // any unit conversion, and only then is the flag updated.
        change = if (isChecked) {
            trip!!.distance * 2
        } else {
            trip!!.distance / 2
        }
        viewDistance!!.setText(Variables.getDistanceString(settings!!, change))
        trip!!.isRoundTrip = isChecked
    }

    /**
     * A no-op base class, so the listener in beginTransition only needs to override
     * onTransitionEnd.
     */
    private abstract class TransitionListenerAdapter : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) {}
        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
    }

    /**
     * beginDelayedTransition records the current layout and animates the height change the caller
     * makes next. When the transition collapses a drop-down, the end callback sets it to GONE.
     */
    private fun beginTransition(isStart: Boolean, expanding: Boolean) {
        val transition = AutoTransition();
        transition.addListener(object: TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                if (!expanding) {
                    if (isStart && startDropDown != null) {
                        startDropDown!!.visibility = View.GONE
                    } else if (endDropDown != null) {
                        endDropDown!!.visibility = View.GONE
                    }
                }
            }
        })
        TransitionManager.beginDelayedTransition(this, transition)
    }

    /**
     * Only a Next action that carries a KeyEvent moves focus to the end field. A null event
     * returns false and is left to the framework.
     */
    private fun startEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (event == null)
            return false;
        val handled = actionId == EditorInfo.IME_ACTION_NEXT
        if (handled) {
            viewEnd!!.requestFocus()
        }
        return handled
    }

    /**
     * Same rule as startEditorAction, moving focus to the purpose field instead.
     */
    private fun endEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (event == null)
            return false;
        val handled = actionId == EditorInfo.IME_ACTION_NEXT
        if (handled) {
            viewPurpose!!.requestFocus()
        }
        return handled
    }


        /**
         * Opens the business selector with mode 1 and the current business id. The choice returns
         * through onResult.
         */
        internal fun onBusinessClick() {
            val extras = Bundle()
            extras.putInt("mode", 1)
            val business = trip.business_obj
            extras.putLong("id", business.id)
            // request code 104: business selection
            container.goToModal(BusinessesView::class.java, Request.SELECT_BUSINESS_REQUEST, extras)
        }


        /**
         * Opens the vehicle selector with mode 1 and the current vehicle id. The choice returns
         * through onResult.
         */
        internal fun onVehicleClick() {
            val extras = Bundle()
            extras.putInt("mode", 1)
            val vehicle = trip.vehicle_obj
            extras.putLong("id", vehicle.id)
            // request code 105: vehicle selection
            container.goToModal(VehiclesView::class.java, Request.SELECT_VEHICLE_REQUEST, extras)
        }


    /**
     * The picker starts at the trip date. Only year, month and day are replaced, so the time of
     * day is kept before the views are refilled.
     */
    private fun onDateClick() {
        val dateCal: GregorianCalendar = GregorianCalendar()
        dateCal.time = Trip.getDate(trip)
        DatePickerDialog(context, R.style.BriretoTheme_Dialog, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            dateCal.set(Calendar.YEAR, year)
            dateCal.set(Calendar.MONTH, monthOfYear)
            dateCal.set(Calendar.DATE, dayOfMonth)
            Trip.setDate(trip, dateCal.time)
            populateData()
        }, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without data is ignored, whatever its request or result code.
        if (data == null) {
            return
        }
        when (requestCode) {
            // Business and vehicle choices apply only with RESULT_OK and are looked up by the
            // returned id, which defaults to 0.
            Request.SELECT_BUSINESS_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                trip.business_obj = BusinessDataManager(this).getFromId(data.getLongExtra("id", 0))
                populateData()
            }
            Request.SELECT_VEHICLE_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                trip.vehicle_obj = VehicleDataManager(this).getFromId(data.getLongExtra("id", 0))
                populateData()
            }
            // Calendar results are applied for any result code. The "no event" flag clears the
            // purpose; otherwise the event is read from JSON and its title is set. Either way the
            // purpose watcher copies the text into trip.description.
            Request.SELECT_CALENDAR_EVENT_REQUEST -> {
                if (data.getBooleanExtra("com.brireto.NO_EVENT_SELECTED", false)) {
                    viewPurpose!!.setText("")
                } else {
                    val eventJson = data.getStringExtra("com.brireto.CALENDAR_EVENT")
                    val selectedEvent: CalendarEvent = API.getInstance().gson.fromJson(eventJson, CalendarEvent::class.java)
                    viewPurpose!!.setText(selectedEvent.title)
                }
            }
        }
    }

        /**
         * On success the progress indicator is hidden and the view closes with RESULT_OK. On error
         * only the string resource is shown, and the message text is not used.
         */
        private fun onSaveClick() {
            viewSaveProgress!!.visibility = View.VISIBLE
            TripDataManager(this).save(trip, object : ActionListener<Trip> {
                override fun onSuccess(data: Trip) {
                    viewSaveProgress!!.visibility = View.GONE
                    Utils.toastIt(context, R.string.trip_saved_successfully)
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }

                override fun onError(message: String, messageResource: Int) {
                    viewSaveProgress!!.visibility = View.GONE
                    val errorMessage: String = resources.getString(messageResource)
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                }
            })

        }

        private fun onCancelClick() {
            setResult(Activity.RESULT_CANCELED, null)
            finish()
        }

        /**
         * An id of 0 means the trip was never stored, so there is nothing to delete and the view
         * just closes. Otherwise the stored trip is fetched by id and deleted. Success also closes
         * with RESULT_CANCELED.
         */
        private fun onDeleteClick() {
            val id: Long = trip.id
            if (id != 0L) {
                val manager = TripDataManager(this)
                viewDeleteProgress!!.visibility = View.VISIBLE
                manager.delete(manager.getFromId(id), object : ActionListener<Void?> {
                    override fun onSuccess(data: Void?) {
                        viewDeleteProgress!!.visibility = View.GONE
                        setResult(Activity.RESULT_CANCELED, null)
                        finish()
                    }

                    override fun onError(message: String, messageResource: Int) {
                        viewDeleteProgress!!.visibility = View.GONE
                        var msg = message
                        // The server message is preferred, and the string resource is used only
                        // when that message is empty.
                        if (msg.isEmpty()) {
                            msg = resources.getString(messageResource)
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                })
            } else {
                viewDeleteProgress!!.visibility = View.GONE
                setResult(Activity.RESULT_CANCELED, null)
                finish()
            }
        }

    override fun onPause() {
        super.onPause()
        if (viewMap != null)
            viewMap!!.onPause()
    }

    override fun onStart() {
        super.onStart();
        Log.e("ON START", "START!");
    }

    override fun onResume() {
        super.onResume()
        if (viewMap != null)
            viewMap!!.onResume()
    }

    /**
     * Forwards destroy to the map, drops the editor listener fields and stops the offset sampling
     * subscription.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (viewMap != null)
            viewMap!!.onDestroy()
        endActionListener = null
        startActionListener = null
        if (translateYDisposable != null && !translateYDisposable!!.isDisposed) {
            translateYDisposable!!.dispose()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (viewMap != null)
            viewMap!!.onLowMemory()
    }

    /**
     * Saves the parent state and the edited trip as a Parcelable under separate keys.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putParcelable("item", trip)
        return bundle
    }

    /**
     * Replaces the trip with the saved copy and refills the views and map. The listeners from
     * construction stay attached and keep writing into the new trip.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle?
        super.onRestoreInstanceState(bundle!!.getParcelable("super"))
        trip = bundle.getParcelable<Trip>("item")!!
        populateData()
        populateMap()
    }

    companion object {
        const val EXTRA_TRIP = "trip"
        const val EXTRA_ID = "trip_id"
        const val EXTRA_TRIP_TYPE = "trip_type"
        const val EXTRA_MODE = "mode"
        const val EXTRA_DEDUCTION = "deduction"
        const val EXTRA_OPEN_MAP_IMMEDIATELY = "open_map_immediately"
        /**
         * MODE_DEFAULT is resolved in the constructor from the trip's GPS points, while
         * MODE_CALCULATE and MODE_MILEAGE force a layout.
         */
        const val MODE_DEFAULT = 0
        const val MODE_CALCULATE = 1
        const val MODE_MILEAGE = 2
    }


}
