/*
 * Shows the stored unclassified trips as cards and lets the user classify, delete or merge them. A
 * live Realm result set feeds the adapter, and each change rebuilds the ClassifiableTrip wrappers
 * through makeTrips. Classifying builds a Trip and saves it, and only on success deletes the
 * unclassified row. Merging saves a combined trip and then deletes both sources. A shared paged
 * enumerator's count is kept in step, while the classify modal and the calendar picker report back
 * through onResult, with eventTrip holding the card that awaits an event.
 */
package com.brireto.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.datamanagers.TripDataManager;
import com.brireto.datamanagers.TripUnclassifiedDataManager;
import com.brireto.dataproviders.ServerPagedEnumerator;
import com.brireto.library.CalendarEvent;
import com.brireto.library.CalendarService;
import com.brireto.library.UnclassifiedTripUtils;
import com.brireto.misc.CalendarEventSelectView;
import com.brireto.misc.Request;
import com.brireto.model.ClassifiableTrip;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Business;
import com.brireto.realm.Trip;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.server.API;
import com.brireto.trip.adapter.AutoTripAdapter;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.recyclerview.ClassifiableTouchHelperCallback;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * The unclassified trips as swipeable cards: swipe or tap to classify, delete, or tick two to
 * merge them.
 */
public class AutoTripClassificationView extends TitledContainedView implements PagerRecyclerViewInterface,
        ClassifyTripView.ClassifyTripListener, AutoTripAdapter.AutoTripAdapterInterface {
    /**
     * This is the request code for the classify modal. onResult tells its replies apart from the
     * event picker's by this value.
     */
    private static final int REQUEST_CLASSIFY = 107;
    private static final int REQUEST_EVENT = Request.SELECT_CALENDAR_EVENT_REQUEST;

    private TripUnclassifiedDataManager unclassifiedDataManager;
    private TripDataManager tripDataManager;
    /**
     * This is the app-wide enumerator for the user's token. Its count goes up once per saved
     * merge, down once per successful delete, and is refreshed on pull.
     */
    private ServerPagedEnumerator<TripUnclassified> tripUnclassifiedCount;
    private RealmResults<TripUnclassified> results;
    private AutoTripAdapter adapter;
    private ClassifiableTouchHelperCallback<ClassifiableTrip> touchCallback;
    /**
     * This is the card whose calendar picker is open. It is set in selectEvent and read when the
     * picker's result arrives.
     */
    private ClassifiableTrip eventTrip;

    /**
     * The listener is kept in a field so onDestroy can remove this same instance. Each change
     * rebuilds the wrappers for every current row and hands the whole list to the adapter.
     */
    private final RealmChangeListener<RealmResults<TripUnclassified>> resultsListener = r -> adapter.updateTrips(makeTrips(r));

    public AutoTripClassificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated from a layout, so the hosting activity is the container.
        container = (ViewContainer) context;
        setup(context);
    }

    public AutoTripClassificationView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);
        setup(context);
    }

    private void setup(Context context) {
        inflate(context, R.layout.view_auto_trip_classification, this);

        BriretoApplication app = (BriretoApplication) context.getApplicationContext();
        tripUnclassifiedCount = app.getTripUnclassifiedEnumerator(User.tokenString(User.getCurrent(getContainer().getRealm())));

        unclassifiedDataManager = new TripUnclassifiedDataManager(this);
        tripDataManager = new TripDataManager(this);
        BusinessDataManager businessDataManager = new BusinessDataManager(this);

        results = unclassifiedDataManager.getList();
        adapter = new AutoTripAdapter(makeTrips(results), unclassifiedDataManager, businessDataManager, this,
                findBusiness(businessDataManager, R.string.charity), findBusiness(businessDataManager, R.string.medical));
        adapter.setListener(this);
        adapter.setAdapterListener(this);
        // The listener is registered only after the adapter exists, since it calls the adapter.
        results.addChangeListener(resultsListener);

        RecyclerView list = findViewById(R.id.auto_trip_list);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        list.setAdapter(adapter);

        // The personal and business icons are rendered once to bitmaps for the swipe helper,
        // personal first.
        touchCallback = new ClassifiableTouchHelperCallback<>(context, adapter,
                toBitmap(context, R.drawable.personal_icon), toBitmap(context, R.drawable.business_icon), false);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(list);
    }

    /**
     * Reads the settings once per call and pairs each trip with an Observable of calendar events
     * for that trip's date.
     */
    private List<ClassifiableTrip> makeTrips(List<TripUnclassified> unclassifiedTrips) {
        SettingsVariables settingsVariables = Variables.getCurrent(getContext());
        List<ClassifiableTrip> trips = new ArrayList<>();
        for (TripUnclassified t : unclassifiedTrips) {
            Observable<List<CalendarEvent>> events = CalendarService.getEvents(getContext(), TripUnclassified.getDate(t));
            trips.add(new ClassifiableTrip(t, settingsVariables, events, true));
        }
        return trips;
    }

    // The charity and medical businesses are the ones named so; null when the user has none.
    private Business findBusiness(BusinessDataManager dataManager, int nameRes) {
        // The stored name must match the string in the current language exactly, so a business
        // named any other way is not found.
        return dataManager.query().equalTo("name", getResources().getString(nameRes)).findFirst();
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB bitmap. setBounds is needed because
     * a drawable's bounds start empty, and drawing with empty bounds leaves the bitmap blank.
     */
    private static Bitmap toBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Fits the camera to the trip's bounds with 50 pixels of padding on each side.
     */
    public static void updateMapCamera(GoogleMap googleMap, ClassifiableTrip trip) {
        trip.getLatLngBoundsObs().subscribe(
                bounds -> googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50)),
                e -> { /* a trip without points keeps the camera where it is */ });
    }

    /**
     * Builds the line on a computation thread, reusing the given options or a new set, in dark
     * blue with every point of the trip. The color is resolved first, on the calling thread.
     * Results arrive off the main thread.
     */
    public static Observable<PolylineOptions> getPolylineOptions(PolylineOptions options, ClassifiableTrip trip, Context context) {
        int color = ContextCompat.getColor(context, R.color.briretoDarkBlue);
        return Observable.fromCallable(() -> (options != null ? options : new PolylineOptions()).color(color).addAll(trip.getPoints()))
                .subscribeOn(Schedulers.computation());
    }

    @Override
    public int getTitle() {
        return R.string.label_trips;
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so that no results change reaches the adapter while it is
        // being cleaned up.
        results.removeChangeListener(resultsListener);
        adapter.cleanUp();
        touchCallback.dispose();
        super.onDestroy();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Classify replies carry the card's index. With no data or no index, -1 skips the rebind.
        if (requestCode == REQUEST_CLASSIFY) {
            // The card was turned edge-on by the swipe; binding it again turns it back.
            int index = data == null ? -1 : data.getIntExtra("index", -1);
            if (index >= 0) adapter.notifyItemChanged(index);
        } else if (requestCode == REQUEST_EVENT && resultCode == Activity.RESULT_OK && eventTrip != null) {
            // Only a confirmed pick with a pending card is handled. A no-event flag or a missing
            // event clears the purpose to an empty string. Otherwise the event JSON is parsed and
            // its title becomes the purpose.
            String strCal = data.getStringExtra("com.brireto.CALENDAR_EVENT");
            if (data.getBooleanExtra("com.brireto.NO_EVENT_SELECTED", false) || strCal == null) eventTrip.setPurpose("");
            else eventTrip.setPurpose(API.getInstance().gson.fromJson(strCal, CalendarEvent.class).getTitle());
            // The card's index is looked up again from the trip, and the card is rebound to show
            // the new purpose.
            adapter.notifyItemChanged(adapter.getIndex(eventTrip));
        }
    }

    //region PagerRecyclerViewInterface

    @Override
    public void makeModal(ClassifiableTrip tripAt) {
        // The modal gets the trip id, the modal mode and the card's index, which onResult reads
        // back as index. Business and vehicle ids are added only when the card has them.
        Bundle bundle = new Bundle();
        bundle.putLong(ClassifyTripForm.EXTRA_TRIP_UNCLASSIFIED_ID, tripAt.getTripId());
        bundle.putInt(ClassifyTripForm.EXTRA_MODE, ClassifyTripForm.MODE_MODAL);
        bundle.putInt("index", adapter.getIndex(tripAt));
        if (tripAt.getmBusiness() != null) bundle.putLong(ClassifyTripForm.EXTRA_BUSINESS_ID, tripAt.getmBusiness().getId());
        if (tripAt.getmVehicle() != null) bundle.putLong(ClassifyTripForm.EXTRA_VEHICLE_ID, tripAt.getmVehicle().getId());
        getContainer().goToModal(ClassifyTripForm.class, REQUEST_CLASSIFY, bundle);
    }

    @Override
    public void onItemSelectedForMerge() {
        // Collects the ticked cards and asks for confirmation only when exactly two are ticked.
        // With one, or with three or more, nothing happens. For example, ticking A and then B
        // gives two, so the dialog offers to merge A and B.
        List<ClassifiableTrip> selected = new ArrayList<>();
        for (ClassifiableTrip t : adapter.getTrips()) if (t.isSelectedForMerge()) selected.add(t);
        if (selected.size() == 2)
            new ConfirmationDialog(getContext(), R.string.label_merge_trips, R.string.prompt_merge_trips, () -> merge(selected.get(0), selected.get(1))).show();
    }

    @Override
    public void onMergeItemsCleared() {
    }

    @Override
    public void saveAsBusiness(ClassifiableTrip classifiableTrip) {
        // Business and personal saves share save and differ only in the personal flag.
        save(classifiableTrip, false);
    }

    @Override
    public void saveAsPersonal(ClassifiableTrip classifiableTrip) {
        save(classifiableTrip, true);
    }

    @Override
    public void selectEvent(ClassifiableTrip classifiableTrip) {
        // The trip is remembered before leaving so the picker's result can be applied to it. Its
        // date is passed to the picker in milliseconds.
        eventTrip = classifiableTrip;
        Bundle bundle = new Bundle();
        bundle.putLong("com.brireto.DATE_IN_MILLISECONDS", classifiableTrip.getDate().getTime());
        getContainer().goTo(CalendarEventSelectView.class, REQUEST_EVENT, bundle);
    }

    //endregion

    private void save(ClassifiableTrip classifiableTrip, boolean personal) {
        // The row is fetched again by id. If it is already gone, nothing is saved.
        TripUnclassified unclassified = unclassifiedDataManager.getFromId(classifiableTrip.getTripId());
        if (unclassified == null) return;
        Trip trip = Trip.makeTrip(classifiableTrip, unclassified, personal);
        tripDataManager.save(trip, new ActionListener<Trip>() {
            @Override
            public void onSuccess(Trip saved) {
                // The unclassified trip goes only once its classified copy is stored.
                unclassifiedDataManager.delete(classifiableTrip.getTripId(), deleteListener);
            }

            @Override
            public void onError(String errMsg, int errId) {
                showError(errMsg, errId);
                // On failure the card is rebound, so it shows again in its place after the swipe.
                adapter.notifyItemChanged(adapter.getIndex(classifiableTrip));
            }
        });
    }

    private void merge(ClassifiableTrip a, ClassifiableTrip b) {
        // The earlier trip comes first, so the merged trip starts where it did.
        boolean aFirst = a.getDate().before(b.getDate());
        TripUnclassified first = unclassifiedDataManager.getFromId((aFirst ? a : b).getTripId());
        TripUnclassified second = unclassifiedDataManager.getFromId((aFirst ? b : a).getTripId());
        // The ids are copied out first, and the save callback deletes both sources by these
        // values.
        long firstId = first.getId();
        long secondId = second.getId();
        try {
            // If the helper refuses the merge, it throws MergeException, whose user message is
            // shown, and nothing is stored.
            TripUnclassified merged = UnclassifiedTripUtils.merge(first, second);
            unclassifiedDataManager.save(merged, new ActionListener<TripUnclassified>() {
                @Override
                public void onSuccess(TripUnclassified saved) {
                    // The count goes up once here and down once for each delete below. With 5
                    // trips, a merge leaves 5 + 1 - 2 = 4.
                    tripUnclassifiedCount.increment();
                    unclassifiedDataManager.delete(firstId, deleteListener);
                    unclassifiedDataManager.delete(secondId, deleteListener);
                }

                @Override
                public void onError(String errMsg, int errId) {
                    showError(errMsg, errId);
                }
            });
        } catch (UnclassifiedTripUtils.MergeException e) {
            Toast.makeText(getContext(), e.getUserMessage(), Toast.LENGTH_LONG).show();
        }
        // This runs whether the merge was started or refused, so the ticks are cleared either way.
        adapter.clearMergeItems();
    }

    /**
     * This listener is shared by every delete in this view. Each successful delete lowers the
     * count by one.
     */
    private final ActionListener<Void> deleteListener = new ActionListener<Void>() {
        @Override
        public void onSuccess(Void v) {
            tripUnclassifiedCount.decrement();
        }

        @Override
        public void onError(String errMsg, int errId) {
            showError(errMsg, errId);
        }
    };

    private void showError(String errMsg, int errId) {
        // A message from the caller is shown when present. Otherwise the string resource errId is
        // shown.
        Toast.makeText(getContext(), errMsg != null ? errMsg : getResources().getString(errId), Toast.LENGTH_LONG).show();
    }

    //region ClassifyTripListener

    @Override
    public void onCancel() {
    }

    @Override
    public void onTripSaved(ClassifiableTrip classifiableTrip) {
    }

    @Override
    public void onBusinessClicked(ClassifiableTrip trip) {
        // Tapping business, vehicle or purpose all open the same classify modal.
        makeModal(trip);
    }

    @Override
    public void onVehicleClicked(ClassifiableTrip trip) {
        makeModal(trip);
    }

    @Override
    public void onPurposeClicked(ClassifiableTrip trip) {
        makeModal(trip);
    }

    @Override
    public void onPurposeEventClicked(ClassifiableTrip trip) {
        selectEvent(trip);
    }

    @Override
    public void onDelete(ClassifiableTrip trip) {
        // Deleting waits for the user to confirm.
        new ConfirmationDialog(getContext(), R.string.label_confirm, R.string.prompt_confirm_delete,
                () -> unclassifiedDataManager.delete(trip.getTripId(), deleteListener)).show();
    }

    @Override
    public void onMergeChecked(boolean checked, long tripID) {
        adapter.selectItemForMerge(checked, tripID);
        // Unticking only updates the adapter. Ticking also checks whether a pair is ready to
        // merge.
        if (checked) onItemSelectedForMerge();
    }

    @Override
    public void onListCalendarClicked(ClassifiableTrip trip) {
        selectEvent(trip);
    }

    //endregion

    @Override
    public void onPullMore() {
        // Pulling for more asks the enumerator to refresh its count.
        tripUnclassifiedCount.refreshCount();
    }
}
