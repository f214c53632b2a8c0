/*
 * Sets up process-wide state at start and holds the app's long-lived objects. onCreate records the
 * instance for the companion's static helpers, initialises Realm and caches one
 * RealmConfiguration, creates notification channels, registers the local restart receiver, plants
 * debug logging and tags crash logs with the current user. When automatic trips are on, it also
 * re-requests activity updates and re-registers the active geofence. The voice manager, debug log
 * and geofence are built lazily on first use, and unclassified-trip and smart-match enumerators
 * are cached one per token. Static helpers build Realms from the shared configuration and post
 * notifications on the created channels.
 */
package com.brireto.application

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.LocationServices
import com.polidea.rxandroidble2.RxBleClient
import com.brireto.BuildConfig
import com.brireto.R
import com.brireto.dataproviders.ServerPagedEnumerator
import com.brireto.dataproviders.ServerPagedEnumeratorImpl
import com.brireto.library.BriretoCrashLogger
import com.brireto.library.BriretoDetectionRequester
import com.brireto.realm.BriretoMigration
import com.brireto.realm.SmartMatch
import com.brireto.realm.TripUnclassified
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.taxbotvoice.BriretoVoiceDeviceInventory
import com.brireto.taxbotvoice.FirmwareInfoApi
import com.brireto.taxbotvoice.VoiceDebugLog
import com.brireto.taxbotvoice.VoiceDeviceInventory
import com.brireto.taxbotvoice.ble.BriretoVoiceManager
import com.brireto.taxbotvoice.ble.VoiceManageImpl
import com.brireto.trip.AutoTripGeofence
import com.brireto.trip.LocalGeofenceStoreFromPrefs
import com.brireto.trip.service.AutoTripService
import com.brireto.trip.service.RestartServiceReceiver

import io.realm.Realm
import io.realm.RealmConfiguration

import timber.log.Timber

/**
 * The application: owns the Realm configuration, the notification channels and the long-lived
 * voice, geofence and server-count objects.
 */
open class BriretoApplication : Application() {

    /**
     * Looked up on each access rather than kept in a field.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Folder of the voice recordings, one `<voiceId>.wav` per trip.
     */
    val voiceAudioPath: String
        get() = filesDir.absolutePath

    /**
     * Built once on first access; the default locking of lazy keeps concurrent first callers from
     * building two. The manager and its inventory share the same config and prefs.
     */
    private val voice: BriretoVoiceManager by lazy {
        val config = getConfig(this)
        VoiceManageImpl(RxBleClient.create(this), prefs, API.getInstance().firmwareApi, config,
                BriretoVoiceDeviceInventory(config, prefs), voiceAudioPath)
    }

    val voiceManager: BriretoVoiceManager
        /**
         * Renamed on the JVM because getVoiceManager() below would otherwise clash with this
         * getter; both return the same instance.
         */
        @JvmName("voiceManagerProperty") get() = voice

    fun getVoiceManager(): BriretoVoiceManager = voice

    /**
     * Reading this creates the voice manager if it does not exist yet.
     */
    val voiceInventory: VoiceDeviceInventory
        get() = voice.inventory

    val firmwareApi: FirmwareInfoApi
        get() = API.getInstance().firmwareApi

    private val debugLog: VoiceDebugLog by lazy { VoiceDebugLog(prefs, API.getInstance().gson) }

    val voiceDebugLog: VoiceDebugLog
        /**
         * Same JVM rename as voiceManager, for the same clash.
         */
        @JvmName("voiceDebugLogProperty") get() = debugLog

    fun getVoiceDebugLog(): VoiceDebugLog = debugLog

    /**
     * Built lazily; onCreate touches it only when automatic trips are enabled.
     */
    val autoTripGeofence: AutoTripGeofence by lazy {
        AutoTripGeofence(LocationServices.getGeofencingClient(this), LocalGeofenceStoreFromPrefs(prefs, API.getInstance().gson))
    }

    /**
     * Each map is locked on itself in its getter, so the two caches do not block each other.
     */
    private val tripUnclassifiedEnumerators = HashMap<String, ServerPagedEnumerator<TripUnclassified>>()
    private val smartMatchEnumerators = HashMap<String, ServerPagedEnumerator<SmartMatch>>()

    /**
     * Count of the user's unclassified trips on the server; one per token, shared by all screens.
     */
    fun getTripUnclassifiedEnumerator(token: String): ServerPagedEnumerator<TripUnclassified> =
            synchronized(tripUnclassifiedEnumerators) {
                // Because getOrPut runs under the lock, two screens asking with one token, even at
                // the same time, get the same enumerator; another token gets its own.
                tripUnclassifiedEnumerators.getOrPut(token) {
                    // The request always fetches page 1.
                    ServerPagedEnumeratorImpl({ API.getInstance().apiService.getUnclassifiedTrips(token, 1) }, getConfig(this))
                }
            }

    fun getSmartMatchEnumerator(token: String): ServerPagedEnumerator<SmartMatch> =
            synchronized(smartMatchEnumerators) {
                smartMatchEnumerators.getOrPut(token) {
                    ServerPagedEnumeratorImpl({ API.getInstance().apiService.getSmartMatches(token, 1) }, getConfig(this))
                }
            }

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion's helpers that read app, such as realm and debugNotification,
        // work for the rest of onCreate.
        app = this
        // Realm must be initialised before getConfig builds a RealmConfiguration.
        Realm.init(this)
        getConfig(this)

