/*
 * Shows sales categories as a single flat list with no visible headers. addData places all of them
 * in one section whose header data is null, getItemView renders a name row selected when its id
 * equals the id passed to the constructor, and getHeaderView returns an empty view.
 */
package com.brireto.settings.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.realm.SalesCategory;
import com.brireto.ui.BackgroundForStatus;

import java.util.List;

/**
 * Adapter for SalesCategories
 */
public class SalesCategoryAdapter extends RealmSectionedAdapter<SalesCategory, Void> {

    private final BaseContainedView mView;
    private final long mSelectedItemId;
    private LayoutInflater mInflater;

    public SalesCategoryAdapter(BaseContainedView view, long selectedItemId) {
        mView = view;
        mSelectedItemId = selectedItemId;
        mInflater = LayoutInflater.from(view.getContext());
    }

    /**
     * Add data to the adapter
     *
     * @param data List of SalesCategories
     */
    public void addData(List<SalesCategory> data) {
        Section s = addSection(null);
        s.mItems.addAll(data);
    }

    protected View getItemView(SalesCategory item, View convertView, ViewGroup parent, int position) {

        if (convertView == null || !(convertView instanceof TextView))
            convertView = mInflater.inflate(R.layout.row_simple, parent, false);

        ((TextView) convertView).setText(item.getName());
        // Evaluated on every bind, so a reused row is reset to unselected when its id differs.
        convertView.setSelected(item.getId() == mSelectedItemId);

        BackgroundForStatus.apply(convertView, item);

        return convertView;
    }

    protected View getHeaderView(Section section, View headerView, ViewGroup parent) {
        // Built new each time and holds nothing, so the one section has no visible title.
        return new View(mView.getContext());
    }
}
