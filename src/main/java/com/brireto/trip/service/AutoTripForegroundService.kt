/*
 * Keeps the app running as a foreground service while automatic trips are tracked. It reacts to
 * local broadcasts by holding a partial wake lock, updating its ongoing notification, and stopping
 * itself once a trip is saved. It also serves as the voice device manager's listener. In that role
 * it turns battery readings, last-seen times, audio transfer progress and Bluetooth errors into
 * notifications, and requests or releases audio focus on demand. onCreate must run before any
 * broadcast or voice callback, because those read prefs, briretoVoice and alarm. On destroy it
 * unregisters the receiver, frees the wake lock, may ask for a restart, cleans up the voice
 * manager and sets a geofence.
 */
package com.brireto.trip.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.R
import com.brireto.VoiceActivity
import com.brireto.application.BriretoApplication
import com.brireto.application.getBriretoApplication
import com.brireto.library.BriretoCrashLogger
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.BriretoVoice
import com.brireto.taxbotvoice.ble.BriretoVoiceManager
import com.brireto.taxbotvoice.ble.VoiceError
import com.brireto.trip.providers.CurrentTripProvider
import com.brireto.utilities.autoTripGeofence
import com.brireto.utilities.getAudioManager
import com.brireto.utilities.getNotificationManager

import io.reactivex.disposables.CompositeDisposable

import java.util.Date
import java.util.UUID

