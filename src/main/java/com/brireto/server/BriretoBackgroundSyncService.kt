/*
 * Runs one sync pass on the IntentService worker thread, then reports it to listeners. The pass
 * fills missing trip addresses by reverse geocoding and merges stored route-back points into
 * unclassified trips. It then pushes each local record type through its sync manager, and pulls
 * user data, page positions, unclassified counts and deductions back into Realm and preferences. A
 * single Realm instance is opened per pass and handed to every helper, then closed at the end.
 * Status and progress go out through the companion's syncObservable, while sSyncing and stopSync
 * are static flags shared with other code.
 */
package com.brireto.server

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri

import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.application.getBriretoApplication
import com.brireto.dataproviders.SmartMatchProvider
import com.brireto.dataproviders.localstorage.ExpenseRealmStorage
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.dataproviders.localstorage.SmartMatchRealmStorage
import com.brireto.dataproviders.localstorage.TripRealmStorage
import com.brireto.dataproviders.localstorage.TripUnclassifiedRealmStorage
import com.brireto.library.BriretoCrashLogger
import com.brireto.library.UnclassifiedReceiptUploader
import com.brireto.library.Utils
import com.brireto.misc.PageType
import com.brireto.misc.ReviewUs
import com.brireto.model.Page
import com.brireto.model.SettingsVariables
import com.brireto.realm.Constants
import com.brireto.realm.Expense
import com.brireto.realm.RouteBackReference
import com.brireto.realm.SmartMatch
import com.brireto.realm.Trip
import com.brireto.realm.TripUnclassified
import com.brireto.realm.UnclassifiedReceiptUrl
import com.brireto.realm.User
import com.brireto.realm.Variables
import com.brireto.trip.service.AutoTripService

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmObject
import io.realm.exceptions.RealmError

import java.io.IOException
import java.util.Calendar

import org.json.JSONException

import retrofit2.Response

import timber.log.Timber

/**
 * Intents are handled one at a time on the service's worker thread, so at most one pass of this
 * service runs at once.
 */
class BriretoBackgroundSyncService : IntentService("Brireto Sync") {

    /**
     * Reset to 0 at the start of each pass. It counts progress() calls, and a complete pass makes
     * exactly 23 of them, matching maxProgress.
     */
    private var currentProgress: Int = 0
    private var maxProgress: Int = 23
    /**
     * The managers are only assigned in sync(), just before doSync() dereferences them with !!.
     * Calling doSync() any earlier throws a NullPointerException.
     */
    private var mIncomeManager: IncomeSyncManager? = null
    private var mCategoryManager: CategorySyncManager? = null
    private var mSalesCategoryManager: SalesCategorySyncManager? = null
    private var mExpenseManager: ExpenseSyncManager? = null
    private var incomeTransactionManager: IncomeTransactionSyncManager? = null
    private var mBusinessManager: BusinessSyncManager? = null
    private var mTripManager: TripSyncManager? = null
    private var mTripUnclassifiedManager: TripUnclassifiedSyncManager? = null
    private var mVehicleManager: VehicleSyncManager? = null
    private var mOdometerManager: OdometerSyncManager? = null

    companion object {
        /**
         * A PublishSubject, so a subscriber only sees events emitted after it subscribes. It
         * carries SyncManagerEvent status changes and SyncManagerProgressEvent fractions.
         */
        val syncObservable = PublishSubject.create<SyncEvent>()
        /**
         * Set true when a pass really starts. It is cleared at the end of the normal path, on
         * RealmError and in onDestroy. A stop request or a NullPointerException leaves it true
         * until the service is destroyed.
         */
        @JvmField
        var sSyncing = false
        const val STARTED_BY_USER = "com.brireto.sync_started_by_user"
        const val LAST_SYNC = "com.brireto.last_sync"
        const val SHOW_REVIEW_DIALOG = "com.brireto.SHOW_REVIEW_DIALOG"
        const val DEDUCTIONS = "com.brireto.deductions"
        /**
         * Checked at the stop checkpoints. doSync() clears it on entry, so a request made before
         * pushing starts is discarded. Once honoured, it is only cleared again in sync().
         */
        var stopSync: Boolean = false
    }

