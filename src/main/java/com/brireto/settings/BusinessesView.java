/*
 * Lists businesses from BusinessDataManager on the base list screen and routes its add, edit and
 * delete actions. Add opens BusinessFormView with no id, edit passes the row's id in a bundle, and
 * delete goes through the data manager with a list-side listener. The adapter is bound to the
 * manager's results in refresh and released in removeListener.
 */
package com.brireto.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brireto.R;
import com.brireto.baseui.BaseListView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.library.ListDeleteActionListener;
import com.brireto.realm.Business;
import com.brireto.realm.Variables;
import com.brireto.settings.adapter.BusinessAdapter;
import com.brireto.ui.BackgroundForStatus;

public class BusinessesView extends BaseListView<Business> {

    private final BusinessDataManager mDataManager;
    private BusinessAdapter mAdapter;

    public BusinessesView(Context c, ViewContainer container, Bundle arguments) {
        super(c, container, arguments);

        standardSetup(c.getString(R.string.label_businesses));

        mDataManager = new BusinessDataManager(mContext, this.container.getRealm());

        // After the adapter fills a row, the row gets the base list's item listeners and is styled
        // by BackgroundForStatus from its record.
        mAdapter = new BusinessAdapter(this, getSelectedItemId(), Variables.getCurrent(mContext)) {
            @Override
            protected View getItemView(Business business, View convertView, ViewGroup parent, int position) {
                View v = super.getItemView(business, convertView, parent, position);

                BusinessesView.this.addListenersToItem(v, business);
                BackgroundForStatus.apply(v, business);
                return v;
            }
        };
        setAdapter(mAdapter);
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
            // Releases the binding to the query results made in refresh.
            mAdapter.unbindResults();
        }
    }

    @Override
    public void delete(Business business) {
        // The base class does its own list-side step first, then the record is removed through the
        // data manager.
        super.delete(business);
        mDataManager.delete(business, new ListDeleteActionListener(this));
    }

    @Override
    public long getId(Business business) {
        return business.getId();
    }

    @Override
    public void add() {
        // Request code 0 and no bundle, so the form reads its id as 0 and opens in add mode.
        container.goToModal(BusinessFormView.class, 0);
    }

    @Override
    public void edit(Business business) {
        Bundle bundle = new Bundle();
        bundle.putLong(BusinessFormView.EXTRA_ID, business.getId());
        // The form reads this id under EXTRA_ID and loads the record to prefill its name.
        container.goToModal(BusinessFormView.class, 0, bundle);
    }


}
