/*
 * Shows one unclassified trip with its date, its distance and potential deduction, its start and
 * end addresses, a route map and merge and delete controls, and saves it as a classified trip.
 * ClassifyTripForm sets the listener and then calls initializeView with the ClassifiableTrip and
 * the data manager, and save, delete and merge changes are reported back through
 * ClassifyTripListener. The map loads asynchronously into a BehaviorSubject, so the route is drawn
 * whether the map arrives before or after initializeView subscribes. save writes the new Trip
 * first, and only when that succeeds does it delete the unclassified record and notify the
 * listener.
 */
package com.brireto.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brireto.R;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.TripDataManager;
import com.brireto.datamanagers.TripUnclassifiedDataManager;
import com.brireto.model.ClassifiableTrip;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Trip;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.Variables;
import com.brireto.ui.DateBlockView;
import com.brireto.ui.MergeButton;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ClassifyTripView extends FrameLayout {
    public static final long MILLISECONDS_HALF_HOUR = 1000 * 60 * 30;

    /**
     * Public so the hosting form can attach its save actions to these buttons.
     */
    public LinearLayout charityButton;
    public LinearLayout medicalButton;
    public LinearLayout personalButton;
    public LinearLayout businessButton;

    MapView mapView;
    /**
     * Set when getMapAsync delivers the map and null until then, which is why cleanUpMap checks
     * it.
     */
    public GoogleMap googleMap;

    TripDistanceBlock distanceBlock;
    DateBlockView dateBlock;
    LinearLayout tripInfoLayout;
    TextView endAddress;
    TextView startAddress;
    ImageButton tripDeleteButton;
    MergeButton mergeButton;

    LinearLayout classificationLayout;

    private ClassifiableTrip classifiableTrip;
    private TripUnclassifiedDataManager tripDataManager;

    ClassifyTripListener tripListener;

    /**
     * Guards against double saves. It is reset only on error, so after a successful save this view
     * will not save again.
     */
    private boolean saving = false;
    /**
     * Keeps the latest loaded map and replays it to each new subscriber, so a subscription made
     * before or after loading receives it.
     */
    private final BehaviorSubject<GoogleMap> mapSubj = BehaviorSubject.create();

    private boolean isListMode = true;

    /**
     * The last step of save, run when the delete of the unclassified trip completes. On error,
     * saving is reset so the user can try again.
     */
    private final ActionListener<Void> saveActionListener = new ActionListener<Void>() {
        @Override
        public void onSuccess(Void item) {
            if (tripListener != null) tripListener.onTripSaved(classifiableTrip);
        }

        @Override
        public void onError(String description, int errorCode) {
            saving = false;
            Toast.makeText(getContext(), errorCode, Toast.LENGTH_LONG).show();
        }
    };

    public ClassifyTripView(Context context) {
        super(context);

        inflate(context, R.layout.trip_unclassified_calculated, this);
        setupViewVariables();

        mergeButton = findViewById(R.id.auto_trip_merge_checkbox);
        // The views must be looked up first, because the map setup and the listeners use mapView
        // and mergeButton.
        initializeFormMap(mapView);
        listenForMergeChanges();
        setupClickListeners();
    }

    public ClassifyTripView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.trip_unclassified_calculated, this);
        setupViewVariables();

        mergeButton = findViewById(R.id.auto_trip_merge_checkbox);
        initializeFormMap(mapView);
        listenForMergeChanges();
        setupClickListeners();
    }

    private void setupViewVariables() {
        dateBlock = findViewById(R.id.auto_trip_date);
        distanceBlock = findViewById(R.id.auto_trip_distance_block);
        tripInfoLayout = findViewById(R.id.auto_trip_info_layout);
        mapView = findViewById(R.id.auto_trip_map);
        startAddress = findViewById(R.id.trip_display_starting_address);
        endAddress = findViewById(R.id.auto_trip_ending_address);
        tripDeleteButton = findViewById(R.id.auto_trip_delete);

        classificationLayout = findViewById(R.id.classification_layout);

        charityButton = findViewById(R.id.charity_button);
        medicalButton = findViewById(R.id.medical_button);
        personalButton = findViewById(R.id.personal_button);
        businessButton = findViewById(R.id.business_button);

        mergeButton = findViewById(R.id.auto_trip_merge_checkbox);
    }

    private void setupClickListeners() {
        findViewById(R.id.auto_trip_delete).setOnClickListener(this::onAutoTripDelete);
        findViewById(R.id.auto_trip_merge_checkbox).setOnClickListener(this::onMergeClicked);
    }

    public interface ClassifyTripListener {
        void onCancel();
        void onTripSaved(ClassifiableTrip classifiableTrip);

        void onBusinessClicked(ClassifiableTrip trip);
        void onVehicleClicked(ClassifiableTrip trip);
        void onPurposeClicked(ClassifiableTrip trip);
        void onPurposeEventClicked(ClassifiableTrip trip);

        void onDelete(ClassifiableTrip trip);
        void onMergeChecked(boolean checked, long tripID);
        void onListCalendarClicked(ClassifiableTrip auto_trip);
    }

    public void setTripListener(ClassifyTripListener listener) {
        this.tripListener = listener;
    }

    /**
     * Must run before any merge change or delete reaches this view, because classifiableTrip and
     * tripDataManager stay null until they are set here.
     */
    public void initializeView(final ClassifiableTrip classifiableTrip, final TripUnclassifiedDataManager tripDataManager) {
        this.classifiableTrip = classifiableTrip;
        this.tripDataManager = tripDataManager;

        listMode();
        this.setClipChildren(true);

        SettingsVariables settingsVariables = Variables.getCurrent(getContext());

        System.out.println("This is the classified view, my guy");
        // The distance block is hidden unless the cash unit is exactly "USD". INVISIBLE keeps its
        // space in the layout.
        boolean isUsd = settingsVariables.getCash_unit().equals("USD");
        String distance = Variables.getDistanceString(settingsVariables, classifiableTrip.getDistance());
        String distanceUnit = Variables.getPrettyDistanceUnitShort(settingsVariables, getContext());

        distanceBlock.setInListMode(true);

        distanceBlock.setSavingsText(classifiableTrip.getPotentialDeduction());
        distanceBlock.setDistance(distance, distanceUnit);
        if (!isUsd) {
            distanceBlock.setVisibility(INVISIBLE);
        }


        dateBlock.setWithTime(classifiableTrip.getDate());

        // The display address is preferred, and the raw address is used only when the display
        // address is null. An empty display string is therefore still shown.
        String startAddress = classifiableTrip.getStartingAddressDisplay();
        if (startAddress == null) startAddress = classifiableTrip.getStartingAddress();
        this.startAddress.setText(String.format(getResources().getString(R.string.starting_string), startAddress));

        String endAddress = classifiableTrip.getEndingAddressDisplay();
        if (endAddress == null) endAddress = classifiableTrip.getEndingAddress();
        this.endAddress.setText(String.format(getResources().getString(R.string.ending_string), endAddress));

        mergeButton.setChecked(classifiableTrip.isSelectedForMerge());

        // Each call subscribes a new MapSubscriber. An already loaded map is replayed at once;
        // otherwise drawing waits for the map to arrive.
        mapSubj.filter(this::mapNotNull)
                .subscribeOn(AndroidSchedulers.mainThread())
                .safeSubscribe(new MapSubscriber(this));
    }

    public void onMergeClicked(View view) {
        System.out.println("### onMergeClicked");
        MergeButton mergeButton = (MergeButton) view;
        boolean checked = !Boolean.valueOf(mergeButton.isChecked());
        mergeButton.setChecked(checked);
    }

    public void onAutoTripDelete(View view) {
        if (tripListener != null) {
            tripListener.onDelete(classifiableTrip);
        }
    }

    public void resumeMap() {
        mapView.onResume();
    }

    public void cleanUpMap() {
        // Acts only once the map has loaded. The map is cleared and set to MAP_TYPE_NONE to drop
        // drawn overlays and the base map before the MapView is paused.
        if (googleMap != null) {
            googleMap.clear();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mapView.onPause();
        }
    }

    private void initializeFormMap(MapView mapView) {
        // A MapView's lifecycle must begin with onCreate before getMapAsync. Passing null means
        // there is no saved state.
        mapView.onCreate(null);
        mapView.setClickable(false);
        mapView.getMapAsync(googleMap -> {
            this.googleMap = googleMap;
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Publishing the map to the subject lets any current or later subscription from
            // initializeView draw the route.
            mapSubj.onNext(this.googleMap);
        });
    }

    public void listMode() {

        isListMode = true;

        mergeButton.setVisibility(VISIBLE);
        tripDeleteButton.setVisibility(VISIBLE);
    }

    /**
     * Saves the trip as the list does: the classified trip first, then the unclassified one is
     * deleted and the listener told.
     */
    public void save(boolean personal) {
        // While a save is in progress, further taps are ignored.
        if (saving) return;
        saving = true;
        Trip trip = Trip.makeTrip(classifiableTrip, getUnclassifiedTrip(), personal);
        // The context must be the ViewContainer, whose Realm the trip manager writes to. Any other
        // context causes a ClassCastException here.
        new TripDataManager(getContext(), ((ViewContainer) getContext()).getRealm()).save(trip, new ActionListener<Trip>() {
            @Override
            public void onSuccess(Trip saved) {
                // The unclassified trip is deleted only after the classified trip has been stored,
                // so a failed save leaves the original record in place.
                tripDataManager.delete(classifiableTrip.getTripId(), saveActionListener);
            }

            @Override
            public void onError(String description, int errorCode) {
                saveActionListener.onError(description, errorCode);
            }
        });
    }

    private TripUnclassified getUnclassifiedTrip() {
        return tripDataManager.getFromId(classifiableTrip.getTripId());
    }

    private void listenForMergeChanges() {
        mergeButton.setCheckChangedListener(b -> {
            // Returns early when the new state already matches the trip, so only real changes
            // update the trip and reach the listener.
            if (classifiableTrip.isSelectedForMerge() == b) return;
            classifiableTrip.setSelectedForMerge(b);
            if (tripListener != null) tripListener.onMergeChecked(b, classifiableTrip.getTripId());
        });
    }

    boolean mapNotNull(GoogleMap map) {
        return map != null;
    }

    /**
     * Draws the trip on the first map it receives, then disposes its subscriptions. It holds the
     * view weakly so a pending map load does not keep a removed view alive.
     */
    private static class MapSubscriber implements Observer<GoogleMap> {
        private final ArrayList<Disposable> disposables = new ArrayList<>();

        WeakReference<ClassifyTripView> tripViewRef;
        public Throwable e;

        public MapSubscriber(ClassifyTripView tripView) {
            tripViewRef = new WeakReference<>(tripView);
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onNext(GoogleMap googleMap) {
            // If the view has already been collected, nothing is drawn.
            if (tripViewRef.get() == null) return;

            ClassifiableTrip autoTrip = tripViewRef.get().classifiableTrip;
            AutoTripClassificationView.updateMapCamera(googleMap, autoTrip);

            // The route comes from AutoTripClassificationView as PolylineOptions and is added to
            // the map on the main thread.
            AutoTripClassificationView.getPolylineOptions(null, autoTrip, tripViewRef.get().getContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PolylineConsumer(googleMap));

            // Disposing after the first map makes this a one-shot subscriber, so any later map
            // pushed to the subject is ignored.
            for (Disposable d : disposables) {
                if (!d.isDisposed()) d.dispose();
            }
        }

        @Override
        public void onError(Throwable e) {
            this.e = e;
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Holds the map weakly so a slow route load does not keep the map alive.
     */
    private static class PolylineConsumer implements Consumer<PolylineOptions> {
        private final WeakReference<GoogleMap> mapRef;

        public PolylineConsumer(GoogleMap map) {
            mapRef = new WeakReference<>(map);
        }

        @Override
        public void accept(PolylineOptions polylineOptions) throws Exception {
            if (mapRef.get() != null) mapRef.get().addPolyline(polylineOptions);
        }
    }
}
