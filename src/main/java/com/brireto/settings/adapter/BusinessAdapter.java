/*
 * Lists businesses for the settings screen in two sections, the current default business under
 * "Default" and every other business under "All". addData splits the list using the default id
 * from SettingsVariables. getItemView draws each row with a button that makes that business the
 * default, and getHeaderView titles each section. Pressing the button saves the new default, then
 * redraws the rows so they compare against the updated defaultId.
 */
package com.brireto.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.library.Utils;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Business;
import com.brireto.realm.Constants;
import com.brireto.ui.BackgroundForStatus;

import java.util.List;

/**
 * Adapter for Businesses
 */
public class BusinessAdapter extends RealmSectionedAdapter<Business, String> {

    private final BaseContainedView mView;
    private final long mSelectedItemId;
    private LayoutInflater mInflater;
    /**
     * Id of the default business; it starts at 0 and is replaced in addData and after each
     * default-button press, and getItemView compares every row against it.
     */
    private Long defaultId;
    private SettingsVariables settingsVariables;

    public BusinessAdapter(BaseContainedView view, long selectedItemId, SettingsVariables settingsVariables) {
        mView = view;
        mSelectedItemId = selectedItemId;
        mInflater = LayoutInflater.from(view.getContext());
        defaultId = 0L;
        this.settingsVariables = settingsVariables;
    }

    @Override
    public void addData(List<Business> data) {
        // The default id is read once before splitting, so every business is checked against the
        // same value. Example: ids 3, 5 and 7 with default 5 give Default [5] and All [3, 7]; both
        // sections are added even when one stays empty.
        defaultId = settingsVariables.getDefaultBusiness().getId();
        Section sectionForDefault = addSection("Default");
        Section sectionForOther = addSection("All");
        for (Business business : data) {
            if (business.getId() == defaultId) {
                sectionForDefault.mItems.add(business);
            } else {
                sectionForOther.mItems.add(business);
            }
        }
    }

    @Override
    protected View getItemView(Business item, View convertView, ViewGroup parent, int position) {
        if (convertView == null || !(convertView instanceof TextView))
            convertView = mInflater.inflate(R.layout.row_simple_default, parent, false);

        TextView textView = (TextView) convertView.findViewById(R.id.text);
        Button defaultButton = (Button) convertView.findViewById(R.id.defaultButton);

        textView.setText(item.getName());

        // The default business gets no button, since it is already the default.
        if (defaultId == item.getId()) {
            defaultButton.setVisibility(View.GONE);
        }

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                defaultButtonClicked(item, view.getContext().getApplicationContext());
            }
        });

        textView.setSelected(item.getId() == mSelectedItemId);

        BackgroundForStatus.apply(convertView, item);

        return convertView;
    }

    void defaultButtonClicked(Business business, Context context) {
        // Order matters: the choice is stored, flagged dirty and saved with the adapter's realm
        // before the push, so the pushed user data already holds it. defaultId is updated last and
        // the list redrawn, which changes which rows hide the button but leaves each business in
        // its current section until addData runs again.
        settingsVariables.setDefaultBusiness(business);
        settingsVariables.setFlags(Constants.FLAG_DIRTY);
        settingsVariables.save(this.mRealm);
        Utils.pushUser(context);
        defaultId = business.getId();
        this.notifyDataSetChanged();
    }

    @Override
    protected View getHeaderView(Section section, View headerView, ViewGroup parent) {
        SectionHolder holder;
        // A header view is reused only when its tag holds a SectionHolder; otherwise one is
        // inflated and tagged, so later calls skip the view lookups.
        if (headerView != null && headerView.getTag() instanceof SectionHolder) {
            holder = (SectionHolder) headerView.getTag();
        } else {
            // initialize the view and the holder
            headerView = mInflater.inflate(R.layout.header_two_part, parent, false);
            holder = new SectionHolder();
            holder.leftTextView = (TextView) headerView.findViewById(R.id.two_part_header_left);
            holder.rightTextView = (TextView) headerView.findViewById(R.id.two_part_header_right);
            headerView.setTag(holder);
        }

        // update the data in the holder
        holder.leftTextView.setText(section.mData);

        return headerView;
    }

    class SectionHolder {
        TextView leftTextView;
        TextView rightTextView;
    }
}
