/*
 * Consumes activity-recognition results and drives automatic trips from them. Each intent first
 * honors the auto-trip day schedule, clearing the stored last endpoint once when it is off. Then
 * each probable activity is examined. Confident in-vehicle readings broadcast locally and request
 * auto-trip location updates, and confident walking while tracking ends the trip after about a
 * minute. When neither occurs, the trip may end by its values-provider timeout. The walking start
 * time persists in default SharedPreferences under EXTRA_NEW_WALKING_UPDATE, with -1 meaning
 * unset, so it survives across intents.
 */
package com.brireto.trip.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.library.Logging
import com.brireto.model.AutoTripDaySchedule
import com.brireto.settings.SettingsView
import com.brireto.trip.providers.AutoTripValuesProvider
import com.brireto.trip.providers.CurrentTripProvider
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import timber.log.Timber

class RecognitionService : IntentService("ActivityRecognitionIntentService")
{
    companion object
    {
        const val ACTION_ACTIVITY_UPDATE = "com.brireto.action.ACTION_ACTIVITY_UPDATE"
        const val EXTRA_ACTIVITY_TYPE = "com.brireto.com.extra.EXTRA_ACTIVITY_TYPE"
        const val EXTRA_ACTIVITY_CONFIDENCE = "com.brireto.com.extra.EXTRA_ACTIVITY_CONFIDENCE"
        // Also used as the SharedPreferences key holding the first walking sighting in epoch
        // millis, or -1.
        const val EXTRA_NEW_WALKING_UPDATE = "com.brireto.extra.EXTRA_NEW_WALKING_UPDATE"
        private var DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ"
    }

    private var mDateFormat: SimpleDateFormat? = null
    /**
     * Makes the endpoint clearing run once per schedule-off stretch; it is reset whenever the
     * schedule allows tracking, and a new service instance starts with it false.
     */
    private var invalidatingLastEndpointHandled = false
    private val timeFormat = SimpleDateFormat("hh:mm:ss", Locale.US)

    /**
     * Check if Brireto Auto Trip Service is running.
     */
    private fun isAutoTripTracking(): Boolean
    {
        return AutoTripService.isTracking(this)
    }

    override fun onHandleIntent(intent: Intent?)
    {
        //get current time
        val now = Calendar.getInstance()
        val startTimeString = now.time.toString()

        Timber.d("Intent received: %s", startTimeString)
        val context = this

        if (AutoTripDaySchedule.isEnabled(context))
        {
            val isOn: Boolean = AutoTripDaySchedule.checkIsOn(context, now)

            if (!isOn)
            {
                // Auto trips are scheduled off right now: clear the last endpoint once

                if(!invalidatingLastEndpointHandled)
                {
                    invalidatingLastEndpointHandled = true

                    val config = BriretoApplication.getConfig(baseContext)
                    val currentProvider = CurrentTripProvider(context, config)
                    currentProvider.lastEndpoint = null
                    currentProvider.cleanUp()
                }

                return
            }
        }

        // Reaching here means tracking is allowed now, so the next schedule-off period will clear
        // the endpoint again.
        invalidatingLastEndpointHandled = false

        try
        {
            // Get a date formatter, and catch errors in the returned timestamp
            mDateFormat = DateFormat.getDateTimeInstance() as SimpleDateFormat
        }
        catch (e: Exception)
        {
            Timber.e("ActivitySample", getString(R.string.date_format_error))
        }

        mDateFormat!!.applyPattern(DATE_FORMAT_PATTERN)
        mDateFormat!!.applyLocalizedPattern(mDateFormat!!.toLocalizedPattern())

        // If the intent contains an update
        if (ActivityRecognitionResult.hasResult(intent))
        {
            val result = ActivityRecognitionResult.extractResult(intent)
            val probableActivities = result.probableActivities

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            // Runs before the loop so that a walking start older than five minutes is discarded
            // before handleWalking reads it.
            checkForWalkingTimeout(prefs)

            // Threshold from settings that an IN_VEHICLE confidence must reach or exceed.
            val vehicleConfidence = SettingsView.getVehicleConfidence(context)
            var vehicleRequestSent = false
            var sawWalking = false

            for(activity in probableActivities)
            {
                val type = activity.type

                val typeName = getNameFromType(type)
                val confidence = activity.confidence

                if(type == DetectedActivity.IN_VEHICLE)
                {
                    if(confidence >= vehicleConfidence && isAutoTripsOn(context))
                    {
                        val intentBundle = Bundle()
                        intentBundle.putString(EXTRA_ACTIVITY_TYPE, typeName)
                        intentBundle.putInt(EXTRA_ACTIVITY_CONFIDENCE, confidence)
                        sendLocalBroadcast(ACTION_ACTIVITY_UPDATE, intentBundle)

                        handleInVehicle()
                        vehicleRequestSent = true
                    }

                    // In-vehicle entries never fall through to the walking check, whether or not
                    // they met the threshold.
                    continue
                }

                // Walking uses a fixed threshold of 90, independent of the vehicle setting. A
                // result may contain both a confident vehicle entry and a walking entry, and both
                // are handled.
                if(type == DetectedActivity.WALKING && confidence >= 90)
                {
                    handleWalking(prefs)
                    sawWalking = true
                    continue
                }
            }

            // The timeout check runs only when this result neither requested updates nor saw
            // confident walking.
            if (!vehicleRequestSent && !sawWalking)
            {
                checkAutoTripTimeout(context)
            }
        }
    }

