/*
 * Lists stored odometer readings on the base list screen and forwards its actions. Add opens
 * OdometerFormView with no id, edit passes the row's id, and delete removes the record through
 * OdometerDataManager. Unlike the business and vehicle lists, the adapter is bound to the
 * manager's results already in the constructor. Refresh binds it again, and removeListener
 * releases the binding.
 */
package com.brireto.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brireto.R;
import com.brireto.baseui.BaseListView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.OdometerDataManager;
import com.brireto.library.ListDeleteActionListener;
import com.brireto.realm.Odometer;
import com.brireto.settings.adapter.OdometerAdapter;
import com.brireto.ui.BackgroundForStatus;

public class OdometersView extends BaseListView<Odometer> {

    private final OdometerDataManager mDataManager;
    private OdometerAdapter mAdapter;

    public OdometersView(Context c, ViewContainer container, Bundle arguments) {
        super(c, container, arguments);

        standardSetup(c.getString(R.string.label_odometers));

        mDataManager = new OdometerDataManager(mContext, this.container.getRealm());

        // After the adapter fills a row, the row gets the base list's item listeners and is styled
        // by BackgroundForStatus; this adapter takes no settings object.
        mAdapter = new OdometerAdapter(this, getSelectedItemId()) {
            @Override
            protected View getItemView(Odometer odometer, View convertView, ViewGroup parent, int position) {
                View v = super.getItemView(odometer, convertView, parent, position);

                OdometersView.this.addListenersToItem(v, odometer);
                BackgroundForStatus.apply(v, odometer);
                return v;
            }
        };
        // Binding before setAdapter means the adapter already holds results when it is attached.
        mAdapter.bindResults(mDataManager.getList(), this.container.getRealm());
        setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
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
            // Releases the binding to the query results.
            mAdapter.unbindResults();
        }
    }

    @Override
    public void delete(Odometer odometer) {
        // The base class does its own list-side step first, then the data manager deletes the
        // record with a list listener.
        super.delete(odometer);
        mDataManager.delete(odometer, new ListDeleteActionListener(this));
    }

    @Override
    public long getId(Odometer odometer) {
        return odometer.getId();
    }

    @Override
    public void add() {
        // Request code 0 and no bundle, so the form reads its id as 0 and opens in add mode.
        container.goToModal(OdometerFormView.class, 0);
    }

    @Override
    public void edit(Odometer odometer) {
        Bundle bundle = new Bundle();
        bundle.putLong(OdometerFormView.EXTRA_ID, odometer.getId());
        container.goToModal(OdometerFormView.class, 0, bundle);
    }

}