class AutoTripForegroundService : Service(), BriretoVoice.TBVoiceListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Partial wake lock held from START_TRACKING until TRIP_SAVED or onDestroy; each
     * START_TRACKING replaces it with a fresh one.
     */
    var wakeLock: PowerManager.WakeLock? = null
    private var autoTripServiceReceiver: BroadcastReceiver? = null
    lateinit var alarm: AlarmManager

    lateinit var briretoVoice: BriretoVoiceManager

    private lateinit var prefs: SharedPreferences


    /**
     * Promotes the service to foreground on every start, showing the processing text. START_STICKY
     * asks the system to recreate the service after a kill; the incoming intent is never read, so
     * a null redelivery is harmless here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(AUTO_TRIP_FOREGROUND_ID, createNotification(R.string.tripservice_processing_location_data))
        BriretoApplication.debugNotification(this, "Start Foreground", "Start foreground called.", UUID.randomUUID().hashCode())
        return Service.START_STICKY
    }

    /**
     * Builds a notification with two actions. The business action opens VoiceActivity, and the
     * personal action starts MyService with the CLASSIFY_PERSONAL extra. Both pending intents are
     * FLAG_ONE_SHOT, so each can fire once. The notification is posted under the fixed id 3245, so
     * a repeat call replaces the earlier one.
     */
    private fun createVoiceNotification(){
        val classifyBusinessText = resources.getString(R.string.business)
        val classifyPersonalText =  resources.getString(R.string.personal)
        val expandText = resources.getString(R.string.expand_to_classfy)
        val context = this
        val intentExpand = Intent(context, VoiceActivity::class.java)
        val classifyPersonalIntent = Intent(context, MyService::class.java)

        classifyPersonalIntent.putExtra(CLASSIFY_PERSONAL, true)
        val classifyPersonalPendingIntent =
            PendingIntent.getService(context, 123, classifyPersonalIntent, PendingIntent.FLAG_ONE_SHOT)


        val pendingIntent = PendingIntent.getActivity(context, 1234, intentExpand, PendingIntent.FLAG_ONE_SHOT)


        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        val notBuilder = NotificationCompat.Builder(context, "com.brireto.notification.channel.debug")
            .setSmallIcon(R.drawable.notification_icon)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentText(expandText)
            .addAction(R.drawable.business_icon, classifyBusinessText, pendingIntent)
            .addAction(R.drawable.personal_icon, classifyPersonalText, classifyPersonalPendingIntent)


        mNotificationManager.notify(3245, notBuilder.build())


    }

    override fun onCreate() {
        super.onCreate()
        // prefs and briretoVoice are assigned before the listener and receiver are registered,
        // since their callbacks read both fields.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        briretoVoice = getBriretoApplication(this).voiceManager
        briretoVoice.setListener(this, true)
        initializeReceiver()
        alarm = this.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * Only reports the event by logging a message and a synthetic exception; nothing is freed
     * here.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        BriretoCrashLogger.logMessageToServerTracker("Low memory warning given in AutoTripForeground Service")
        BriretoCrashLogger.logException(RuntimeException("Low Memory Warning"))
    }

    override fun onDeviceAddressUpdated(address: String, bonded: Boolean) {}

    override fun nameDevice(address: String) {}







    /**
     * Errors are only logged; no recovery or user notification happens.
     */
    override fun onError(error: VoiceError) {
        BriretoApplication.voiceInfo("VoiceError", "a voice error occurred $error", UUID.randomUUID().hashCode())
        println("VOICE ERROR OH NO $error")
    }

    /**
     * The voice manager drives audio focus through these two callbacks, which forward to the
     * private helpers near the end of the class.
     */
    override fun onReleaseAudioFocus() {
        releaseAudioFocus()
    }

    override fun onRequestAudioFocus() {
        requestAudioFocus()

    }

    override fun onBrokenBond() {

    }

    override fun onBleCommunicationIssue() {

    }

    /**
     * A single receiver object is registered three times, once per action, with
     * LocalBroadcastManager. Only in-process broadcasts reach it, and onDestroy removes all three
     * registrations with one unregister call.
     */
    private fun initializeReceiver() {
        autoTripServiceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                            intent?.action?.let {
                                when(it) {
                                    "com.brireto.START_TRACKING" -> {

                                        // Releasing any held lock before creating a new one stops
                                        // a repeated START_TRACKING from leaving an earlier lock
                                        // held.
                                        if (wakeLock?.isHeld == true) wakeLock?.release()
                                        wakeLock = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
                                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG)
                                        // The timeout is 1000*60*60*12 = 43,200,000 ms. The system
                                        // therefore drops the lock after 12 hours even if
                                        // TRIP_SAVED never arrives.
                                        wakeLock?.acquire(wakeLockTimeOut)
                                        log("Start tracking")
                                        BriretoApplication.voiceInfo("Voice Info", "Start tracking called in Auto Trip Service", UUID.randomUUID().hashCode())
                                        updateNotification(R.string.tripservice_tracking_text)
                                        // The trip start is passed as Unix seconds in string form;
                                        // for example, 1,700,000,000,123 ms becomes "1700000000".
                                        briretoVoice.startTrip((System.currentTimeMillis() / 1000).toString())

                                    }
                                    "com.brireto.trip.service.TRACKING_FINISHED" -> {
                                        // Tracking has ended but the trip is not yet saved, so the
                                        // service stays in foreground and only its text changes.
                                        updateNotification(R.string.tripservice_processing_location_data)
                                    }
                                    "com.brireto.trip.service.TRIP_SAVED" -> {
                                        log("Stop tracking")
                                        // Order matters: the foreground notification is removed,
                                        // the lock is released, and then the service is stopped.
                                        // The lock field is cleared last.
                                        stopForeground(true)
                                        wakeLock?.release()
                                        stopSelf()
                                        wakeLock = null
                                    }
                                }
                            }

            }
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        localBroadcastManager.registerReceiver(autoTripServiceReceiver!!, IntentFilter("com.brireto.START_TRACKING"))
        localBroadcastManager.registerReceiver(autoTripServiceReceiver!!, IntentFilter("com.brireto.trip.service.TRACKING_FINISHED"))
        localBroadcastManager.registerReceiver(autoTripServiceReceiver!!, IntentFilter("com.brireto.trip.service.TRIP_SAVED"))

    }

    /**
     * Reposts under the foreground id, which replaces the ongoing notification's text without
     * calling startForeground again.
     */
    private fun updateNotification(messageRes: Int) {
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(AUTO_TRIP_FOREGROUND_ID, createNotification(messageRes))
    }


    /**
     * Every device state update runs both the battery alert check and the last-seen alarm
     * reschedule.
     */
    override fun onDeviceStateUpdate(voiceDeviceState: VoiceDeviceState) {
        println("@@@ Updating State")
        notifyBatterLevel(voiceDeviceState.battery)
        notifyUnconnected(voiceDeviceState.lastSeen)
    }



    companion object {

        const val AUTO_TRIP_FOREGROUND_ID = 8519
        /**
         * Resolves to 8520, one above the foreground id, so progress notifications never replace
         * the ongoing tracking notification.
         */
        const val PROGRESS_NOTIFICATION_ID = AUTO_TRIP_FOREGROUND_ID + 1
        /**
         * Preference keys: one holds the last device last-seen time, and three hold the
         * millisecond time of the last battery alert for each tier.
         */
        const val LAST_SEEN_TIME = "com.brireto.trip.service.AutoTripForegroundService.Last_seen_firmware_time"
        const val BATTERY_ALERT_HIGH_TIME = "com.brireto.trip.service.AutoTripForegroundService.Battery_alert_flag_high"
        const val BATTERY_ALERT_MED_TIME = "com.brireto.trip.service.AutoTripForegroundService.Battery_alert_flag_med"
        const val BATTERY_ALERT_LOW_TIME = "com.brireto.trip.service.AutoTripForegroundService.Battery_alert_flag_low"

        const val AUTO_TRIP_START = "com.brireto.AUTO_TRIP_START"
        const val CLASSIFY_PERSONAL = "classify_personal"
        const val LOCK_TAG = "brireto:autoTrackLock"
    }

    override fun onFirmwareUpdateProgress(progress: FirmwareUpdateState) {

    }

    val disposable = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Schedules a broadcast to NotificationMessage three days from now, but only while a current
     * device exists. Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
     * every call, so each set replaces the earlier alarm. The alarm therefore fires only after
     * three days pass without a device state update.
     */
    private fun notifyUnconnected(lastSeen: Long){
        println("$$$ NOTIFY UNCONNECTED -> Delay = ${AlarmManager.INTERVAL_DAY * 3}-> Current Device = ${briretoVoice.currentDevice()} -> Last seen: ${Date(lastSeen)}")

        val alarmIntent = Intent(applicationContext, NotificationMessage::class.java)
        val pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        if (briretoVoice.currentDevice().isNotEmpty()){
            // Nothing stored yet returns Long.MAX_VALUE. On the first call the gap is enormous,
            // which takes the first branch.
            val lastSeenTime = prefs.getLong(LAST_SEEN_TIME,Long.MAX_VALUE)
            // Gap between the stored last-seen time and the device's current one
            val lastSeenDays = lastSeenTime - lastSeen;
            // The three-day threshold is 86,400,000 * 3 = 259,200,000 ms. If the stored value
            // equals lastSeen, the gap is 0 and the else branch runs.
            if (lastSeenDays > (AlarmManager.INTERVAL_DAY*3)) {

                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY * 3), pendingIntent)
                prefs.edit().putLong(LAST_SEEN_TIME, lastSeen).apply()
            } else {
                // Both branches end up rescheduling for now plus three days and storing lastSeen.
                // This branch only cancels explicitly first.
                alarmManager.cancel(pendingIntent)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY * 3), pendingIntent)

                prefs.edit().putLong(LAST_SEEN_TIME, lastSeen).apply()
            }
        }
    }

    override fun onBondCleared(address: String, showWarning: Boolean) {

    }

    private fun log(message: String) {
        println("Trip Foreground $message")
    }

    // arbitrary max time to hold a wake lock. If we ever hold it for 12 hours something is wrong
    val wakeLockTimeOut = 1000L*60*60*12

    /**
     * Builds the ongoing notification on the tracking channel, which the user cannot swipe away.
     * Both startForeground and updateNotification share it, so only the text differs between
     * states.
     */
    private fun createNotification(messageRes: Int): Notification {
        val notification = NotificationCompat.Builder(this, "com.brireto.notification.channel.tracking")

                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Brireto")
                .setOngoing(true)
                .setContentText(getString(messageRes))

                .build()
        return notification
    }

    override fun onDestroy() {

        // If the receiver was never created, the !! throws. The catch swallows that and any
        // unregister failure, so teardown continues.
        try {
            val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            localBroadcastManager.unregisterReceiver(autoTripServiceReceiver!!)
        } catch (e: Exception) {
            // Do nothing
        }

        // Being destroyed mid-tracking is reported to the crash logger as an exception, along with
        // a debug notification.
        if (AutoTripService.isTracking(this)) {
            BriretoApplication.debugNotification(this, "Foreground Destroy", "Destroy called when tracking", UUID.randomUUID().hashCode())
            BriretoCrashLogger.logMessageToServerTracker("Destroy called when tracking")
            BriretoCrashLogger.logException(RuntimeException("Foreground Destroy"))
        }

        autoTripServiceReceiver = null

        // The lock is checked with isHeld first, since the TRIP_SAVED path or the 12-hour timeout
        // may already have released it.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null

        val userID = BriretoApplication.getConfig(this)
        val currentTripProvider = CurrentTripProvider(this, userID)
        // A restart is requested only while an automatic, not manual, trip is still tracking. It
        // is sent as a local broadcast with a restart action and the default category.
        if (!currentTripProvider.isManual() && currentTripProvider.isTracking()) {
            val intent = Intent(this, RestartServiceReceiver::class.java)
            intent.action = "com.brireto.action.RESTART_AUTO_TRIP_FOREGROUND"
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        briretoVoice.cleanUp()

        // Runs on every destroy, whether or not a trip was active.
        autoTripGeofence().addGeofenceAtLastKnownLocation(this)

        super.onDestroy()
    }


    override fun onTransferStateUpdate(transferState: AudioTransferState) {
        handleProgress(transferState)
    }

    /**
     * Has three tiers, each with its own timestamp, and alerts at most once per 6 hours
     * (21,600,000 ms) per tier. For example, at level 20 with the last medium alert 7 hours ago,
     * it notifies and stores now. Timestamps default to 0, so the first alert fires at once.
     * Levels of 0 or above 35 produce nothing.
     */
    private fun notifyBatterLevel(batteryLevel: Int){
        val lastBatteryHigh = prefs.getLong(BATTERY_ALERT_HIGH_TIME, 0L)
        val lastBatteryMedium = prefs.getLong(BATTERY_ALERT_MED_TIME, 0L)
        val lastBatteryLow = prefs.getLong(BATTERY_ALERT_LOW_TIME, 0L)
        when(batteryLevel){
            in 1..18 -> if ((System.currentTimeMillis() - lastBatteryLow) > (AlarmManager.INTERVAL_HOUR * 6)){
                batteryNotification(batteryLevel)
                prefs.edit().putLong(BATTERY_ALERT_LOW_TIME, System.currentTimeMillis()).apply()
            }
            in 19..25 -> if ((System.currentTimeMillis() - lastBatteryMedium) > (AlarmManager.INTERVAL_HOUR * 6)){
                batteryNotification(batteryLevel)
                prefs.edit().putLong(BATTERY_ALERT_MED_TIME, System.currentTimeMillis()).apply()
            }
            in 25..35 -> if ((System.currentTimeMillis() - lastBatteryHigh) > (AlarmManager.INTERVAL_HOUR * 6)){
                batteryNotification(batteryLevel)
                prefs.edit().putLong(BATTERY_ALERT_HIGH_TIME, System.currentTimeMillis()).apply()
            }
        }
    }

    private fun batteryNotification(batteryLevel: Int){
        val batteryText = resources.getString(R.string.title_voice_battery)
        val batteryMessage = resources.getString(R.string.message_voice_battery, batteryLevel)
        var notificationBuilder = NotificationCompat.Builder(this, "com.brireto.notification.channel.voice")
                .setContentTitle(batteryText).setContentText(batteryMessage)
                .setSmallIcon(R.drawable.notification_icon)

        val builtNotification = notificationBuilder.build()

        // A fixed id of 5314 means each new battery alert replaces the previous one instead of
        // stacking.
        getNotificationManager(this).notify(5314, builtNotification)
    }

    /**
     * Stored so releaseAudioFocus can abandon exactly the request that was made on API 26 and
     * later.
     */
    private var focusRequest: AudioFocusRequest? = null

    private fun requestAudioFocus() {


        // API 26 and later use an AudioFocusRequest with transient gain, alarm usage and delayed
        // gain accepted. Older versions use the stream-based call with this service as the
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .setWillPauseWhenDucked(true)
                    .build()
            println("REQUESTING AUDIO FOCUS")
            val result = getAudioManager(this).requestAudioFocus(focusRequest!!)

            println("FOCUS RESPONSE $result")
        } else{
            val result = getAudioManager(this).requestAudioFocus(this, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)

            println("FOCUS RESPONSE $result")
        }
    }

    private fun releaseAudioFocus() {
        // With no stored request, it falls back to the listener-based abandon, which matches the
        // legacy request path.
        if (focusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getAudioManager(this).abandonAudioFocusRequest(focusRequest!!)
        else getAudioManager(this).abandonAudioFocus(this)
    }

    /**
     * Focus changes are ignored, so a delayed gain or a loss changes nothing here.
     */
    override fun onAudioFocusChange(focusChange: Int) {

    }

    /**
     * Posts or updates the progress notification. When progress reaches 1.0, it is posted one last
     * time and then cancelled straight away.
     */
    private fun handleProgress(transferState: AudioTransferState) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(PROGRESS_NOTIFICATION_ID, createAudioTransferNotification(transferState))
        if (transferState.progress >= 1f) {
            notificationManager.cancel(PROGRESS_NOTIFICATION_ID)
        }
    }

    private fun createAudioTransferNotification(transferState: AudioTransferState): Notification {
        val notification = NotificationCompat.Builder(this, "com.brireto.notification.channel.voice")

            .setProgress(100, (transferState.progress * 100f).toInt(), false)
            .setContentText(resources.getString(R.string.transfer_audio))
            .setSmallIcon(R.drawable.notification_icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        return notification
    }



    /**
     * Only the Bluetooth-disabled state posts a notification here; every other state falls through
     * without action.
     */
    override fun onNeedBleErrorResolved(state: RxBleClient.State) {
        when (state) {
            RxBleClient.State.BLUETOOTH_NOT_ENABLED -> handleBlueToothNotEnabled()
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> handleLocationNotEnabled()
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> handleLocationPermissionRequired()
            else -> {}
        }
    }

    private fun handleBlueToothNotEnabled() {
        val title = resources.getString(R.string.error_voice_ble_not_enabled)
        showBleErrorNotification(title)
    }

    private fun handleLocationNotEnabled() {
    }

    private fun handleLocationPermissionRequired() {
    }


    /**
     * A random hashCode id gives each error its own notification, so an earlier error is not
     * replaced.
     */
    private fun showBleErrorNotification(contentText: String, action: PendingIntent? = null) {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = resources.getString(R.string.brireto_voice)
        val notBuilder = NotificationCompat.Builder(this, "com.brireto.notification.channel.voice")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText(contentText)
                .setContentTitle(channelName)


        mNotificationManager.notify(UUID.randomUUID().hashCode(), notBuilder.build())
    }
}
