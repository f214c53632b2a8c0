/*
 * Lists odometer readings grouped by vehicle, newest year first, with the default vehicle's group
 * on top. addData sorts the readings, finds or creates one section per vehicle keyed by a Header
 * holding its id and name, then moves the default vehicle's section to index 0 and flags it.
 * getHeaderView shows the vehicle name with a "Default" label on that flagged header, and
 * getItemView shows the year of each reading.
 */
package com.brireto.settings.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.realm.Odometer;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;
import com.brireto.ui.BackgroundForStatus;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for Odometers, grouped by vehicle
 */
public class OdometerAdapter extends RealmSectionedAdapter<Odometer, OdometerAdapter.Header> {

    private final BaseContainedView mView;
    private final long mSelectedItemId;
    private LayoutInflater mInflater;

    public OdometerAdapter(BaseContainedView view, long selectedItemId) {
        mView = view;
        mSelectedItemId = selectedItemId;
        mInflater = LayoutInflater.from(view.getContext());
    }

    @Override
    public void addData(List<Odometer> data) {

        long startTime = System.nanoTime();

        // Sort the odometers for newer on top
        Collections.sort(data, (o1, o2) -> {
            return Integer.compare(o2.getYear(), o1.getYear());
        });

        // The default vehicle comes from the live Variables in the container's realm.
        Vehicle mVehicle = Variables.getLive(mView.getContainer().getRealm()).getDefault_vehicle();
        Section defaultSection = null;
        for (Odometer odometer : data) {
            Vehicle v = odometer.getVehicle_obj();
            boolean headerSectionFound = false;
            // Linear search through the existing sections by vehicle id, so each vehicle with
            // readings gets exactly one section, created at its first reading.
            for (Section section : mSections) {
                if (v.getId() == section.mData.id) {
                    section.mItems.add(odometer);
                    headerSectionFound = true;
                    break;
                }
            }
            if (!headerSectionFound) {
                Section vehicleSection = addSection(new Header(v));
                // Only a newly created section is checked against the default vehicle, which is
                // enough because each vehicle's section is created once.
                if (v.getId() == mVehicle.getId())
                    defaultSection = vehicleSection;
                vehicleSection.mItems.add(odometer);
            }
        }
        // The default vehicle's section goes first
        if (defaultSection != null) {
            // Example: readings with years 3 (vehicle A), 5 (B) and 4 (A) sort to 5, 4, 3, giving
            // sections B [5] and A [4, 3]; with A as the default the order becomes A, B and A's
            // header reads "Default".
            mSections.remove(defaultSection);
            mSections.add(0, defaultSection);
            defaultSection.mData.isDefault = true;
        }
        // Logs how many nanoseconds the sorting and grouping took.
        Log.d("TripAdapter addData nan", String.valueOf(System.nanoTime() - startTime));
    }

    protected View getItemView(Odometer item, View convertView, ViewGroup parent, int position) {

        if (convertView == null || !(convertView instanceof TextView))
            convertView = mInflater.inflate(R.layout.row_simple, parent, false);

        ((TextView) convertView).setText(String.valueOf(item.getYear()));
        convertView.setSelected(item.getId() == mSelectedItemId);

        BackgroundForStatus.apply(convertView, item);

        return convertView;
    }

    @Override
    protected View getHeaderView(Section section, View headerView, ViewGroup parent) {
        SectionHolder holder;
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
        holder.leftTextView.setText(section.mData.name);
        // Cleared for other sections so a recycled header does not keep the label.
        holder.rightTextView.setText(section.mData.isDefault ? "Default" : "");

        return headerView;
    }

    /**
     * Section data: id matches readings to their vehicle, and isDefault, false until addData flags
     * one section, drives the header's right-hand label.
     */
    public static class Header {
        long id;
        String name;
        boolean isDefault;

        public Header(Vehicle v) {
            isDefault = false;
            this.id = v.getId();
            this.name = v.getName();
        }
    }

    class SectionHolder {
        TextView leftTextView;
        TextView rightTextView;
    }
}
