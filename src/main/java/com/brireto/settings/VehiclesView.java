/*
 * Lists vehicles on the base list screen and routes add, edit and delete to VehicleFormView and
 * VehicleDataManager. OdometerFormView also opens it with request code SELECT_VEHICLE_REQUEST and
 * a bundle holding "mode" and "id". The adapter is bound to the manager's results in refresh and
 * released in removeListener.
 */
package com.brireto.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brireto.R;
import com.brireto.baseui.BaseListView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.VehicleDataManager;
import com.brireto.library.ListDeleteActionListener;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;
import com.brireto.settings.adapter.VehicleAdapter;
import com.brireto.ui.BackgroundForStatus;

public class VehiclesView extends BaseListView<Vehicle> {

    private final VehicleDataManager mDataManager;
    private VehicleAdapter mAdapter;

    public VehiclesView(Context c, ViewContainer container, Bundle arguments) {
        super(c, container, arguments);

        standardSetup(c.getString(R.string.label_vehicles));

        mDataManager = new VehicleDataManager(mContext, this.container.getRealm());

        // The adapter gets the base list's selected item id and the current settings; each filled
        // row then gets the item listeners and BackgroundForStatus styling.
        mAdapter = new VehicleAdapter(this, getSelectedItemId(), Variables.getCurrent(mContext)) {
            @Override
            protected View getItemView(Vehicle vehicle, View convertView, ViewGroup parent, int position) {
                View v = super.getItemView(vehicle, convertView, parent, position);

                VehiclesView.this.addListenersToItem(v, vehicle);
                BackgroundForStatus.apply(v, vehicle);
                return v;
            }
        };
        setAdapter(mAdapter);
    }

    @Override
    public long getId(Vehicle vehicle) {
        return vehicle.getId();
    }

    @Override
    public void add() {
        // Request code 0 and no bundle, so the form opens in add mode.
        container.goToModal(VehicleFormView.class, 0);
    }

    @Override
    public void edit(Vehicle vehicle) {
        Bundle bundle = new Bundle();
        // VehicleFormView reads this id under its EXTRA_ID key and prefills the name from the
        // stored vehicle.
        bundle.putLong(VehicleFormView.EXTRA_ID, vehicle.getId());
        container.goToModal(VehicleFormView.class, 0, bundle);
    }

    @Override
    public void refresh() {
        // Guards against refresh running before both fields have been assigned.
        if (mAdapter != null && mDataManager != null) {
            mAdapter.bindResults(mDataManager.getList(), container.getRealm());
        }
    }

    @Override
    public void removeListener() {
        if (mAdapter != null) {
            // Releases the binding made in refresh.
            mAdapter.unbindResults();
        }
    }

    @Override
    public void delete(Vehicle vehicle) {
        // The base class does its own list-side step first, then the data manager deletes the
        // record with a list listener.
        super.delete(vehicle);
        mDataManager.delete(vehicle, new ListDeleteActionListener(this));
    }

}
