/*
 * Shows a modal form for adding or editing one odometer reading, made of a vehicle, a year and a
 * mileage. The constructor loads an existing reading when an id is passed, or otherwise prefills
 * the default vehicle and the current year. Tapping the vehicle field opens VehiclesView, and the
 * picked vehicle comes back through onResult. On save the fields become a fresh Odometer, and a
 * new reading is checked against stored ones with the same year and vehicle before the data
 * manager writes it. Writes are refused while the sync flag is set, and the chosen vehicle id
 * survives view state save and restore.
 */
package com.brireto.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.OdometerDataManager;
import com.brireto.datamanagers.VehicleDataManager;
import com.brireto.library.FormDeleteActionListener;
import com.brireto.library.FormSaveActionListener;
import com.brireto.misc.Request;
import com.brireto.realm.Odometer;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;
import com.brireto.server.BriretoBackgroundSyncService;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.EntrySelectView;
import com.brireto.ui.EntryTextView;

import io.realm.Realm;

import java.util.Calendar;

public class OdometerFormView extends BaseContainedView {
    /**
     * Key under which OdometersView.edit passes the id to edit; when it is absent the form opens
     * in add mode.
     */
    public static final String EXTRA_ID = "odometer_id";

    /**
     * Handed to both action listeners so they can close the form; these initializers run after
     * super(...) returns and before the constructor body.
     */
    Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    FormDeleteActionListener deleteActionListener = new FormDeleteActionListener(mContext, OdometerFormView.this, actionRunnable);
    FormSaveActionListener saveActionListener = new FormSaveActionListener<>(OdometerFormView.this, actionRunnable);

    /**
     * Zero selects add mode; it also decides whether validate() looks for duplicates and whether
     * make() sets an id.
     */
    private long mId = 0;
    /**
     * Selected vehicle, changed only through setVehicle so the label matches it; make(), the
     * vehicle picker and state saving all read it.
     */
    private Vehicle mVehicle = null;
    private final OdometerDataManager mDataManager;
    TextView mTitleView;
    EntrySelectView mVehicleView;
    EntryTextView mYearView;
    EntryTextView mMileageView;

    /**
     * Settings object used to turn the stored distance into text for the mileage field.
     */
    private final Variables mVariables;

    public OdometerFormView(Context c, ViewContainer container, Bundle arguments) {
        super(c, container, arguments);

        mDataManager = new OdometerDataManager(this);
        mVariables = Variables.getLive(getContainer().getRealm());
        inflate(getContext(), R.layout.view_odometer_form, this);

        mTitleView = (TextView) findViewById(R.id.odometer_form_title);
        mVehicleView = (EntrySelectView) findViewById(R.id.odometer_form_vehicle);
        mYearView = (EntryTextView) findViewById(R.id.odometer_form_year);
        mMileageView = (EntryTextView) findViewById(R.id.odometer_form_mileage);

        findViewById(com.beltemex.butterfly.maps.R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.save_block_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.save_block_delete).setOnClickListener(this::onDeleteClick);
        findViewById(R.id.save_block_save).setOnClickListener(this::onSaveClick);

        mId = mArguments.getLong(EXTRA_ID, 0);

        if (mId != 0) {
            Odometer odometer = mDataManager.getFromId(mId);
            // The distance is turned into text through the settings, and make() parses it back
            // through the settings in the same way.
            setVehicle(odometer.getVehicle_obj());
            mYearView.setText(String.valueOf(odometer.getYear()));
            mMileageView.setText(Variables.getDistanceString(mVariables, odometer.getDistance()));
            mTitleView.setText(R.string.label_odometer_edit);
        } else {
            // New readings start on the default vehicle from the settings and on the current
            // calendar year.
            setVehicle(mVariables.getDefault_vehicle());
            mYearView.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            mTitleView.setText(R.string.label_odometer_add);
        }

        mVehicleView.setSelectListener(new EntrySelectView.EntrySelectListener() {
            @Override
            public void onSelect(EntrySelectView view) {
                Bundle bundle = new Bundle();
                // VehiclesView is opened with mode 1 and the current vehicle's id; the picked id
                // comes back in onResult under the key "id".
                bundle.putInt("mode", 1);
                bundle.putLong("id", mVehicle.getId());
                OdometerFormView.this.container.goToModal(VehiclesView.class, Request.SELECT_VEHICLE_REQUEST, bundle);
            }
        });
    }

