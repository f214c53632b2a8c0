/*
 * Holds one unclassified trip while the user assigns it a business, vehicle and purpose, starting
 * from the default business and vehicle in SettingsVariables and the trip's stored description.
 * When no description exists, the constructor subscribes to the supplied calendar-event stream;
 * the first event then either fills the purpose or only flags that events are available, depending
 * on whether the trip is already displayed in a list. Setters for purpose, business and vehicle
 * push each new value to an attached ClassifyTripPresenter, and getTrip turns the chosen values
 * into a Trip. Trips compare by id for equality and by date for ordering.
 */
package com.brireto.model;

import android.content.ContentUris;
import android.location.Location;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brireto.library.CalendarEvent;
import com.brireto.library.LatLngList;
import com.brireto.realm.Business;
import com.brireto.realm.FavoriteLocation;
import com.brireto.realm.Trip;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.Vehicle;
import com.brireto.ui.Classifiable;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ClassifiableTrip implements Classifiable, Comparable<ClassifiableTrip> {

    public static final String DEFAULT_PURPOSE = "";

    private ClassifyTripPresenter mViewListener;
    private List<CalendarEvent> events;

    /**
     * Identity of the trip; equals and hashCode use only this value.
     */
    private long mTripId = 0;

    private boolean onForm = false;
    private boolean selectedForMerge = false;
    /**
     * When set, isComplete returns false whatever values have been chosen.
     */
    private boolean overrideComplete = false;
    private boolean isPersonal = false;
    /**
     * Set once a calendar event arrives for a trip that is not shown in a list.
     */
    private boolean matchedEvents = false;

    private String mPurpose = DEFAULT_PURPOSE;
    private Business mBusiness;
    private Vehicle mVehicle;
    private final String endingAddress;
    private final String startingAddress;
    /**
     * Replaced by a favorite location's name in setDisplayFavoriteLocations; null until something
     * sets it.
     */
    private String startingAddressDisplay;
    private String endingAddressDisplay;

    private final LatLngList mPoints;


    private final double distance;
    private final String potentialDeduction;
    private final Date date;

    /**
     * Copies the defaults into new Business and Vehicle objects rather than sharing them. No
     * listener is attached yet, so the setters called here notify nobody.
     */
    public ClassifiableTrip(TripUnclassified trip, SettingsVariables variables, Observable<List<CalendarEvent>> eventObservable, boolean displayInList) {
        mTripId = trip.getId();


        final DefaultBusiness defaultBusiness = variables.getDefaultBusiness();
        final DefaultVehicle defaultVehicle = variables.getDefaultVehicle();

        Business business = new Business();
        business.setId(defaultBusiness.getId());
        business.setName(defaultBusiness.getName());
        business.setFlags(defaultBusiness.getFlags());

        Vehicle vehicle = new Vehicle();
        vehicle.setId(defaultVehicle.getId());
        vehicle.setFlags(defaultVehicle.getFlags());
        vehicle.setName(defaultVehicle.getName());

        setmBusiness(business);
        setmVehicle(vehicle);

        setPurpose(trip.getDescription());

        endingAddress = trip.getEndingAddress();
        startingAddress = trip.getStartingAddress();
        mPoints = TripUnclassified.getGpsPoints(trip);
        distance = trip.getDistance();
        potentialDeduction = TripUnclassified.getPotentialDeductionString(trip);
        date = TripUnclassified.getDate(trip);

        Calendar startRange = Calendar.getInstance();
        startRange.setTime(date);
        startRange.add(Calendar.MINUTE, -30);

        Calendar endRange = Calendar.getInstance();
        endRange.setTime(date);
        endRange.add(Calendar.MINUTE, 30);

        long startMillis = startRange.getTimeInMillis();
        long endMillis = endRange.getTimeInMillis();
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(eventsUriBuilder, startMillis);
        ContentUris.appendId(eventsUriBuilder, endMillis);

        // Events are looked up only when the trip has no description; the stream runs on a new
        // thread and delivers on the main thread, where the presenter may update views.
        if (getPurpose() == null || getPurpose().isEmpty()) {

            EventObserver observer = new EventObserver(this, displayInList);

            eventObservable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(observer);
        }
    }

    /**
     * Matches the first and last GPS points each to their nearest favorite location; a match
     * closer than 200 meters replaces the display name. For example, a start 150 m from a favorite
     * named Office shows Office, while 250 m leaves the display unchanged. Trips with fewer than
     * two points are left as they are.
     */
    public void setDisplayFavoriteLocations(List<? extends FavoriteLocation> favoriteLocations) {

        if (mPoints.size() >= 2) {
            LatLng startLatLng = mPoints.get(0);
            LatLng endLatLng = mPoints.get(mPoints.size() - 1);

            FavoriteLocation closestStart = null;
            float closestStartDist = Float.MAX_VALUE;


            FavoriteLocation closestEnd = null;
            float closestEndDist = Float.MAX_VALUE;

            // Reused output buffer; distanceBetween writes the distance in meters to index 0.
            float[] results = new float[1];
            for (FavoriteLocation favLoc : favoriteLocations) {
                Location.distanceBetween(favLoc.getLatitude(), favLoc.getLongitude(), startLatLng.latitude, startLatLng.longitude, results);
                if (results[0] < closestStartDist) {
                    closestStartDist = results[0];
                    closestStart = favLoc;
                }
                Location.distanceBetween(favLoc.getLatitude(), favLoc.getLongitude(), endLatLng.latitude, endLatLng.longitude, results);
                if (results[0] < closestEndDist) {
                    closestEndDist = results[0];
                    closestEnd = favLoc;
                }
            }

            final float maxMetersAway = 200;
            if (closestStart != null && closestStartDist < maxMetersAway) {
                startingAddressDisplay = closestStart.getName();
            }
            if (closestEnd != null && closestEndDist < maxMetersAway) {
                endingAddressDisplay = closestEnd.getName();
            }
        }

    }

    public boolean hasMatchedEvents() {
        return matchedEvents;
    }

    public String getStartingAddressDisplay() {
        return startingAddressDisplay;
    }

    public void setStartingAddressDisplay(String startingAddressDisplay) {
        this.startingAddressDisplay = startingAddressDisplay;
    }

    public String getEndingAddressDisplay() {
        return endingAddressDisplay;
    }

    public void setEndingAddressDisplay(String endingAddressDisplay) {
        this.endingAddressDisplay = endingAddressDisplay;
    }

    /**
     * Holds the trip weakly so a pending calendar query does not keep a discarded trip alive;
     * events arriving after the trip is collected are dropped.
     */
    private static class EventObserver implements Observer<List<CalendarEvent>> {

        WeakReference<ClassifiableTrip> tripRef;
        private Disposable disposable;
        private final boolean inList;

        public EventObserver(ClassifiableTrip trip, boolean inListAlready) {
            tripRef = new WeakReference<>(trip);
            inList = inListAlready;
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            this.disposable = disposable;
        }

        @Override
        public void onNext(List<CalendarEvent> events) {
            // Only the first event is used, and an empty list does nothing.
            if (tripRef.get() != null && events.size() > 0) {
                if (inList) {
                    tripRef.get().setPurpose(events.get(0));
                } else {
                    tripRef.get().notifyEventsAvailable();
                }
            }
        }

        /**
         * Errors are ignored, leaving the purpose and matchedEvents unchanged.
         */
        @Override
        public void onError(Throwable e) {
        }

        /**
         * Disposes the subscription and drops the trip reference once the stream finishes.
         */
        @Override
        public void onComplete() {
            if (disposable != null) {
                disposable.dispose();
            }

            tripRef.clear();
        }
    }

    private void notifyEventsAvailable() {
        matchedEvents = true;
        if (mViewListener != null) {
            mViewListener.eventsAvailable();
        }
    }

    public void setViewListener(ClassifyTripPresenter listener) {
        mViewListener = listener;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassifiableTrip && mTripId == ((ClassifiableTrip) other).getTripId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, consistent with equals
        // comparing ids.
        return (int) (mTripId ^ (mTripId >>> 32));
    }

    @Override
    public boolean isComplete() {
        // Needs a business, a vehicle, a non-empty purpose, and no override.
        return !overrideComplete && mBusiness != null && mVehicle != null && mPurpose != null && !mPurpose.isEmpty();
    }

    public void setOverrideComplete(boolean overrideComplete) {
        this.overrideComplete = overrideComplete;
    }

    @Override
    public boolean isOnForm() {
        return onForm;
    }

    @Override
    public void setOnForm(boolean onForm) {
        this.onForm = onForm;
    }

    public boolean isSelectedForMerge() {
        return selectedForMerge;
    }

    public void setSelectedForMerge(boolean selectedForMerge) {
        this.selectedForMerge = selectedForMerge;
    }

    public long getTripId() {
        return mTripId;
    }

    public Vehicle getmVehicle() {
        return mVehicle;
    }

    /**
     * The presenter is told of every change, null included.
     */
    public void setmVehicle(Vehicle mVehicle) {
        this.mVehicle = mVehicle;
        if (mViewListener != null) {
            mViewListener.updateVehicle(mVehicle);
        }
    }

    public Business getmBusiness() {
        return mBusiness;
    }

    public void setmBusiness(Business mBusiness) {
        this.mBusiness = mBusiness;
        if (mViewListener != null) {
            mViewListener.updateBusiness(mBusiness);
        }
    }

    public Date getDate() {
        return date;
    }

    public String getStartingAddress() {
        return startingAddress;
    }

    public String getEndingAddress() {
        return endingAddress;
    }

    /**
     * Returns DEFAULT_PURPOSE instead of null.
     */
    public String getPurpose() {
        return mPurpose != null ? mPurpose : DEFAULT_PURPOSE;
    }

    public void setPurpose(CalendarEvent calendarEvent) {
        setPurpose(calendarEvent.getTitle());
    }

    /**
     * Stores the value as given, null included, and forwards it to the presenter.
     */
    public void setPurpose(String purpose) {
        mPurpose = purpose;
        if (mViewListener != null) {
            mViewListener.updatePurpose(purpose);
        }
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    public void setPersonal(boolean personal) {
        isPersonal = personal;
    }

    private CalendarEvent getTopEvent() {
        if (events.isEmpty()) {
            return new CalendarEvent("", Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), false);
        } else {
            return events.get(0);
        }
    }

    public interface ClassifyTripPresenter {
        void updatePurpose(String purpose);

        void updateVehicle(Vehicle vehicle);

        void updateBusiness(Business business);

        void eventsAvailable();
    }

    /**
     * Bounds are computed lazily for each subscriber and include every GPS point.
     */
    public Observable<LatLngBounds> getLatLngBoundsObs() {
        return Observable.create(s -> {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng latLng : getPoints()) {
                boundsBuilder.include(latLng);
            }
            s.onNext(boundsBuilder.build());
            s.onComplete();
        });
    }

    public LatLngList getPoints(){
        return mPoints;
    }

    public double getDistance() {
        return distance;
    }

    public String getPotentialDeduction() {
        return potentialDeduction;
    }

    /**
     * Uses the raw purpose field, so a null purpose reaches the Trip as null rather than as
     * DEFAULT_PURPOSE.
     */
    public Trip getTrip(TripUnclassified tripUnclassified) {
        Trip trip = Trip.makeTrip(tripUnclassified, getmBusiness(), getmVehicle(), isPersonal);
        trip.setDescription(mPurpose);
        return trip;
    }

    @Override
    public int compareTo(ClassifiableTrip other) {
        // Negating the date order sorts newest first: a later trip compares as smaller.
        return getDate().compareTo(other.getDate()) * -1;
    }

    /**
     * True when no purpose is set; since getPurpose replaces null with the default, this amounts
     * to an empty-string check.
     */
    public boolean personalNullOrEmpty() {
        return getPurpose() == null || getPurpose().isEmpty();
    }

    /**
     * Both null counts as the same, exactly one null as different; otherwise the business ids must
     * match.
     */
    public boolean hasSameBusiness(ClassifiableTrip item2) {


        if (getmBusiness() == null &&
                item2.getmBusiness() == null) {
            return true;

        } else if (getmBusiness() != null && item2.getmBusiness() != null) {
            if (getmBusiness().getId() != item2.getmBusiness().getId()) {

                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same null and id rules as hasSameBusiness, applied to vehicles.
     */
    public boolean hasSameVehicle(ClassifiableTrip item2) {

        if (getmVehicle() == null &&
                item2.getmVehicle() == null) {
            return true;
        } else if (getmVehicle() != null && item2.getmVehicle() != null) {
            if (getmVehicle().getId() != item2.getmVehicle().getId()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * False when this trip has no starting address, even if the other trip also has none.
     */
    public boolean sameStartAddress(ClassifiableTrip item2) {
        return getStartingAddress() != null &&
                getStartingAddress().equals(item2.getStartingAddress());
    }

    public boolean sameEndAddress(ClassifiableTrip item2) {
        return getEndingAddress() != null &&
                getEndingAddress().equals(item2.getEndingAddress());
    }

    /**
     * Uses exact Date equality, so trips a millisecond apart do not count as the same date.
     */
    public boolean sameDate(ClassifiableTrip item2) {
        return getDate() != null &&
                getDate().equals(item2.getDate());
    }
}
