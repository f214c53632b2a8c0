/*
 * Turns fused-location updates delivered to this IntentService into automatic trips. Each point is
 * checked against speed thresholds to start tracking, append points and decide when the trip ends,
 * with per-trip state held in CurrentTripProvider. A trip ends either through a stop intent or
 * when the provider reports it complete. Location updates are then removed through
 * BriretoLocationRemoverService, and the collected points become a TripUnclassified with distance,
 * addresses and compressed GPS points. A trip with a voice classification is converted to a Trip
 * and saved, with audio unless it is personal; otherwise the unclassified trip is saved
 * synchronously, falling back to saveLocal. Static helpers read the enable preference and report
 * whether an automatic, non-manual trip is being tracked.
 */
package com.brireto.trip.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.application.BriretoApplicationKt;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.datamanagers.TripDataManager;
import com.brireto.datamanagers.TripUnclassifiedDataManager;
import com.brireto.library.DistanceUtils;
import com.brireto.library.LatLngList;
import com.brireto.library.LatLngUtils;
import com.brireto.library.Logging;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.library.Utils;
import com.brireto.realm.Business;
import com.brireto.realm.Constants;
import com.brireto.realm.RouteBackReference;
import com.brireto.realm.Trip;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;
import com.brireto.taxbotvoice.AudioTransferState;
import com.brireto.trip.providers.AutoTripValuesProvider;
import com.brireto.trip.providers.CurrentTripProvider;