    @Override
    public void onResult(int request, int resultCode, Intent data) {
        if (request == Request.SELECT_VEHICLE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                VehicleDataManager vehicleDataManager = new VehicleDataManager(this);
                // Reads the picked id from the result intent, or 0 when the extra is missing.
                long vehicleID = data.getLongExtra("id", 0);
                setVehicle(vehicleDataManager.getFromId(vehicleID));
            }
        }
    }

    private void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
        mVehicleView.setText(vehicle.getName());
    }

    /**
     * Builds a detached Odometer from the fields; the id is set only in edit mode, so a new
     * reading keeps the object's default id.
     */
    private Odometer make() {
        Odometer odometer = new Odometer();
        if (mId != 0) {
            odometer.setId(mId);
        }
        mMileageView.getText();
        // Parses the mileage text with the current settings, the counterpart of the formatting
        // done in the constructor.
        odometer.setDistance(Variables.getDistanceFromString(Variables.getLive(container.getRealm()), mMileageView.getText()));
        // A year that is not an integer, such as an empty field or "20x4", is stored as
        // Integer.MIN_VALUE, and the save goes on.
        try {
            odometer.setYear(Integer.parseInt(mYearView.getText()));
        } catch (NumberFormatException error) {
            odometer.setYear(Integer.MIN_VALUE);
        }
        odometer.setVehicle_obj(mVehicle);

        return odometer;
    }

    /**
     * Back and cancel both leave through onBackPressed without saving.
     */
    void onBackClick(View v) {
        onBackPressed();
    }

    void onCancelClick(View v) {
        onBackPressed();
    }

    /**
     * Clears the runnable and listener references before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        actionRunnable = null;
        deleteActionListener = null;
        saveActionListener = null;
        super.onDestroy();
    }

    void onDeleteClick(View v) {
        // Deletes only after confirmation and only when no sync is running; the stored id is used,
        // not the edited fields.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            new ConfirmationDialog(this, new Runnable() {
                @Override
                public void run() {
                    mDataManager.delete(mId, deleteActionListener);
                }
            }).show();
        }
    }

    void onSaveClick(View v) {
        // Same sync guard; the object is built first so that validate can inspect its year and
        // vehicle.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            Odometer odometer = make();
            // Nothing is written when validate returns false, because the user has already been
            // shown the error dialog.
            if (validate(odometer)) mDataManager.save(odometer, saveActionListener);
        }
    }

    /**
     * Edit mode skips the check. For a new reading it finds stored odometers with the same year,
     * narrows them to the same vehicle id and counts them; e.g. a reading for year Y on vehicle 7
     * is rejected if one already exists for year Y on vehicle 7.
     */
    private boolean validate(Odometer check) {
        if (mId != 0) return true;

        // If an odometer is set for the year + vehicle combination, abort!
        Realm realm = BriretoApplication.getRealm(mContext);
        long matches = realm.where(Odometer.class).equalTo("year", check.getYear()).findAll().where().equalTo("vehicle_obj.id", check.getVehicle_obj().getId()).count();
        if (matches > 0) {
            String error = mContext.getString(R.string.form_error);
            String message = mContext.getString(R.string.multiple_odometers_error);
            // The dialog only informs the user; its action does nothing, and the save stays
            // cancelled.
            new ConfirmationDialog(this, error, message, new Runnable() {
                @Override
                public void run() {
                    // Do nothing
                }
            }).show();
            // This realm comes from the application, not the container, and is closed on both
            // return paths.
            realm.close();
            return false;
        } else {
            realm.close();
            return true;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());

        bundle.putLong("vehicle", mVehicle.getId());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));

        VehicleDataManager vehicleDataManager = new VehicleDataManager(this);
        setVehicle(vehicleDataManager.getFromId(bundle.getLong("vehicle")));
    }
}
