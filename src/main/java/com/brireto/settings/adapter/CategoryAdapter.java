/*
 * Shows categories as one flat list. addData puts every category into a single section with no
 * header data, getItemView renders each as a name row marked selected when its id matches the one
 * given at construction, and every header is a blank view.
 */
package com.brireto.settings.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.realm.Category;
import com.brireto.ui.BackgroundForStatus;

import java.util.List;

/**
 * Adapter for Categories
 */
public class CategoryAdapter extends RealmSectionedAdapter<Category, Void> {

    private final BaseContainedView mView;
    private final long mSelectedItemId;
    private LayoutInflater mInflater;

    public CategoryAdapter(BaseContainedView view, long selectedItemId) {
        mView = view;
        mSelectedItemId = selectedItemId;
        mInflater = LayoutInflater.from(view.getContext());
    }

    /**
     * Add data to the adapter
     *
     * @param data List of Categories
     */
    public void addData(List<Category> data) {
        // The null header data is never read, because getHeaderView ignores the section it is
        // given.
        Section s = addSection(null);
        s.mItems.addAll(data);
    }

    protected View getItemView(Category item, View convertView, ViewGroup parent, int position) {

        if (convertView == null || !(convertView instanceof TextView))
            convertView = mInflater.inflate(R.layout.row_simple, parent, false);

        ((TextView) convertView).setText(item.getName());
        // Selection is decided by id each time a row is drawn, so a recycled row does not keep an
        // earlier selected state.
        convertView.setSelected(item.getId() == mSelectedItemId);

        BackgroundForStatus.apply(convertView, item);

        return convertView;
    }

    protected View getHeaderView(Section section, View headerView, ViewGroup parent) {
        // A fresh empty view on each call, so the single section shows no visible header.
        return new View(mView.getContext());
    }
}
