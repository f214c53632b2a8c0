/*
 * Drives a trip editing form. generate builds the TripFormXml view, reads the distance unit and
 * user settings from a Realm, then waits for both trip data managers before loading the trip. The
 * current trip lives in tripSubj, and every edit goes through mutateTrip, which applies a function
 * to the latest value and emits the result; each emission is handed to tripUpdateListener for the
 * form. processTripFormAction first copies the form fields into the trip, then saves, cancels,
 * opens pickers or pushes an address screen. A successful save also deletes the unclassified trip
 * the form was built from, if there was one.
 */
package com.brireto.trip

import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.maps.bind
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.TripDataManager
import com.brireto.datamanagers.TripUnclassifiedDataManager
import com.brireto.datamanagers.VehicleDataManager
import com.brireto.layouts.ActionTripBusiness
import com.brireto.layouts.ActionTripCancel
import com.brireto.layouts.ActionTripSave
import com.brireto.layouts.ActionTripUpdateDate
import com.brireto.layouts.ActionTripUpdateEndAddress
import com.brireto.layouts.ActionTripUpdatePersonal
import com.brireto.layouts.ActionTripUpdateRoundTrip
import com.brireto.layouts.ActionTripUpdateStartAddress
import com.brireto.layouts.ActionTripVehicle
import com.brireto.layouts.TripFormAction
import com.brireto.layouts.TripFormXml
import com.brireto.library.DistanceUtils
import com.brireto.library.BriretoCrashLogger
import com.brireto.model.ClassifiableTrip
import com.brireto.model.SettingsVariables
import com.brireto.realm.Trip
import com.brireto.realm.Variables
import com.brireto.realm.User
import com.brireto.realm.Vehicle
import com.brireto.settings.SelectBusinessVG
import com.brireto.settings.SelectVehicleVG
import com.brireto.utilities.rxTripDataManager
import com.brireto.utilities.rxUnclassifiedTripManager
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import timber.log.Timber

/**
 * tripId is replaced with the id of the trip actually loaded. classifiableTrip is used only when
 * converting an unclassified record. deleteOnCancel makes cancel delete the trip before leaving.
 */
