/*
 * Shows one unclassified trip in a view container so it can be classified, and returns to the
 * caller when the trip is saved or abandoned. The container-aware constructor reads the trip id
 * and any preset business, vehicle and purpose from the arguments. It wraps the stored trip, the
 * settings and the events for the trip's date in a ClassifiableTrip and hands it to the inner
 * ClassifyTripView, whose buttons save it as business, personal, charity or medical. A business,
 * vehicle or event picker opens as another contained view, and its answer comes back through
 * onResult onto the same ClassifiableTrip.
 */
package com.brireto.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.datamanagers.TripUnclassifiedDataManager;
import com.brireto.datamanagers.VehicleDataManager;
import com.brireto.dataproviders.ServerPagedEnumerator;
import com.brireto.library.CalendarEvent;
import com.brireto.library.CalendarService;
import com.brireto.misc.CalendarEventSelectView;
import com.brireto.misc.Request;
import com.brireto.model.ClassifiableTrip;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Business;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;
import com.brireto.server.API;
import com.brireto.settings.BusinessesView;
import com.brireto.settings.VehiclesView;
import com.brireto.ui.ConfirmationDialog;

import io.reactivex.Observable;

import java.util.List;
import java.util.Objects;

public class ClassifyTripForm extends BaseContainedView implements ClassifiableTrip.ClassifyTripPresenter {
    /**
     * In modal mode the caller's list index goes back with every result. Full-view mode ends
     * through finish or the back confirmation.
     */
    public static final int MODE_MODAL = 0;
    public static final int MODE_FULL_VIEW = 1;

    /**
     * Required argument: the constructor throws a RuntimeException when it is missing.
     */
    public static final String EXTRA_TRIP_UNCLASSIFIED_ID = "com.brireto.trip.ClassifyTripForm.EXTRA_TRIP_ID";
    public static final String EXTRA_MODE = "com.brireto.trip.ClassifyTripForm.EXTRA_MODE";
    /**
     * Optional preset ids. The default of -1 and a value of 0 both mean that no preset is applied.
     */
    public static final String EXTRA_BUSINESS_ID = "com.brireto.BUSINESS_ID";
    public static final String EXTRA_VEHICLE_ID = "com.brireto.VEHICLE_ID";
    /**
     * When present, this text is written into the stored trip's description before the
     * ClassifiableTrip is built.
     */
    public static final String EXTRA_PURPOSE = "com.brireto.EXTRA_PURPOSE";

    ////// Datamanagers
    private TripUnclassifiedDataManager unclassifiedDataManager;
    private BusinessDataManager businessDataManager;
    private VehicleDataManager vehicleDataManager;

    ////// Models
    private ClassifiableTrip classifiableTrip;

    ClassifyTripView classifyTripView;
    private int viewMode = MODE_FULL_VIEW;
    /**
     * The row index the modal caller passed under "index", or -1 when absent. It is sent back
     * unchanged so the caller can find its row.
     */
    private int returnIndex = -1;
    private long businessId;
    private long vehicleId;

    private ClassifyTripView.ClassifyTripListener classifyTripListener = new ClassifyTripView.ClassifyTripListener() {
        @Override
        public void onCancel() {
            // A modal caller gets RESULT_CANCELED and its index at once. In full view the user
            // must first confirm through onBackPressed.
            if (isModal())
                returnWithIndex(returnIndex, Activity.RESULT_CANCELED);
            else onBackPressed();
        }

        @Override
        public void onTripSaved(ClassifiableTrip trip) {
            if (isModal()) {
                // The inner view has already stored the classified trip and deleted the
                // unclassified one before calling here, so the count of unclassified trips drops
                // by one.
                tripUnclassifiedCount.decrement();
                returnWithIndex(returnIndex, Activity.RESULT_OK);
            } else finish();
        }

        @Override
        public void onBusinessClicked(ClassifiableTrip trip) {
            Bundle bundle = new Bundle();
            // The picker's choice comes back through onResult under SELECT_BUSINESS_REQUEST as an
            // "id" extra.
            bundle.putInt("mode", 1);
            getContainer().goTo(BusinessesView.class, Request.SELECT_BUSINESS_REQUEST, bundle);
        }

        @Override
        public void onVehicleClicked(ClassifiableTrip trip) {
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 1);
            getContainer().goTo(VehiclesView.class, Request.SELECT_VEHICLE_REQUEST, bundle);
        }