import io.realm.Realm;
import io.realm.exceptions.RealmError;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class AutoTripService extends IntentService {

    /**
     * Name of the private preferences file that holds the last location update time and the last
     * trip end point; it is separate from the default preferences where KEY_ENABLED lives.
     */
    public static final String AUTO_TRIP_PREFS = "com.brireto.trip.service.AUTO_TRIKP_PREFS";
    public static final String KEY_ENABLED = "com.brireto.AUTO_TRIP_KEY";
    private static final String LAST_LOCATION_KEY = "com.brireto.trip.service.LAST_LOCATION_KEY";
    public static final String ACTION_START_TRACKING = "com.brireto.START_TRACKING";
    public static final String ACTION_STOP_TRACKING = "com.brireto.trip.service.FINISH_TRACKING";
    public static final String ACTION_TRIP_FINISH = "com.brireto.trip.service.TRIP_SAVED";
    public static final String ACTION_TRACKING_FINISHED = "com.brireto.trip.service.TRACKING_FINISHED";
    public static final String LAST_LOCATION_UPDATE = "com.brireto.trip.service.LAST_UPDATE";
    public static final String IS_TRACKING = "com.brireto.trip.service.IS_TRACKING";
    public static final String IS_MANUAL = "com.brireto.trip.service.IS_MANUAL";
    public static final String EXTRA_VOICE_ID = "com.brireto.trip.service.EXTRA_VOICE_ID";
    public static final String LAST_VALID_TIME = "com.brireto.trip.service.LAST_VALID_TIME";
    public static final int PERSONAL_TRIP_RESOURCE = R.string.personal_description;
    public static final int TRANSCRIPTION_PENDING_RESOURCE = R.string.transcription_pending;
    /**
     * Speed at or above which a point starts a trip or, while tracking, refreshes the last valid
     * time; compared with the speed after conversion to mph.
     */
    private static final double REQUIRED_ACTIVE_TRACKING_SPEED = 15;  //mph
    /**
     * While tracking, points faster than this are appended, so a point between 5 and 15 mph is
     * kept but does not refresh the last valid time.
     */
    private static final double REQUIRED_APPEND_SPEED = 5; //mph
    /**
     * Used twice: handleLocationUpdate stops updates when no trip has started this long after the
     * request, and lastPointUpdateTimeout reports a stall after this long without a point.
     */
    private static final long LAST_UPDATE_TIMEOUT = 30000; //30 seconds

    /**
     * Keys inside the JSON object that saveLastTripLocation stores under LAST_LOCATION_KEY.
     */
    private static final String LATITUDE_KEY = "com.brireto.latitude";
    private static final String LONGITUDE_KEY = "com.brireto.longitude";

    /**
     * Reads the default shared preferences and returns false when the switch has never been
     * written.
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Writes only when the key is absent, so an earlier choice, including false, is kept.
     */
    public static void setEnabledIfUnset(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (!sharedPreferences.contains(KEY_ENABLED)) {
            setEnabled(context, enabled);
        }
    }

    public static boolean isAutoTrackPrefSet(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.contains(KEY_ENABLED);
    }

    public AutoTripService() {
        super("AutoTripService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
        } else if (intent.getAction() != null && intent.getAction().equals(ACTION_STOP_TRACKING)) {
            String msg = "!!! Tracking: Ended because of a finish tracking intent."
                    + " time: " + Calendar.getInstance().toString();
            Logging.log(msg);

            performAutoTripSave(getSharedPreferences(AUTO_TRIP_PREFS, MODE_PRIVATE));
        } else {
            // Any other intent is treated as a location delivery; extractResult gives null when
            // the intent carries no LocationResult, and then nothing happens.
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null) {
                List<Location> locations = result.getLocations();
                if (!locations.isEmpty()) {
                    // Handle only the first location update, drop the rest if present.
                    Location location = locations.get(0);
                    handleLocationUpdate(location);
                }
            }
        }
    }

    /**
     * Runs the tracking state machine for one point. When idle and below 15 mph, updates are
     * stopped once 30 s have passed since the request. The first point at or above 15 mph starts a
     * trip. While tracking, points over 5 mph are appended and a slower point may end the trip.
     * For example, a 10 mph point during a trip is appended, does not refresh the last valid time
     * and triggers the completion check. The provider is opened per call and cleaned up in
     * finally.
     */
    private void handleLocationUpdate(Location location) {
        Calendar trackTime = Calendar.getInstance();
        System.out.println("Location update " + location);
        SharedPreferences prefs = getSharedPreferences(AUTO_TRIP_PREFS, MODE_PRIVATE);
        CurrentTripProvider tripProvider = null;

        // Opening the provider can throw a RealmError; updates are stopped and a notification is
        // posted before the error is rethrown out of onHandleIntent.
        try {
            tripProvider = new CurrentTripProvider(this, BriretoApplication.Companion.getConfig(this));
        } catch (RealmError error) {
            stopUpdates();
            BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Realm networkError in AutoTripService");
            BriretoCrashLogger.INSTANCE.logException(error);
            if (tripProvider != null) {
                tripProvider.cleanUp();
            }

            BriretoApplication.debugInfoNotification(this, getResources().getString(R.string.tracking_error), getResources().getString(R.string.tracking_unable_to_open_realm), UUID.randomUUID().hashCode());
            throw error;
        }

        try {
            if (location != null) {

                // Recorded before any filtering, so points ignored or dropped below still mark the
                // latest delivery time.
                prefs.edit().putLong(LAST_LOCATION_UPDATE, location.getTime()).apply();

                // Ignore updates shortly after the auto trip updates were requested
                if (System.currentTimeMillis() - tripProvider.getAutoTripStart() < 6000) {
                    long autoStart = tripProvider.getAutoTripStart();
                    long difference = System.currentTimeMillis() - autoStart;
                    return;
                }

                tripProvider.setManual(false);
                // m/s to mph
                double speed = location.getSpeed() * 2.2369362920544;

                // Runs before the start check, so on the point that starts a trip isTracking is
                // still false here and that point is appended only once, inside the start branch.
                if (tripProvider.isTracking() && speed > REQUIRED_APPEND_SPEED) {
                    tripProvider.appendLocation(location);
                }

                if (speed >= REQUIRED_ACTIVE_TRACKING_SPEED) {

                    if (!tripProvider.isTracking()) {
                        String msg = "!!! Tracking: Started: " + trackTime.getTime().toString();
                        Logging.log(msg);

                        // The starting point is appended here because the append above was skipped
                        // while not tracking; the trip start uses wall-clock time, while the last
                        // valid time uses the fix time.
                        tripProvider.startTracking();
                        tripProvider.appendLocation(location);
                        tripProvider.setTripStartTime(System.currentTimeMillis());
                        tripProvider.setLastValidTime(location.getTime());
                        showNotification();
                        sendLocalBroadcast(ACTION_START_TRACKING, null);
                    } else {
                        // A fast point during a trip only refreshes the last valid time; the point
                        // itself was already appended above because it is over 5 mph.
                        tripProvider.setLastValidTime(location.getTime());
                    }

                } else if (tripProvider.isTracking()) {
                    // For a slower point during a trip, the provider decides from the fix time
                    // whether the trip is over.
                    if (tripProvider.shouldCompleteAutoTrip(location.getTime())) {
                        String msg = "!!! Tracking: Ended: " + trackTime.getTime().toString();
                        Logging.log(msg);

                        performAutoTripSave(prefs);
                    }

                } else {
                    // Don't store this point. It was too slow.
                    long autoStart = tripProvider.getAutoTripStart();

                    // For example, a request at t = 0 and a 3 mph point arriving at t = 31 s gives
                    // 31 000 > 30 000, so updates stop without a trip.
                    if (System.currentTimeMillis() - autoStart > LAST_UPDATE_TIMEOUT) {
                        String msg = ("Service timeout, stop updates: " + trackTime.getTime().toString());
                        Logging.log(msg);
                        Log.e("Service Timeout", "Stop updates");
                        stopUpdates();
                    }
                }
            }
        } catch (RealmError error) {
            // if we get an error, we don't want to continue tracking.
            stopUpdates();
            BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Realm networkError in AutoTripService");
            BriretoCrashLogger.INSTANCE.logException(error);

            if (tripProvider != null) {
                tripProvider.cleanUp();
            }
            BriretoApplication.debugInfoNotification(this, getResources().getString(R.string.tracking_error), getResources().getString(R.string.tracking_unable_to_open_realm), UUID.randomUUID().hashCode());
            // Rethrown after cleanup and notification so the failure still leaves onHandleIntent.
            throw error;
        } finally {
            // Runs on every exit, including the early return inside the six-second start window.
            if (tripProvider != null) {
                tripProvider.cleanUp();
            }
        }
    }

    private void showNotification() {
        // On API 26 and above nothing is shown here; BriretoLocationRequesterService starts
        // AutoTripForegroundService with startForegroundService on those versions.
        if (Build.VERSION.SDK_INT < 26) {
            BriretoApplication.showTrackingNotification(this);
        }
    }

    private void hideNotification() {
        if (Build.VERSION.SDK_INT < 26) {
            BriretoApplication.hideTrackingNotification(this);
        }
    }

    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private void sendLocalBroadcast(String action, Bundle args) {
        Intent intent = new Intent(action);
        if (args != null) {
            intent.putExtras(args);
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ends a trip in a fixed order: hide the notification, stop tracking, remove updates, save,
     * then broadcast. Because stopUpdates broadcasts ACTION_TRACKING_FINISHED, listeners receive
     * that before ACTION_TRIP_FINISH.
     */
    private void performAutoTripSave(SharedPreferences prefs) {
        hideNotification();

        CurrentTripProvider tripProvider = new CurrentTripProvider(this, BriretoApplication.Companion.getConfig(this));
        tripProvider.stopTracking();
        stopUpdates();
        saveAutoTrip(tripProvider, prefs);
        // Sent whether or not a trip was stored, so the foreground service always stops.
        sendLocalBroadcast(ACTION_TRIP_FINISH, null);
        tripProvider.cleanUp();
    }

    /**
     * Builds and saves a trip from the provider's points. With no points nothing is saved. With no
     * current user, an exception is logged and nothing is saved. With one point, only that point
     * is stored as the last trip location. With two or more points, segment distances are summed
     * and a trip of 0.3 mi or less is dropped.
     */
    private void saveAutoTrip(CurrentTripProvider tripProvider, SharedPreferences prefs) {
        // The broken-bond notification is shown whether or not a trip ends up being saved.
        if(((BriretoApplication) getApplication()).getVoiceManager().hasBrokenBond()) {
            showBrokenBondNotification();
        }

        // The stored end point is read before finishTrip and is later passed to
        // Utils.addRouteBack.
        LatLng lastEndPoint = tripProvider.getLastEndpoint();
        LatLngList latLngList = tripProvider.finishTrip();
        if (latLngList.size() == 0) {
            String msg = "Trip: Not saving the trip because it has no points.";
            Logging.log(msg);
            return;
        }

        // Every return path below closes this Realm: the early returns and the unclassified branch
        // close it here, and the classified branch closes it in saveClassifiedTrip.
        Realm realm = BriretoApplication.getRealm(this);
        if (User.getCurrent(realm) == null) {
            BriretoCrashLogger.INSTANCE.logException(new RuntimeException("User is null in AutoTripService.java saveAutoTrip function."));
            realm.close();
            return;
        }


        // Stored even when the trip is later dropped as too short.
        LatLng lastLocation = latLngList.get(latLngList.size() - 1);

        // Store the last location of the trip
        saveLastTripLocation(lastLocation, prefs);

        if (latLngList.size() > 1) {
            // Create a trip object from the list of points.
            double distance = 0.0;
            LatLng first = latLngList.get(0);
            LatLng last = first;
            // Sums consecutive segment lengths in km; for example, points A, B and C give d(A,B) +
            // d(B,C), and last ends as C.
            for (int i = 1; i < latLngList.size(); i++) {
                last = latLngList.get(i);
                distance += LatLngUtils.getDistanceInKm(latLngList.get(i - 1), latLngList.get(i));
            }

            // The threshold is in miles; for example 0.4 km ≈ 0.25 mi, which is at or below 0.3,
            // so the trip is dropped.
            distance = DistanceUtils.kmToMi(distance);
            final double distanceOnWhichToCancel = .3;
            if (distance <= distanceOnWhichToCancel) {
                String msg = "Trip: Not saving the trip because it was too short. "
                        + " Distance: " + distance + " mi Threshold: .3 mi";
                Logging.log(msg);
                realm.close();
                return;
            }

            // The distance set here is replaced by latLngList.getDistance() in both route-back
            // branches, and the created value is replaced at the end, so these early values matter
            // only until then.
            TripUnclassified trip = new TripUnclassified();
            trip.setDescription(tripProvider.getDescription());
            trip.setDistance(distance);
            trip.setCreated((TripUnclassified.formatTripDateString(Calendar.getInstance().getTime())));
            // Start and end addresses come from the first and last points through
            // Utils.addressFromLocation; they stay "Unknown" only when first is null.
            Geocoder geocoder = new Geocoder(this);
            String startAddress = "Unknown";
            String endAddress = "Unknown";
            if (first != null) {
                double lat1 = first.latitude;
                double lon1 = first.longitude;
                double lat2 = last.latitude;
                double lon2 = last.longitude;
                LatLng firstLatLng = new LatLng(lat1, lon1);
                LatLng lastLatLng = new LatLng(lat2, lon2);
                startAddress = Utils.addressFromLocation(firstLatLng, geocoder);
                endAddress = Utils.addressFromLocation(lastLatLng, geocoder);
            }
            trip.setStartingAddress(startAddress);
            trip.setEndingAddress(endAddress);

            trip.setFlags(Constants.FLAG_DIRTY);

            // The created string comes from the provider's trip start time; if either caught
            // exception is thrown, the current time is used instead.
            String tripCreatedString;
            try {
                Date tripCreatedDate = new Date(tripProvider.getTripStartTime());
                tripCreatedString = TripUnclassified.formatTripCreatedString(tripCreatedDate);
            } catch (ArrayIndexOutOfBoundsException e) {
                tripCreatedString = TripUnclassified.formatTripCreatedString(Calendar.getInstance().getTime());
            } catch (NullPointerException except) {
                tripCreatedString = TripUnclassified.formatTripCreatedString(Calendar.getInstance().getTime());
            }

            // When addRouteBack returns false and there is an earlier end point and a non-empty
            // created string, a RouteBackReference with that point and time is written in its own
            // transaction; only the other branch attaches the points through
            // TripUnclassified.setGpsPoints.
            boolean routeBackAdded = Utils.addRouteBack(lastEndPoint, latLngList, this);
            if (!routeBackAdded && lastEndPoint != null && tripCreatedString != null && !tripCreatedString.isEmpty()) { // Trip does not represent a route back
                RouteBackReference routeBackReference = new RouteBackReference();
                routeBackReference.setRouteBackLat(lastEndPoint.latitude);
                routeBackReference.setRouteBackLong(lastEndPoint.longitude);
                routeBackReference.setCreated(tripCreatedString);
                //SET THE DISTANCE TO THE TOTAL DISTANCE CALCULATED
                trip.setDistance(latLngList.getDistance());

                realm.beginTransaction();
                realm.copyToRealm(routeBackReference);
                realm.commitTransaction();
            } else {
                trip.setDistance(latLngList.getDistance());
                TripUnclassified.setGpsPoints(trip, latLngList);
            }
            // Both branches store the compressed point string.
            trip.setGps_points(latLngList.toCompressedString());
            trip.setCreated(tripCreatedString);


            // The classification is stored as an ordinal of AudioTransferState.Classification; any
            // value other than UNKNOWN takes the classified path, which converts the trip to a
            // Trip.
            if(tripProvider.getVoiceClassification() != AudioTransferState.Classification.UNKNOWN.ordinal()) {
                debugNotification("Voice Classification Present", "Saving classified trip.");

                saveClassifiedTrip(trip, tripProvider, realm);
            } else {
                debugNotification("Unclassified Trip", "Saving unclassified trip.");
                TripUnclassifiedDataManager dm = new TripUnclassifiedDataManager(this, realm);
                // A failed synchronous save falls back to saveLocal.
                if(!dm.saveSynchronous(trip)) {
                    dm.saveLocal(trip);
                }

                realm.close();
                tripProvider.cleanUp();
            }
            // Reached only for trips that passed the distance check, classified or not.
            setGeofence();
        } else {
            realm.close();
        }

    }

    private void setGeofence() {
        BriretoApplication.Companion.instance().getAutoTripGeofence()
                .addGeofenceAtLastKnownLocation(BriretoApplication.Companion.instance());
    }

    private void debugNotification(final String title, final String text) {
        // Each call uses a random id from a UUID hash, so debug notifications do not replace one
        // another.
        int id = UUID.randomUUID().hashCode();

        id = UUID.randomUUID().hashCode();
        BriretoApplication.debugNotification(this, title, text, id);
    }

    /**
     * A fixed id, so a new broken-bond notification replaces the previous one instead of adding
     * another.
     */
    private static final int BROKEN_BOND_ID = 5315;
    private static final int BROKEN_BOND_REQUEST_CODE = 0x008D;

    private void showBrokenBondNotification() {
        Resources res = getResources();
        String title = res.getString(R.string.title_notification_broken_bond);
        String msg = res.getString(R.string.notification_broken_bond);

        Intent mainAppIntent = new Intent(this, BaseViewContainerActivity.class);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and updates
        // its extras.
        PendingIntent mainAppPendingIntent = PendingIntent.getActivity(this, BROKEN_BOND_REQUEST_CODE, mainAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "com.brireto.notification.channel.voice")
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(mainAppPendingIntent)
                        .setSmallIcon(R.drawable.notification_icon);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(BROKEN_BOND_ID, builder.build());
    }

    /**
     * Converts the unclassified trip to a Trip with the default business and vehicle. The
     * description becomes the personal text for PERSONAL and the transcription-pending text for
     * any other known classification. This method also closes the Realm and cleans up the provider
     * on behalf of saveAutoTrip.
     */
    private void saveClassifiedTrip(final TripUnclassified tu, final CurrentTripProvider tripProvider, final Realm realm) {
        Business defBusiness = Variables.getCurrent(this).getDefaultBusiness().toBusiness();
        Vehicle defVehicle = Variables.getCurrent(this).getDefaultVehicle().toVehicle();

        boolean isPersonal = tripProvider.getVoiceClassification() == AudioTransferState.Classification.PERSONAL.ordinal();
        int resId = isPersonal ? PERSONAL_TRIP_RESOURCE : TRANSCRIPTION_PENDING_RESOURCE;

        String description = getResources().getString(resId);
        tu.setDescription(description);
        final Trip trip = Trip.makeTrip(tu, defBusiness, defVehicle, isPersonal);

        TripDataManager dm = new TripDataManager(this, realm);
        // The audio path is the voice audio directory, then the voice id, then ".wav".
        String audioUrl = BriretoApplicationKt.getBriretoApplication(this).getVoiceAudioPath() + "/" + tripProvider.getVoiceId() + ".wav";
        final File audioFile = new File(audioUrl);

        BriretoApplication.debugNotification(this, "Saved classified trip", "Saved trip, isPersonal" + isPersonal + " audio file exists " + audioFile.exists() + " " + audioUrl, UUID.randomUUID().hashCode());

        if (isPersonal) {
            // Personal trips are saved without audio.
            if(!dm.saveSynchronous(trip)) {
                dm.saveLocal(trip);
            }
        } else {
            saveClassifiedTripWithAudio(trip, dm, audioUrl, audioFile);
        }

        // Cleared after the save so the classification and description are not reused by the next
        // trip.
        tripProvider.resetClassification();
        tripProvider.resetDescription();

        realm.close();
        tripProvider.cleanUp();
    }

    /**
     * Reads the audio from the file if it exists; otherwise it takes the bytes held on
     * CurrentTripProvider and clears them. If the save with audio fails, the trip keeps the file
     * path and is saved locally; on success the file is deleted. An IOException while reading is
     * logged, and no save is attempted.
     */
    private void saveClassifiedTripWithAudio(Trip trip, TripDataManager dm, String audioUrl, File audioFile) {
        try {
            String fileName = audioFile.getName();

            byte[] bt;

            if (audioFile.exists()) {
                Log.d("VOICE DEVICE", "Audio file exists");
                try (BufferedSource source = Okio.buffer(Okio.source(audioFile))) {
                    bt = source.readByteArray();
                }
            } else {
                Log.d("VOICE DEVICE", "Audio file does not exist");
                // The bytes are held statically and cleared right after being read, so the same
                // audio is not attached to a later trip.
                bt = CurrentTripProvider.getAudioBytes();
                CurrentTripProvider.setAudioBytes(null);
            }

            if(!dm.saveTripWithAudio(trip, fileName, bt)) {
                trip.setAudio(audioUrl);
                dm.saveLocal(trip);
            } else {
                BriretoApplication.debugNotification(this, "Audio File", "Audio file was deleted " + audioFile.delete(), UUID.randomUUID().hashCode());
            }


        } catch (IOException e) {
            BriretoCrashLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Removal goes through BriretoLocationRemoverService, which rebuilds the PendingIntent that
     * delivered the updates.
     */
    private void stopUpdates() {
        // Receivers learn that tracking ended before the removal runs, which happens later in
        // another service.
        sendLocalBroadcast(ACTION_TRACKING_FINISHED, null);
        Intent serviceIntent = new Intent(this, BriretoLocationRemoverService.class);
        serviceIntent.setAction(BriretoLocationRemoverService.ACTION_REMOVE_AUTO_UPDATES);
        startService(serviceIntent);
    }

    /**
     * True only for a tracked trip that is not manual; a manual trip reports false.
     */
    public static boolean isTracking(Context context) {
        AutoTripValuesProvider valuesProvider = new AutoTripValuesProvider(context);
        boolean isTracking = valuesProvider.isTracking();
        if (isTracking) {
            isTracking = !valuesProvider.isManual();
        }
        return isTracking;
    }

    /**
     * True when an automatic trip is tracking and the last update is over 30 s old; for example, a
     * last update at 100 000 ms and now at 131 000 ms gives 31 000 > 30 000, so true.
     */
    public static boolean lastPointUpdateTimeout(Context context) {
        AutoTripValuesProvider valuesProvider = new AutoTripValuesProvider(context);
        long lastPointUpdate = valuesProvider.getLastUpdate();
        boolean lastUpdateTimeout = System.currentTimeMillis() - lastPointUpdate > LAST_UPDATE_TIMEOUT;

        boolean isTracking = valuesProvider.isTracking() && !valuesProvider.isManual();
        return isTracking && lastUpdateTimeout;
    }

    /**
     * Stores the point as a JSON string holding the latitude and longitude keys.
     */
    private void saveLastTripLocation(LatLng lastLocation, SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        Map<String, Object> locationMap = new HashMap<>();
        locationMap.put(LATITUDE_KEY, lastLocation.latitude);
        locationMap.put(LONGITUDE_KEY, lastLocation.longitude);
        JSONObject locationObject = new JSONObject(locationMap);
        edit.putString(LAST_LOCATION_KEY, locationObject.toString());

        // force sync
        edit.commit();
    }

}
