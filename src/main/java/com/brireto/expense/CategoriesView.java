/*
 * Shows the user's categories as a list sorted by name, backed by a data manager over the
 * container's Realm and an adapter whose rows get the list's listeners and a status background.
 * Adding opens the category form as a modal with no arguments, editing opens it with the category
 * id, and deletion goes through the data manager.
 */
package com.brireto.expense;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brireto.R;
import com.brireto.baseui.BaseListView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.CategoryDataManager;
import com.brireto.library.ListDeleteActionListener;
import com.brireto.realm.Category;
import com.brireto.settings.adapter.CategoryAdapter;
import com.brireto.ui.BackgroundForStatus;

public class CategoriesView extends BaseListView<Category> {
    private CategoryAdapter mAdapter;
    private final CategoryDataManager mDataManager;

    public CategoriesView(Context context, ViewContainer viewContainer, Bundle args) {
        super(context, viewContainer, args);
        standardSetup(context.getString(R.string.label_categories));
        mDataManager = new CategoryDataManager(mContext, container.getRealm());
        // Each row view from the base adapter gets the list's item listeners and a background
        // chosen from the category on every call, so recycled views are restyled too.
        mAdapter = new CategoryAdapter(this, getSelectedItemId()) {
            @Override
            protected View getItemView(Category category, View convertView, ViewGroup parent, int position) {
                View v = super.getItemView(category, convertView, parent, position);
                addListenersToItem(v, category);
                BackgroundForStatus.apply(v, category);
                return v;
            }
        };
        // Sorting by name here and again in refresh keeps the row order the same after a rebind.
        mAdapter.bindResults(mDataManager.getList().sort("name"), container.getRealm());
        setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh() {
        // The null checks turn a call made before both fields are set into a no-op.
        if (mAdapter!=null && mDataManager!=null) {
            mAdapter.bindResults(mDataManager.getList().sort("name"), container.getRealm());
        }
    }

    @Override
    public void removeListener() {
        if (mAdapter!=null) {
            mAdapter.unbindResults();
        }
    }

    @Override
    public void delete(Category category) {
        super.delete(category);
        mDataManager.delete(category, new ListDeleteActionListener(this));
    }

    @Override
    public long getId(Category item) {
        return item.getId();
    }

    @Override
    public void add() {
        container.goToModal(CategoryFormView.class, 0);
    }

    @Override
    public void edit(Category item) {
        Bundle b = new Bundle();
        b.putLong("category_id", item.getId());
        // Passes the id under the key "category_id", while add sends no bundle, so only an edit
        // gives the form a category id.
        container.goToModal(CategoryFormView.class, 0, b);
    }
}