        @Override
        public void onPurposeEventClicked(ClassifiableTrip trip) {
            Bundle bundle = new Bundle();
            // The calendar picker receives the trip's date as epoch milliseconds, and its choice
            // returns under SELECT_CALENDAR_EVENT_REQUEST.
            bundle.putLong("com.brireto.DATE_IN_MILLISECONDS", trip.getDate().getTime());
            getContainer().goTo(CalendarEventSelectView.class, Request.SELECT_CALENDAR_EVENT_REQUEST, bundle);
        }

        @Override
        public void onPurposeClicked(ClassifiableTrip trip) {
        }

        @Override
        public void onDelete(ClassifiableTrip trip) {
        }

        @Override
        public void onMergeChecked(boolean checked, long tripID) {
        }

        @Override
        public void onListCalendarClicked(ClassifiableTrip trip) {

        }
    };
    /**
     * The unclassified-trip enumerator the application holds for the current user's token. It is
     * decremented after a modal save.
     */
    private ServerPagedEnumerator<TripUnclassified> tripUnclassifiedCount;

    public ClassifyTripForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassifyTripForm(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);

        inflate(context, R.layout.view_new_trip_form, this);

        classifyTripView = findViewById(R.id.trip_form_classify_trip_view);

        BriretoApplication app = (BriretoApplication) context.getApplicationContext();
        // requireNonNull makes a missing current user fail here with a NullPointerException.
        tripUnclassifiedCount = app.getTripUnclassifiedEnumerator(User.tokenString(Objects.requireNonNull(User.getCurrent(container.getRealm()))));

        viewMode = args.getInt(EXTRA_MODE, MODE_FULL_VIEW);

        returnIndex = args.getInt("index", -1);

        // Without a trip id there is nothing to classify, so construction fails at once.
        if (!args.containsKey(EXTRA_TRIP_UNCLASSIFIED_ID))
            throw new RuntimeException(getClass().getSimpleName() + " must be passed a unclassified trip id");
        long tripID = args.getLong(EXTRA_TRIP_UNCLASSIFIED_ID);
        businessId = args.getLong(EXTRA_BUSINESS_ID, -1);
        vehicleId = args.getLong(EXTRA_VEHICLE_ID, -1);

        businessDataManager = new BusinessDataManager(this);
        vehicleDataManager = new VehicleDataManager(this);

        unclassifiedDataManager = new TripUnclassifiedDataManager(this);
        TripUnclassified unclassifiedTrip = unclassifiedDataManager.getFromId(tripID);

        if (args.containsKey(EXTRA_PURPOSE)) {
            String purpose = args.getString(EXTRA_PURPOSE, "");
            // Realm objects may only be changed inside a write transaction, so the description
            // update is wrapped in begin and commit.
            getContainer().getRealm().beginTransaction();
            unclassifiedTrip.setDescription(purpose);
            getContainer().getRealm().commitTransaction();
        }

        SettingsVariables settingsVariables = Variables.getCurrent(getContext());

        // The events are passed to ClassifiableTrip as an Observable stream rather than as a ready
        // list.
        Observable<List<CalendarEvent>> events = CalendarService.getEvents(getContext(), TripUnclassified.getDate(unclassifiedTrip));
        classifiableTrip = new ClassifiableTrip(unclassifiedTrip, settingsVariables, events, false);
        // Registers this form as the trip's presenter, so the trip's update callbacks reach it.
        classifiableTrip.setViewListener(this);

        // Both -1 and 0 are skipped. For example, a businessId of 0 leaves the trip's business as
        // it was loaded.
        if (businessId != -1 && businessId != 0)
            classifiableTrip.setmBusiness(businessDataManager.getFromId(businessId));
        if (vehicleId != -1 && vehicleId != 0)
            classifiableTrip.setmVehicle(vehicleDataManager.getFromId(vehicleId));

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        classifyTripView.setLayoutParams(layout);
        classifyTripView.setTripListener(this.classifyTripListener);
        // Business and personal call save directly. Charity and medical first set the purpose to
        // the localized label and then save with personal set to true.
        classifyTripView.businessButton.setOnClickListener(v -> classifyTripView.save(false));
        classifyTripView.personalButton.setOnClickListener(v -> classifyTripView.save(true));
        classifyTripView.charityButton.setOnClickListener(v -> saveWithPurpose(R.string.charity));
        classifyTripView.medicalButton.setOnClickListener(v -> saveWithPurpose(R.string.medical));
    }

    private void saveWithPurpose(int purposeRes) {
        classifiableTrip.setPurpose(getResources().getString(purposeRes));
        classifyTripView.save(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the view is filled here rather than in the constructor, it is filled again on
        // every resume and picks up any change onResult has made to the trip.
        classifyTripView.initializeView(this.classifiableTrip, unclassifiedDataManager);
    }

    @Override
    public void onDestroy() {
        this.classifyTripListener = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On confirmation the result is RESULT_CANCELED with an empty intent, and the container
        // activity's exit transition is set to the no_animation and slide_down resources.
        new ConfirmationDialog(this, "Confirmation", "Are you sure you want to go back?", new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
                getContainer().getContainerActivity().overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
            }
        }).show();
    }

    private boolean isModal() {
        return viewMode == MODE_MODAL;
    }

    /**
     * Puts the caller's row index under "index" next to the result code, then closes this view.
     */
    private void returnWithIndex(int index, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("index", index);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // A resultCode of 0 is Activity.RESULT_CANCELED, so a cancelled picker changes nothing.
        // For any other code, data must not be null.
        if (resultCode == 0) return;
        switch (requestCode) {
            case Request.SELECT_VEHICLE_REQUEST: {
                // An id of -1 means the picker sent back no id, so the trip keeps its current
                // vehicle.
                long vehicleId = data.getLongExtra("id", -1);
                if (vehicleId == -1) return;
                Vehicle vehicle = vehicleDataManager.getFromId(vehicleId);
                classifiableTrip.setmVehicle(vehicle);
                break;
            }
            case Request.SELECT_BUSINESS_REQUEST: {
                long businessId = data.getLongExtra("id", -1);
                if (businessId == -1) return;
                Business business = businessDataManager.getFromId(businessId);
                classifiableTrip.setmBusiness(business);
                break;
            }
            case Request.SELECT_CALENDAR_EVENT_REQUEST: {
                // Choosing "no event" clears the purpose to an empty string instead of keeping the
                // previous purpose.
                boolean noEventSelected = data.getBooleanExtra("com.brireto.NO_EVENT_SELECTED", false);

                if (noEventSelected) {
                    classifiableTrip.setPurpose("");
                    break;
                }
                String strCal = data.getStringExtra("com.brireto.CALENDAR_EVENT");

                // The chosen event arrives as JSON and is parsed with the API's Gson instance.
                // Only its title becomes the purpose.
                CalendarEvent calendarEvent = API.getInstance().gson.fromJson(strCal, CalendarEvent.class);
                classifiableTrip.setPurpose(calendarEvent.getTitle());
                break;
            }
        }
    }

    @Override
    public void updateBusiness(Business business) {

    }

    @Override
    public void updateVehicle(Vehicle vehicle) {

    }

    @Override
    public void updatePurpose(String purpose) {

    }

    @Override
    public void eventsAvailable() {

    }
}