    /**
     * Called for every activity, but its label is sent only in the in-vehicle broadcast, where it
     * is in_vehicle.
     */
    private fun getNameFromType(activityType: Int): String
    {
        return when (activityType)
        {
            DetectedActivity.IN_VEHICLE -> "in_vehicle"
            DetectedActivity.ON_BICYCLE -> "on_bicycle"
            DetectedActivity.ON_FOOT -> "on_foot"
            DetectedActivity.STILL -> "still"
            DetectedActivity.TILTING -> "tilting"
            else -> "unknown"
        }
    }

    private fun checkForWalkingTimeout(prefs: SharedPreferences)
    {
        val oldWalk = prefs.getLong(EXTRA_NEW_WALKING_UPDATE, -1)

        if (oldWalk == -1L)
        {
            return
        }
        else if (System.currentTimeMillis() - oldWalk >= 5 * 60 * 1000)
        {
            resetWalkingExtra(prefs)
        }
    }

    private fun checkAutoTripTimeout(context: Context)
    {
        if (!isAutoTripsOn(context))
        {
            return
        }

        val atValProvider = AutoTripValuesProvider(context)

        // Finishes only when a trip is being tracked and
        // AutoTripValuesProvider.shouldCompleteAutoTrip returns true for the current time.
        if (isAutoTripTracking() && atValProvider.shouldCompleteAutoTrip(System.currentTimeMillis()))
        {
            Logging.log("!!! Tracking: Ending auto trip due to timeout handled in Recognition service.")
            finishAutoTrip()
        }
    }

    private fun isAutoTripsOn(context: Context): Boolean
    {
        if (!AutoTripService.isEnabled(context))
        {
            return false
        }

        return true
    }

    private fun handleInVehicle()
    {
        if (!isAutoTripTracking())
        {
            requestAutoTripUpdates()
        }
        else
        {
            // While already tracking, updates are re-requested only when
            // AutoTripService.lastPointUpdateTimeout reports a timeout.
            if (AutoTripService.lastPointUpdateTimeout(this))
            {
                requestAutoTripUpdates()
            }
        }
    }

    private fun requestAutoTripUpdates()
    {
        // Seeded from the clock, this yields a notification ID in 0..32766.
        val notificationID = Random(System.currentTimeMillis()).nextInt(Short.MAX_VALUE.toInt())
        BriretoApplication.debugNotification(this, "Start Auto Trip", "Requesting start auto trip", notificationID)

        val serviceIntent = Intent(this, BriretoLocationRequesterService::class.java)
        serviceIntent.action = "com.brireto.REQUEST_AUTO_UPDATES"
        this.startService(serviceIntent)

        //ensure service is running
        val autoTripForegroundService = Intent(this, AutoTripForegroundService::class.java)
        // Below API 26 no foreground start is made here; only the location requester service is
        // started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(autoTripForegroundService)
        }
    }

    private fun handleWalking(prefs: SharedPreferences)
    {
        // While not tracking, walking clears any stored start, so a later trip does not inherit an
        // old timestamp.
        if (isAutoTripTracking())
        {
            setWalkingExtra(prefs)
            if (walkingRequirementMet(prefs))
            {
                finishDueToWalkingDebug()
                finishAutoTrip()
            }
        }
        else
        {
            resetWalkingExtra(prefs)
        }
    }

    /**
     * Because checkForWalkingTimeout clears starts older than five minutes, a trip ends only when
     * walking is seen again between one and five minutes after the first sighting.
     */
    private fun walkingRequirementMet(prefs: SharedPreferences): Boolean
    {
        val currentTime = System.currentTimeMillis()
        val oldWalk = prefs.getLong(EXTRA_NEW_WALKING_UPDATE, -1)

        if (oldWalk == -1L)
        {
            return false
        }

        // Example: first walking at 10:00:00 and the next confident walking at 10:01:30 gives
        // 90,000 ms ≥ 60,000, so the trip finishes; at 10:00:40 it does not.
        if (currentTime - oldWalk >= 60 * 1000)
        {
            return true
        }

        return false
    }

    private fun setWalkingExtra(prefs: SharedPreferences)
    {
        val oldWalk = prefs.getLong(EXTRA_NEW_WALKING_UPDATE, -1)

        // Only the first sighting is recorded; later ones keep the original start so the elapsed
        // walking time can grow.
        if (oldWalk == -1L)
        {
            val now = System.currentTimeMillis()
            prefs.edit().putLong(EXTRA_NEW_WALKING_UPDATE, now).apply()

            setWalkingExtraDebug(now)
        }
    }

    private fun setWalkingExtraDebug(currentTime: Long)
    {
        Timber.d("Current Time $currentTime")
    }

    private fun resetWalkingExtra(prefs: SharedPreferences)
    {
        prefs.edit().putLong(EXTRA_NEW_WALKING_UPDATE, -1).apply()
    }

    private fun finishAutoTrip()
    {
        val serviceIntent = Intent(this, AutoTripService::class.java)
        // AutoTripService performs the finish when it handles this action.
        serviceIntent.action = "com.brireto.trip.service.FINISH_TRACKING"
        startService(serviceIntent)
    }

    private fun finishDueToWalkingDebug()
    {
    }

    /**
     * Local broadcasts reach only receivers registered within this app's process.
     */
    private fun sendLocalBroadcast(action: String, extras: Bundle?)
    {
        val localIntent = Intent(action)

        if (extras != null)
        {
            localIntent.putExtras(extras)
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }
}