class TripFormVG(
    private val stack: ObservableStack<BriretoViewGenerator>,
    private var tripId: Long = 0,
    private val classifiableTrip: ClassifiableTrip? = null,
    private val isManualMileage: Boolean = false,
    private val deleteOnCancel: Boolean = false
) : BriretoViewGenerator() {

    /**
     * Set only when the trip was built from an unclassified record. 0 means there is none, and
     * deleteUnclassifiedTrip then skips deletion.
     */
    var unclassifiedTripId: Long = 0
    /**
     * Stays null until both managers arrive in generate, and is cleared again when that
     * subscription is disposed on view removal.
     */
    var dataManager: TripDataManager? = null
    var unclassifiedDataManager: TripUnclassifiedDataManager? = null
    var businessDataManager: BusinessDataManager? = null
    var vehicleDataManager: VehicleDataManager? = null

    /**
     * When true, the distance typed into the form is read as kilometres and stored as miles.
     */
    private var isCanada: Boolean = false

    var xml: TripFormXml? = null
    var token = ""

    lateinit var settingsVariables: SettingsVariables

    /**
     * A BehaviorSubject, so each new subscriber first receives the latest trip. Because it is a
     * field of the generator, it keeps the trip across calls to generate.
     */
    private val tripSubj: BehaviorSubject<Trip> = BehaviorSubject.create()

    /**
     * These are filled from the trip only while they are null or empty, so a value already set
     * here is not overwritten when the trip loads.
     */
    internal var startAddressOnMapView: String? = ""
    internal var endAddressOnMapView: String? = ""

    override fun generate(dependency: ActivityAccess): View {
        val tripFormXml = TripFormXml(isManualMileage).also { this.xml = it }
        val view = tripFormXml.setup(dependency)

        isCanada = Variables.getPrettyDistanceUnitShort(Variables.getCurrent(view.context), view.context) == "km"

        // The Realm is closed when this block ends. The token, settings and both managers are read
        // or built while it is open.
        BriretoApplication.getRealm(dependency.context).use {
            token = User.tokenString(User.getCurrent(it))
            settingsVariables = SettingsVariables(Variables.getLive(it))

            this.businessDataManager =
                BusinessDataManager(dependency.context, it)
            this.vehicleDataManager =
                VehicleDataManager(dependency.context, it)
        }


        // Bind map view
        xml?.mapView?.bind(dependency, null)

        // zip emits only after both singles succeed. Disposal on view removal clears the form and
        // the trip managers so they are not held after the view is gone.
        Singles.zip(
            view.rxTripDataManager(),
            view.rxUnclassifiedTripManager()
        ) { tripDataManager, tripUnclassifiedDataManager -> Pair(tripDataManager, tripUnclassifiedDataManager) }
            .doOnDispose {
                this.xml = null
                this.dataManager = null
                this.unclassifiedDataManager = null
            }
            .subscribe { dmPair ->
                this.dataManager = dmPair.first
                this.unclassifiedDataManager = dmPair.second
                // Loading needs both managers, because getTrip tries the classified manager first
                // and then the unclassified one.
                initTripSubjectIfNeeded(view)
            }.until(view.removed)

        view.rxTripDataManager()
        // When generate runs again and a trip is already held, the new form is filled right away
        // instead of waiting for the managers.
        tripSubj.value?.let {
            tripFormXml.update(it)
        }

        tripSubj.subscribeBy(onNext = tripUpdateListener(tripFormXml)).until(view.removed)

        // Every user action is routed through processTripFormAction until the view is removed.
        tripFormXml.userAction
            .subscribe {
                processTripFormAction(it, tripFormXml, dependency)
            }.until(view.removed)

        return view
    }

    private fun initTripSubjectIfNeeded(view: View) {
        val prevTrip = tripSubj.value
        // Skips reloading when the subject already holds a trip with this id.
        if (prevTrip != null && prevTrip.id == tripId) return

        Timber.d("INIT TRIP")

        // With no stored trip and no unclassified record for the id, for example tripId 0, this
        // yields a new Trip().
        val trip = getTrip(tripId)
        this.tripId = trip.id

        if (startAddressOnMapView.isNullOrEmpty()) startAddressOnMapView = trip.starting_address
        if (endAddressOnMapView.isNullOrEmpty()) endAddressOnMapView = trip.ending_address

        // Missing business or vehicle links fall back to the defaults in settingsVariables. Each
        // lookup requires that default to exist in the Realm.
        if (trip.business_obj == null) trip.business_obj = getDefaultBusiness(view)
        if (trip.vehicle_obj == null) trip.vehicle_obj = getDefaultVehicle(view)

        tripSubj.onNext(trip)
    }

    /**
     * Uses the activity's Realm, so the view's context must be a ViewContainer.
     */
    private fun getDefaultBusiness(view: View) =
        this.settingsVariables.defaultBusiness.id.let { businessId ->
            BusinessDataManager(
                view.context,
                (view.context as ViewContainer).realm
            ).getCopyFromId(businessId)!!
        }

    private fun getDefaultVehicle(view: View) =
        this.settingsVariables.defaultVehicle.id.let { vehicleId ->
            VehicleDataManager(
                view.context,
                (view.context as ViewContainer).realm
            ).getCopyFromId(vehicleId)!!
        }

    /**
     * Returns the trip from the TripDataManager if it exists, else the trip made from
     * the unclassified trip if it exists, else a new Trip.
     */
    private fun getTrip(tripId: Long) =
        dataManager?.getCopyFromId(tripId)
            ?: getTripFromUnclassifiedId(tripId) ?: Trip()

    /**
     * As a side effect it records the unclassified id, which lets a later successful save delete
     * that record.
     */
    private fun getTripFromUnclassifiedId(tripId: Long): Trip? {
        val t = unclassifiedDataManager?.getCopyFromId(tripId) ?: return null
        this.unclassifiedTripId = t.id
        return Trip.makeTrip(
            classifiableTrip, t, false
        )
    }

    private fun processTripFormAction(
        tripFormAction: TripFormAction?,
        xml: TripFormXml,
        activityAccess: ActivityAccess
    ) {
        // Runs before every action, so each handler sees the trip with the current text, distance,
        // addresses and date from the form.
        updateTripProperties()
        when (tripFormAction) {
            is ActionTripSave -> {
                updateTripProperties()
                // After the form fields are copied, applyXmlToTrip's mutation is applied, and only
                // then is the resulting trip saved.
                mutateTrip(applyXmlToTrip(xml))
                saveTrip(xml, activityAccess)
            }
            is ActionTripCancel -> {
                // With deleteOnCancel set, the stored trip is deleted first. The screen closes on
                // both success and failure, and a failure is only logged.
                if (deleteOnCancel) {
                    tripSubj.value?.let {
                        val dataManager = dataManager
                        dataManager?.delete(it.id, object : ActionListener<Void> {
                            override fun onSuccess(data: Void?) {
                                activityAccess.activity?.onBackPressed()
                            }

                            override fun onError(errorMessage: String?, errorMessageResource: Int) {
                                // Uses the service's message when one is given, otherwise the
                                // string resource.
                                val msg = errorMessage ?: xml.rootView.resources.getString(errorMessageResource)
                                BriretoCrashLogger.logException(RuntimeException(msg))
                                activityAccess.activity?.onBackPressed()
                            }
                        })
                    }
                } else {
                    activityAccess.activity?.onBackPressed()
                }
            }
            is ActionTripBusiness -> selectBusiness(activityAccess)
            is ActionTripVehicle -> selectVehicle()
            is ActionTripUpdatePersonal -> mutateTrip(updatePersonalMutation(tripFormAction))
            is ActionTripUpdateStartAddress -> updateAddress(true)
            is ActionTripUpdateEndAddress -> updateAddress(false)
            is ActionTripUpdateDate -> mutateTrip(applyDateToTrip(xml))
            is ActionTripUpdateRoundTrip -> mutateTrip(roundTripMutation())
            null -> Timber.e("Null User Action")
        }
    }

    /**
     * Requires a loaded trip. GetAddressVG is pushed onto the navigation stack with a listener
     * that knows which end of the trip it updates.
     */
    private fun updateAddress(updateStartAddress: Boolean) =
        tripSubj.value!!.let {
            val getAddressStack = GetAddressVG(stack, it, updateStartAddress,
                addressUpdateListener(this, updateStartAddress))
            this.stack.push(getAddressStack)
        }

    /**
     * The picker's vehicle is read again by id. If the lookup returns null, the trip is left
     * unchanged.
     */
    private fun selectVehicle() =
        BriretoVGActivity.bottomSheetStack.reset(SelectVehicleVG({ vehicle: Vehicle ->
            getVehicle(vehicle.id)?.let {
                mutateTrip(
                    selectedVehicleMutation(it)
                )
            }
        }))

    /**
     * Works like selectVehicle. The chosen business is reloaded by id before it is applied to the
     * trip.
     */
    private fun selectBusiness(activityAccess: ActivityAccess) {
        BriretoVGActivity.bottomSheetStack.reset(
            SelectBusinessVG({ business ->
                getBusiness(business.id)?.let {
                    mutateTrip(selectedBusinessMutation(it))
                }
            })
        )
    }

    private fun updateTripProperties() {
        mutateTrip { trip ->
            trip.description = xml?.purposeInput?.text.toString()
            // In km mode, "10" becomes kmToMi(10.0). A form with no distance string gives 0.0.
            // Text that is not a number throws NumberFormatException and gives 0.0.
            trip.distance = try {
                xml?.getDistanceString()?.toDouble().let {
                    if (isCanada) DistanceUtils.kmToMi(it ?: 0.0) else it ?: 0.0
                }
            } catch (e: NumberFormatException) {
                0.0
            }
            trip.starting_address = xml?.startAddress?.text?.toString() ?: ""
            trip.ending_address = xml?.endAddress?.text?.toString() ?: ""
            // The date is stored as a string in Trip.IN_TIME_FORMAT, and the current time is used
            // when the form has no date.
            trip.date = Trip.IN_TIME_FORMAT.format(xml?.tripDate?.get() ?: Date())
            trip
        }
    }

    private fun getBusiness(id: Long) = businessDataManager?.getCopyFromId(id)

    private fun getVehicle(id: Long) = vehicleDataManager?.getCopyFromId(id)

    // Applies the mutation to the current trip and emits the result
    internal fun mutateTrip(mutate: (Trip) -> Trip) =
        tripSubj.value?.let { tripSubj.onNext(mutate(it)) }

    /**
     * Saves whatever trip tripSubj holds. With no trip, it shows the generic save error without
     * calling the data manager.
     */
    private fun saveTrip(xml: TripFormXml, dependency: ActivityAccess) {
        val trip = tripSubj.value
        if (trip != null) {
            xml.showProgress()
            dataManager?.save(trip, object : ActionListener<Trip> {
                override fun onSuccess(data: Trip?) {
                    xml.hideProgress()
                    xml.snackSuccess()
                    // The unclassified record is deleted only after the classified trip has been
                    // saved, and the screen is closed after that.
                    deleteUnclassifiedTrip(xml)
                    dependency.activity?.onBackPressed()
                }

                override fun onError(errorMessage: String?, errorMessageResource: Int) {
                    xml.hideProgress()
                    xml.displaySaveError(errorMessage, errorMessageResource)
                }
            })
        } else {
            xml.displaySaveError(null, R.string.error_saving_trip)
        }
    }

    private fun deleteUnclassifiedTrip(xml: TripFormXml) {
        // Zero means the trip did not come from an unclassified record, so there is nothing to
        // delete.
        if (unclassifiedTripId != 0L) {
            xml.showProgress()
            unclassifiedDataManager?.delete(unclassifiedTripId, deleteUnclassifiedListener(xml))
        }
    }
}