    /**
     * Returns 0 when no complete sync has been recorded, so the two-minute throttle never skips
     * the first automatic sync.
     */
    private fun getLastSync(): Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        return preferences.getLong(LAST_SYNC, 0)
    }

    override fun onDestroy() {
        sSyncing = false
        super.onDestroy()
    }

    /**
     * Only pull() calls this, after every step has passed. Failed or stopped passes leave the old
     * time, so the next automatic sync is not throttled by them.
     */
    private fun setLastSync() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putLong(LAST_SYNC, Calendar.getInstance().timeInMillis)
        editor.apply()
    }

    /**
     * A RealmError emits a FAILURE event and clears the flag. A NullPointerException, including
     * one from a null intent, is only printed and emits no event.
     */
    override fun onHandleIntent(intent: Intent?) {
        try {
            sync(intent)
        } catch (e: RealmError) {
            sSyncing = false
            error("RealmError")
            BriretoCrashLogger.logException(e)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun sync(intent: Intent?) {
        val userStarted = intent!!.getBooleanExtra(BriretoBackgroundSyncService.STARTED_BY_USER, false)
        val currentTime = Calendar.getInstance().timeInMillis
        // Example: an automatic sync 90 s after the last complete one gives 90000 < 120000 and is
        // skipped. A user-started sync always runs.
        if (!userStarted && currentTime - getLastSync() < 2 * 60 * 1000) {
            Timber.i("Skipping auto sync since it happened within the last two minutes")
            return
        }
        sSyncing = true
        currentProgress = 0
        syncObservable.onNext(SyncManagerEvent(getString(R.string.sync_start), SyncManagerEvent.Status.STARTED))
        val context = this
        // The same instance is passed to every helper and closed in the finally block. Realm
        // instances are confined to their thread, so all of this runs on the worker thread.
        val realm = BriretoApplication.getRealm(context)
        try {
            // Addresses filled here flag the trip FLAG_DIRTY before the unclassified trip manager
            // pushes, so they go up in this same pass.
            getUnclassifiedTripAddresses(realm)
            checkRouteBacks(realm)

            mBusinessManager = BusinessSyncManager(context, realm)
            mCategoryManager = CategorySyncManager(context, realm)
            mSalesCategoryManager = SalesCategorySyncManager(context, realm)
            mExpenseManager = ExpenseSyncManager(context, realm)
            mIncomeManager = IncomeSyncManager(context, realm)
            incomeTransactionManager = IncomeTransactionSyncManager(context, realm)
            mOdometerManager = OdometerSyncManager(context, realm)
            mVehicleManager = VehicleSyncManager(context, realm)
            mTripManager = TripSyncManager(context, realm)
            mTripUnclassifiedManager = TripUnclassifiedSyncManager(context, realm)

            doSync(realm)

            // The smart match run is only requested on user-started syncs. A thrown exception or
            // an unsuccessful response is just logged and emits no FAILURE event.
            val user = User.getCurrent(realm)
            if (userStarted && user != null) {
                var latestSmartMatch: Response<Void>? = null
                try {
                    val apiService = API.getInstance().apiService
                    latestSmartMatch = apiService.runSmartMatch(User.tokenString(user)).execute()
                } catch (e: Exception) {
                    BriretoCrashLogger.logException(e)
                    e.printStackTrace()
                }

                if (latestSmartMatch == null || !latestSmartMatch.isSuccessful) {
                    Timber.d(latestSmartMatch?.code()?.toString())
                    Timber.d(latestSmartMatch?.errorBody()?.string())
                }
            }
            // On a complete pass this is the 23rd step, so the progress fraction reaches 23/23 =
            // 1.0.
            progress()
            // A stop honoured inside doSync() lands here. The flag is cleared, and the second
            // geocoding pass and the sSyncing reset are skipped.
            if (stopSync) {
                stopSync = false
                return
            }

            // Runs again after the pull, so rows saved from the server also get addresses. Rows
            // flagged dirty here are pushed on the next pass.
            getUnclassifiedTripAddresses(realm)
            getTripAddresses(realm)

            sSyncing = false
        } finally {
            realm.close()
        }
    }

    /**
     * Pairs each unclassified trip with a RouteBackReference that has the same created value. When
     * Utils.addRouteBack returns true, the same tripPoints list it was given is written back along
     * with its distance, and the reference is deleted, all in one transaction. Trips without a
     * reference are left as they are.
     */
    private fun checkRouteBacks(realm: Realm) {
        val unclassifieds = realm.where(TripUnclassified::class.java).findAll()
        val routeBacksCount = realm.where(RouteBackReference::class.java).count()
        if (routeBacksCount == 0L) {
            return
        }
        // The pre-decrement walks from the last index down to 0; for example, a size of 3 visits
        // 2, 1 and 0.
        var i = unclassifieds.size
        while (--i >= 0) {
            val trip = unclassifieds[i]
            if (trip == null) continue

            // Only the first reference matching the created value is applied to a trip per pass.
            val routeBack = realm.where(RouteBackReference::class.java).equalTo("created", trip.created).findFirst() ?: continue

            val routeLatLng = LatLng(routeBack.routeBackLat, routeBack.routeBackLong)
            val tripPoints = TripUnclassified.getGpsPoints(trip)

            if (Utils.addRouteBack(routeLatLng, tripPoints, this)) {
                realm.beginTransaction()
                TripUnclassified.setGpsPoints(trip, tripPoints)
                trip.setDistance(tripPoints.distance)
                RealmObject.deleteFromRealm(routeBack)
                realm.commitTransaction()
            }
        }
    }

    /**
     * Pushes in a fixed order, then runs the calendar and smart-match pushes and the pull. A
     * failed push only emits FAILURE through error() and does not stop later pushes or the pull,
     * so subscribers can see FAILURE followed by SUCCESS in one pass.
     */
    private fun doSync(realm: Realm) {
        stopSync = false
        if (!mCategoryManager!!.push()) error("Push networkError on categories")

        progress()
        if (!mSalesCategoryManager!!.push()) error("Push networkError on sales categories")

        progress()
        if (!mBusinessManager!!.push()) error("Push networkError on businesses")

        progress()
        if (!mVehicleManager!!.push()) error("Push networkError on vehicles")

        progress()
        if (!mOdometerManager!!.push()) error("Push networkError on odometers")

        progress()
        if (!mTripUnclassifiedManager!!.push()) error("Push networkError on unclassified trips")

        progress()
        if (!mTripManager!!.push()) error("Push networkError on trips")

        progress()
        if (!mExpenseManager!!.push()) error("Push networkError on expenses")

        progress()
        // Incomes and income transactions share a single progress step.
        if (!mIncomeManager!!.push()) error("Push networkError on incomes")
        if (!incomeTransactionManager!!.push()) error("Push networkError on income transactions")

        progress()
        if (!pushUser(this)) error("Push networkError on user")

        // Hands the receipts to another service and does not wait for it, so no result or progress
        // step comes from it.
        pushUnclassifiedReceipts(realm)

        progress()
        val smartMatchStorage = SmartMatchRealmStorage(realm)
        val expenseStorage = ExpenseRealmStorage(realm)
        val user = User.getCurrent(realm)

        // Without a current user, the calendar push, smart-match push and pull are skipped. The
        // pass then ends at 11/23 ≈ 0.48 and emits no SUCCESS event.
        if (user != null) {
            val token = User.tokenString(user)

            progress()
            CalendarSyncManager.pushCalendarData(this, token, user)
            progress()
            // Reads the page position that pull() saves under the same preference key.
            val page = Page.getPageFromPrefs<SmartMatch>(this, "com.brireto.smartmatch.page", PageType.UNCLASSIFIED_EXPENSE)

            val smProvider = SmartMatchProvider(smartMatchStorage, expenseStorage, API.getInstance().apiService, token, page)
            try {
                // Only IOException is caught here; any other exception propagates up to
                // onHandleIntent.
                smProvider.pushDirtyMatches()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            progress()
            // shouldSyncStop() emits SUCCESS when it stops the pass, not FAILURE.
            if (shouldSyncStop()) return

            pull(token, user, realm)
        }
    }

    /**
     * Each pull step is followed by a progress step and a stop checkpoint. The last-sync time and
     * SUCCESS are only recorded when every step passes. An IOException from any unchecked
     * execute() below, including loadInstitutions and pullDeductions, ends the pull with a
     * no-network FAILURE.
     */
    private fun pull(token: String, user: User, realm: Realm) {
        try {
            // Shadows the parameter so the user can be looked up again after the save below.
            var user = user
            val voiceDebugLog = getBriretoApplication(this).getVoiceDebugLog()
            val data = API.getInstance().apiService.getUserData(token).execute()
            val pageInfo = getSmartMatchPageInfo(user)

            progress()

            // The first smart-match page is attached to the user data before saving, so both are
            // saved together. If either request fails, neither is saved, FAILURE is emitted and
            // the pull continues.
            if (data.isSuccessful && pageInfo != null) {
                data.body()?.setSmartMatches(pageInfo.getResults())

                pageInfo.savePageToPrefs(this, "com.brireto.smartmatch.page")
                data.body()?.saveToRealm(realm, voiceDebugLog)
            } else {
                error("Error pulling smart match pages.")
            }

            // pullUser() returns false when there is no local user, the response is unsuccessful
            // or the JSON fails. The pull then ends with no SUCCESS, no FAILURE and no last-sync
            // time.
            if (!pullUser(realm)) return
            // A Realm object becomes invalid once its row is deleted, so the user is looked up
            // again after the save above.
            if (!user.isValid) {
                user = User.getCurrent(realm)
            }
            progress()
            if (shouldSyncStop()) return

            getExpensePageInfo(user, realm)

            progress()
            if (shouldSyncStop()) return

            getTripPageInfo(user, realm)

            progress()
            if (shouldSyncStop()) return

            getUnclassifiedPageInfo(user, realm)
            progress()
            if (shouldSyncStop()) return

            pullUnclassifiedExpenses(user)
            progress()
            if (shouldSyncStop()) return
            pullUnclassifiedIncomes(user)

            progress()
            if (shouldSyncStop()) return

            pullDeductions(user)
            progress()
            if (shouldSyncStop()) return

            pullFavoriteLocations(user, realm)
            // Favorite locations and institutions share one progress step.
            loadInstitutions(user)
            progress()
            if (shouldSyncStop()) return

            setLastSync()
            postSyncSuccess()
        } catch (e: IOException) {
            syncObservable.onNext(SyncManagerEvent(getString(R.string.sync_no_network), SyncManagerEvent.Status.FAILURE))
        }

    }

    /**
     * Only the success flag of the response is logged; its body is not read.
     */
    private fun loadInstitutions(user: User) {
        val token = User.tokenString(user)
        val api = API.getInstance().bankingApi
        val call = api.refreshInstitutions(token)
        val resp = call.execute()
        Timber.d("Load institutions success " + resp.isSuccessful)
    }

    private fun postSyncSuccess() {
        syncObservable.onNext(SyncManagerEvent(getString(R.string.sync_success), SyncManagerEvent.Status.SUCCESS))
    }

    /**
     * Does not clear stopSync; sync() clears it after doSync() returns.
     */
    private fun shouldSyncStop(): Boolean {
        if (stopSync) {
            postSyncSuccess()
            return true
        }
        return false
    }

    /**
     * Example: the fifth call gives 5 / 23 ≈ 0.217. The value is not capped at 1.
     */
    private fun progress() {
        currentProgress++
        val percent = currentProgress.toFloat() / maxProgress
        syncObservable.onNext(SyncManagerProgressEvent(percent))

    }

    /**
     * For each unclassified trip, reverse geocodes the first and last GPS points. It skips trips
     * with zero distance, deleted trips, trips with fewer than two points, and trips whose
     * addresses need no lookup. Each trip is written in its own transaction, so one failure
     * cancels only that trip's change.
     */
    private fun getUnclassifiedTripAddresses(realm: Realm) {
        val entries = realm.where<TripUnclassified>(TripUnclassified::class.java).findAll()

        val size = entries.size
        for (i in 0 until size) {
            // If fewer results exist than size when they are read, the loop simply ends.
            val trip = try {
                entries[i]!!
            } catch (e: ArrayIndexOutOfBoundsException) {
                return
            }
            val tripGpsPoints = TripUnclassified.getGpsPoints(trip)
            if (trip.distance == 0.0 || trip.flags == Constants.FLAG_DELETED || !reverseGeocodeNeeded(trip.startingAddress, trip.endingAddress) || tripGpsPoints.size < 2) continue

            val startPoint = tripGpsPoints[0]
            val endPoint = tripGpsPoints[tripGpsPoints.size - 1]
            val geo = Geocoder(this)
            val startAddress = Utils.addressFromLocation(startPoint, geo)
            val endAddress = Utils.addressFromLocation(endPoint, geo)

            try {
                realm.beginTransaction()
                trip.startingAddress = startAddress
                trip.endingAddress = endAddress
                Timber.d("got starting and ending addresses... setting flag to DIRTY")
                trip.flags = Constants.FLAG_DIRTY
                realm.commitTransaction()
            } catch (e: Exception) {
                BriretoCrashLogger.logException(e)
                realm.cancelTransaction()
            }

        }
    }

    /**
     * Does the same as the unclassified pass for Trip rows. It also skips trips whose description
     * equals the pending-transcription text and records a debug log entry for each update.
     */
    private fun getTripAddresses(realm: Realm) {
        val entries = realm.where<Trip>(Trip::class.java).findAll()

        val voiceDebugLog = getBriretoApplication(this).getVoiceDebugLog()
        BriretoCrashLogger.log("Get trip addresses")

        val size = entries.size
        for (i in 0 until size) {
            val trip = try {
                entries[i]!!
            } catch (e: ArrayIndexOutOfBoundsException) {
                return
            }

            if (trip.description == resources.getString(R.string.transcription_pending)) {
                continue // don't geocode items that have pending speech transcription
            }
            val tripGpsPoints = Trip.getGpsPoints(trip)
            if (trip.distance == 0.0 || trip.flags == Constants.FLAG_DELETED || !reverseGeocodeNeeded(trip.starting_address, trip.ending_address) || tripGpsPoints.size < 2) continue

            val startPoint = tripGpsPoints[0]
            val endPoint = tripGpsPoints[tripGpsPoints.size - 1]
            val geo = Geocoder(this)
            val startAddress = Utils.addressFromLocation(startPoint, geo)
            val endAddress = Utils.addressFromLocation(endPoint, geo)

            try {
                realm.beginTransaction()
                trip.starting_address = startAddress
                trip.ending_address = endAddress
                trip.flags = Constants.FLAG_DIRTY

                // The log is saved before the commit; if saving it throws, the transaction is
                // cancelled and the addresses are not kept.
                voiceDebugLog.addLogToExistingTrip(trip, "UPDATED ADDRESSES, FLAGGED TRIP FOR SYNC")
                voiceDebugLog.saveLog()

                realm.commitTransaction()
            } catch (e: Exception) {
                BriretoCrashLogger.logException(e)
                realm.cancelTransaction()
            }

        }
    }

    /**
     * Examples: a null or empty address gives true, and "No start address" gives true. A value
     * that Utils.isLatLongAddress accepts gives true, while two ordinary addresses give false.
     */
    private fun reverseGeocodeNeeded(starting_address: String?, ending_address: String?): Boolean {
        return if (!starting_address.isNullOrEmpty() && !ending_address.isNullOrEmpty()) {
            (Utils.isLatLongAddress(starting_address)
                    || Utils.isLatLongAddress(ending_address)
                    || starting_address == "No start address"
                    || ending_address == "No end address")
        } else {
            true
        }
    }

    /**
     * This member shadows Kotlin's standard error() within the class, so it logs and emits FAILURE
     * instead of throwing; callers carry on afterwards.
     */
    private fun error(message: String) {
        Timber.e(message)
        syncObservable.onNext(SyncManagerEvent(getString(R.string.sync_fail), SyncManagerEvent.Status.FAILURE))
    }

    /**
     * Requests only page 1. An unsuccessful response or an IOException gives null, which makes
     * pull() skip saving the user data.
     */
    private fun getSmartMatchPageInfo(user: User): Page<SmartMatch>? {
        val token = User.tokenString(user)
        val apiService = API.getInstance().apiService
        val smartMatches = apiService.getSmartMatches(token, 1)
        try {
            val response = smartMatches.execute()
            return if (response.isSuccessful) {
                response.body()
            } else null
        } catch (e: IOException) {
            return null
        }

    }

    /**
     * Chooses the page from the local row count and saves the returned page under its own
     * preference key. Failures and I/O errors are ignored.
     */
    private fun getUnclassifiedPageInfo(user: User, realm: Realm) {
        val unclassifiedTripCount = realm.where(TripUnclassified::class.java).count()
        val currentPage = calculateCurrentPage(unclassifiedTripCount)

        val apiService = API.getInstance().apiService
        val unclassifiedTripsCall = apiService.getUnclassifiedTrips(User.tokenString(user), currentPage)
        try {
            val response = unclassifiedTripsCall.execute()
            if (response.isSuccessful) {
                val page = response.body()
                page?.savePageToPrefs(this, "com.brireto.tripunclassified_page")
            }
        } catch (ignored: IOException) {
        }

    }

    /**
     * Example: counts from 0 to 15 give 1. Above 15, integer division by 15 applies, so 16 gives
     * 1, 31 gives 2 and 40 gives 2.
     */
    private fun calculateCurrentPage(localCount: Long): Long {
        return if (localCount == 0L) {
            1
        } else if (localCount <= 15) {
            1
        } else {
            (localCount / 15)
        }
    }

    /**
     * Same pattern as getUnclassifiedPageInfo, for trips and the trip page key.
     */
    private fun getTripPageInfo(user: User, realm: Realm) {
        val tripCount = realm.where(Trip::class.java).count()
        val currentPage = calculateCurrentPage(tripCount)

        val apiService = API.getInstance().apiService
        val tripCall = apiService.getTrips(User.tokenString(user), currentPage)
        try {
            val response = tripCall.execute()
            if (response.isSuccessful) {
                val page = response.body()
                page?.savePageToPrefs(this, "com.brireto.trip_page")
            }
        } catch (ignored: IOException) {
        }

    }

    /**
     * Same pattern for expenses and the expense page key.
     */
    private fun getExpensePageInfo(user: User, realm: Realm) {
        val expenseCount = realm.where(Expense::class.java).count()
        val currentPage = calculateCurrentPage(expenseCount)

        val apiService = API.getInstance().apiService
        val expensesCall = apiService.getExpenses(User.tokenString(user), currentPage)
        try {
            val response = expensesCall.execute()
            if (response.isSuccessful) {
                val page = response.body()
                page?.savePageToPrefs(this, "com.brireto.expense_page")
            }
        } catch (ignored: IOException) {
        }

    }

    /**
     * The URI and text extras are parallel arrays in the same row order. The rows are not deleted
     * here.
     */
    private fun pushUnclassifiedReceipts(realm: Realm) {
        val unclassifiedUrls = realm.where(UnclassifiedReceiptUrl::class.java).findAll()
        if (unclassifiedUrls.isEmpty()) return

        val uploader = Intent(this, UnclassifiedReceiptUploader::class.java)
        val receiptUris = unclassifiedUrls.map { Uri.parse(it.fileUrl) }.toTypedArray()
        val receiptText = unclassifiedUrls.map { it.receiptText }.toTypedArray()
        uploader.putExtra("com.brireto.receipt.EXTRA_NOTIFY_ERRORS", false)
        uploader.putExtra("com.brireto.receipt.EXTRA_RECEIPT_URIS", receiptUris)
        uploader.putExtra("com.brireto.receipt.EXTRA_RECEIPT_TEXT", receiptText)

        startService(uploader)
    }

    /**
     * Only constructs the manager with these storages; nothing is called on the instance
     * afterwards.
     */
    private fun pullFavoriteLocations(user: User, realm: Realm) {
        val favoriteLocationStorage = FavoriteLocationRealmStorage(realm)
        FavoriteLocationSyncManager(favoriteLocationStorage,
                API.getInstance().apiService,
                User.tokenString(user),
                this,
                TripRealmStorage(realm),
                TripUnclassifiedRealmStorage(realm))
    }

    /**
     * Stores 0 when the body or the "deductions" field is missing. An unsuccessful response keeps
     * the previously stored value.
     */
    private fun pullDeductions(user: User) {
        val token = User.tokenString(user)
        val deductions = API.getInstance().apiService.getDeductions(token).execute()
        if (deductions.isSuccessful) {
            val response = deductions.body()
            Timber.d("BriretoBackgroundSS " + response)
            val deductionsValue = response?.get("deductions")?.asFloat ?: 0f
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            preferences
                    .edit()
                    .putFloat(DEDUCTIONS, deductionsValue)
                    .apply()
        }
    }

    /**
     * Stores the count from page 1 of the unclassified incomes response, or 0 when the body is
     * null. An unsuccessful response keeps the old count.
     */
    private fun pullUnclassifiedIncomes(user: User) {
        val params = HashMap<String, Any>()
        params["page"] = 1L
        val unClassified = API.getInstance().apiService.getUnclassifiedIncome(User.tokenString(user), params).execute()
        if (unClassified.isSuccessful) {
            val page = unClassified.body()
            val count = page?.count ?: 0L
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            preferences
                    .edit()
                    .putLong("com.brireto.income.KEY_UNCLASSIFIED", count)
                    .apply()
        }
    }

    /**
     * Same as the income count, but for expenses and under a different preference key.
     */
    private fun pullUnclassifiedExpenses(user: User) {
        val params = HashMap<String, Any>()
        params["page"] = 1L
        val unClassified = API.getInstance().apiService.getUnclassifiedExpenses(User.tokenString(user), params).execute()
        if (unClassified.isSuccessful) {
            val page = unClassified.body()
            val count = page?.count ?: 0L
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            preferences
                    .edit()
                    .putLong("com.brireto.KEY_UNCLASSIFIED", count)
                    .apply()
        }
    }

    /**
     * Blocks the worker thread until the emitter delivers its first value. RxJava's blockingFirst
     * throws if the source completes without one.
     */
    private fun pushUser(context: Context): Boolean {
        val pushUserEmitter = User.PushUserEmitter(context)
        return Observable.create(pushUserEmitter).blockingFirst()
    }

    /**
     * Refreshes the first local User from the server and stores the review-popup flag. It replaces
     * every Variables row with the received one and updates the session settings and auto-trip
     * default. It returns true only after the transaction commits.
     */
    private fun pullUser(realm: Realm): Boolean {
        val local = realm.where(User::class.java).findFirst()
        if (local != null) {
            val token = User.tokenString(local)

            val getMe = API.getInstance().apiService.getUser(token, local.id)

            val userRequest = getMe.execute()
            if (userRequest.isSuccessful) {
                val remote = userRequest.body()!!

                val reviewUs = ReviewUs(ReviewUs.reviewUsPrefs(this), API.getInstance().apiService, local)
                val shouldShowReview = remote.get("show_review_popup").asBoolean
                reviewUs.setShowReview(shouldShowReview)

                realm.beginTransaction()
                try {
                    val variablesObject = remote.get("variables").asJsonObject
                    // The new row gets the current time in milliseconds as its id, after every old
                    // Variables row is deleted, so exactly one Variables row remains.
                    variablesObject.addProperty("id", System.currentTimeMillis())
                    remote.add("variables", variablesObject)
                    realm.delete<Variables>(Variables::class.java)
                    val variables = realm.createOrUpdateObjectFromJson(Variables::class.java, variablesObject.toString())

                    BriretoSession.getInstance(applicationContext).settingsVariables = SettingsVariables(variables)

                    local.variables = variables
                    AutoTripService.setEnabledIfUnset(this, variables.isAuto_trip_tracking)

                    realm.commitTransaction()
                    return true
                } catch (e: JSONException) {
                    realm.cancelTransaction()
                    return false
                }

            }
        }
        return false
    }
}