        createNotificationChannels()
        // Registered on LocalBroadcastManager, so only in-process broadcasts reach it; adding the
        // default category lets intents that carry that category still match the filter.
        LocalBroadcastManager.getInstance(this).registerReceiver(RestartServiceReceiver(),
                IntentFilter(RestartServiceReceiver.ACTION_RESTART).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        // With no tree planted, Timber calls log nothing.
        if (BuildConfig.DEBUG || BuildConfig.LOGGING) {
            Timber.plant(Timber.DebugTree())
        }

        // use closes the Realm afterwards; with no current user nothing is set.
        getRealm(this).use { realm ->
            User.getCurrent(realm)?.let {
                BriretoCrashLogger.setUserIdentifier(it.id.toString())
                BriretoCrashLogger.setUserEmail(it.email)
            }
        }

        // Nothing else starts these after the app process starts, as RebootReceiver does after a
        // reboot.
        if (AutoTripService.isEnabled(this)) {
            BriretoDetectionRequester().requestActivityUpdates(this)
            autoTripGeofence.reRegisterActiveGeofence(this)
        }
    }

    private fun createNotificationChannels() {
        // Channels exist only from API 26; older versions post without them. Re-creating an
        // existing channel keeps its importance, so importance changes here reach only new
        // installs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_DEBUG, "Debug", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_UPLOAD, "Uploads", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_VOICE, getString(R.string.brireto_voice), NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_TRACKING, "Trip tracking", NotificationManager.IMPORTANCE_LOW))
        // This channel's id comes from a string resource rather than a constant.
        manager.createNotificationChannel(NotificationChannel(getString(R.string.server_channel_id), "Messages", NotificationManager.IMPORTANCE_DEFAULT))
    }

    companion object {
        private const val CHANNEL_DEBUG = "com.brireto.notification.channel.debug"
        private const val CHANNEL_UPLOAD = "com.brireto.notification.channel.upload"
        private const val CHANNEL_VOICE = "com.brireto.notification.channel.voice"
        private const val CHANNEL_TRACKING = "com.brireto.notification.channel.tracking"
        /**
         * One fixed id, so showing again replaces the tracking notification and hiding cancels it.
         */
        private const val TRACKING_NOTIFICATION_ID = 7301

        /**
         * Reading it before onCreate runs throws UninitializedPropertyAccessException.
         */
        private lateinit var app: BriretoApplication
        private var config: RealmConfiguration? = null

        fun instance(): BriretoApplication = app

        /**
         * A new Realm on the app's configuration; the caller closes it.
         */
        @JvmStatic
        fun getRealm(context: Context): Realm = Realm.getInstance(getConfig(context))

        /**
         * Same as getRealm, for code without a context.
         */
        @JvmStatic
        val realm: Realm
            get() = getRealm(app)

        /**
         * Synchronized so concurrent first calls build a single configuration that every Realm
         * then shares. Realm runs BriretoMigration when a stored file has a schema version below
         * 21.
         */
        @JvmStatic
        @Synchronized
        fun getConfig(context: Context): RealmConfiguration =
                config ?: RealmConfiguration.Builder()
                        .name("brireto.realm")
                        .schemaVersion(21)
                        .migration(BriretoMigration())
                        .build()
                        .also { config = it }

        @JvmStatic
        fun debugNotification(context: Context, title: String, text: String, id: Int) {
            // Posts only in debug builds; reusing an id replaces that notification.
            if (BuildConfig.DEBUG) notify(context, CHANNEL_DEBUG, title, text, id)
        }

        @JvmStatic
        fun debugNotification(title: String, text: String, id: Int) {
            debugNotification(app, title, text, id)
        }

        @JvmStatic
        fun debugInfoNotification(context: Context, title: String, text: String, id: Int) {
            // Same channel and debug-only gate as debugNotification.
            if (BuildConfig.DEBUG) notify(context, CHANNEL_DEBUG, title, text, id)
        }

        @JvmStatic
        fun voiceInfo(title: String, text: String, id: Int) {
            // Goes to the voice channel through the stored application, in debug builds only.
            if (BuildConfig.DEBUG) notify(app, CHANNEL_VOICE, title, text, id)
        }

        @JvmStatic
        fun showTrackingNotification(context: Context) {
            // Ongoing, so the user cannot swipe it away.
            val notification = NotificationCompat.Builder(context, CHANNEL_TRACKING)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.tripservice_tracking_text))
                    .setOngoing(true)
                    .build()
            notificationManager(context).notify(TRACKING_NOTIFICATION_ID, notification)
        }

        @JvmStatic
        fun hideTrackingNotification(context: Context) {
            notificationManager(context).cancel(TRACKING_NOTIFICATION_ID)
        }

        private fun notify(context: Context, channel: String, title: String, text: String, id: Int) {
            val notification = NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .build()
            // Big-text style lets the full text show when expanded; the collapsed view shows one
            // line.
            notificationManager(context).notify(id, notification)
        }

        private fun notificationManager(context: Context) =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}

/**
 * The application object behind any context.
 */
fun getBriretoApplication(context: Context): BriretoApplication =
        context.applicationContext as BriretoApplication

/**
 * JvmName avoids a clash, since this extension and the function above would both compile to a
 * static getBriretoApplication(Context). All three accessors cast the application context, which
 * fails if the app class is not BriretoApplication.
 */
@JvmName("briretoApplicationOf")
fun Context.getBriretoApplication(): BriretoApplication = getBriretoApplication(this)

val Context.briretoApplication: BriretoApplication
    /**
     * Renamed for the same clash, since the default getter name would also be
     * getBriretoApplication.
     */
    @JvmName("briretoApplication") get() = getBriretoApplication(this)
