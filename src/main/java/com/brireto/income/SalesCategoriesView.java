/*
 * Lists every sales category sorted by name, with rows that can be selected, edited or deleted.
 * Adding or editing opens SalesCategoryFormView as a modal. The adapter is bound to a query on the
 * container's Realm, bound again in refresh and unbound in removeListener.
 */
package com.brireto.income;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brireto.R;
import com.brireto.baseui.BaseListView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.SalesCategoryDataManager;
import com.brireto.library.ListDeleteActionListener;
import com.brireto.realm.SalesCategory;
import com.brireto.settings.adapter.SalesCategoryAdapter;
import com.brireto.ui.BackgroundForStatus;

public class SalesCategoriesView extends BaseListView<SalesCategory> {

    private SalesCategoryAdapter mAdapter;
    private final SalesCategoryDataManager mDataManager;

    public SalesCategoriesView(Context context, ViewContainer container, Bundle arguments) {
        super(context, container, arguments);
        standardSetup(context.getString(R.string.label_categories));
        mDataManager = new SalesCategoryDataManager(mContext, this.container.getRealm());

        // getItemView runs for every row shown, including recycled ones, so listeners and the
        // status background are reapplied to each reused view for its current item.
        mAdapter = new SalesCategoryAdapter(this, getSelectedItemId()) {
            @Override
            protected View getItemView(SalesCategory item, View convertView, ViewGroup parent, int position) {
                final View v = super.getItemView(item, convertView, parent, position);

                addListenersToItem(v, item);
                BackgroundForStatus.apply(v, item);

                return v;
            }
        };
        mAdapter.bindResults(mDataManager.getList().sort("name"), container.getRealm());
        setAdapter(mAdapter);
    }

    @Override
    public void refresh() {
        if (mAdapter != null && mDataManager != null) {
            // Binds the same name-sorted query as the constructor so the order matches after a
            // refresh.
            mAdapter.bindResults(mDataManager.getList().sort("name"), this.container.getRealm());
        }
    }

    @Override
    public void removeListener() {
        if (mAdapter != null) {
            mAdapter.unbindResults();
        }
    }

    @Override
    public void delete(SalesCategory item) {
        // The base class handles the item first, then the stored record is removed;
        // ListDeleteActionListener receives the outcome.
        super.delete(item);
        mDataManager.delete(item, new ListDeleteActionListener(this));
    }

    @Override
    public long getId(SalesCategory item) {
        return item.getId();
    }

    @Override
    public void add() {
        // Request code 0 is used for both add and edit, so the result is not told apart from other
        // modals.
        container.goToModal(SalesCategoryFormView.class, 0);
    }

    @Override
    public void edit(SalesCategory item) {
        Bundle args = new Bundle();
        args.putLong(SalesCategoryFormView.EXTRA_ID, item.getId());
        container.goToModal(SalesCategoryFormView.class, 0, args);
    }
}
