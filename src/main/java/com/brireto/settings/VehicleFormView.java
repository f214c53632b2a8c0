/*
 * Shows a modal form for adding or editing one vehicle, chosen by an id in the arguments bundle.
 * The constructor inflates the layout and wires back, cancel, delete and save. For a nonzero id it
 * prefills the name from the stored record. Save builds a fresh Vehicle from the fields and passes
 * it to VehicleDataManager, while delete asks for confirmation and passes the stored id. Both
 * writes are refused with a toast while the background sync flag is set, and both listeners get
 * one runnable that closes the form.
 */
package com.brireto.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.VehicleDataManager;
import com.brireto.library.FormDeleteActionListener;
import com.brireto.library.FormSaveActionListener;
import com.brireto.realm.Vehicle;
import com.brireto.server.BriretoBackgroundSyncService;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.EntryTextView;

public class VehicleFormView extends BaseContainedView {
    /**
     * Key under which VehiclesView.edit passes the id to edit; when it is absent the form opens in
     * add mode.
     */
    public static final String EXTRA_ID = "vehicle_id";

    /**
     * Handed to both action listeners so they can close the form; these initializers run after
     * super(...) returns and before the constructor body.
     */
    Runnable actionRunnable = VehicleFormView.this::finish;
    FormDeleteActionListener deleteActionListener = new FormDeleteActionListener(mContext, VehicleFormView.this, actionRunnable);
    FormSaveActionListener saveActionListener = new FormSaveActionListener<>(VehicleFormView.this, actionRunnable);

    /**
     * Zero means a new vehicle is being created; any other value is copied into the saved object
     * as its id.
     */
    private long mId = 0;
    private VehicleDataManager mDataManager;
    TextView mTitleView;
    EntryTextView mNameView;

    public VehicleFormView(Context c, ViewContainer container, Bundle arguments) {
        super(c, container, arguments);

        mDataManager = new VehicleDataManager(this);

        inflate(getContext(), R.layout.view_vehicle_form, this);

        mTitleView = (TextView) findViewById(R.id.business_form_title);
        mNameView = (EntryTextView) findViewById(R.id.business_form_name);

        findViewById(com.beltemex.butterfly.maps.R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.save_block_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.save_block_delete).setOnClickListener(this::onDeleteClick);
        findViewById(R.id.save_block_save).setOnClickListener(this::onSaveClick);

        // A missing extra yields 0, which selects the add branch below.
        mId = mArguments.getLong(EXTRA_ID, 0);

        if (mId != 0) {
            Vehicle vehicle = mDataManager.getFromId(mId);
            mNameView.setText(vehicle.getName());
            mTitleView.setText(R.string.label_vehicle_edit);
        } else {
            mTitleView.setText(R.string.label_vehicle_add);
        }
    }

    /**
     * Builds a detached Vehicle: the id is mId, so 0 in add mode, and the name is trimmed, e.g. "
     * Van " becomes "Van".
     */
    private Vehicle make() {
        Vehicle vehicle = new Vehicle();
        vehicle.setId(mId);
        vehicle.setName(mNameView.getText().trim());

        return vehicle;
    }

    /**
     * Back and cancel both leave through onBackPressed without writing anything.
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onCancelClick(View v) {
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

    private void onDeleteClick(View v) {
        // Deleting is blocked while the background sync is running; the user sees a short toast
        // and can try again.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            // The delete runs only after confirmation, and it uses the stored id, not the edited
            // fields.
            new ConfirmationDialog(this, new Runnable() {
                @Override
                public void run() {
                    mDataManager.delete(mId, deleteActionListener);
                }
            }).show();
        }
    }

    private void onSaveClick(View v) {
        // Same sync guard as delete; past it, the built object goes straight to the data manager.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            Vehicle vehicle = make();
            mDataManager.save(vehicle, saveActionListener);
        }
    }
}
