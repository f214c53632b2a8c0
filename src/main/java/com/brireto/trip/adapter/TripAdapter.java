/*
 * Groups trips into month sections and draws a row per trip and a header per month. addData puts
 * each trip into the section with the same month and year, or starts a new one, and adds the
 * trip's distance to that section's total. It then sorts months newest first and trips within each
 * month newest first. Both view methods reuse a recycled view only if its tag holds the right
 * holder type. They format distances with the session's settings, and in select mode they mark the
 * row whose id matches the chosen id.
 */
package com.brireto.trip.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.adapter.BaseSectionedAdapter;
import com.brireto.baseui.adapter.RealmSectionedAdapter;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Trip;
import com.brireto.realm.Variables;
import com.brireto.server.BriretoSession;
import com.brireto.ui.BackgroundForStatus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Class TripAdapter adapts the data set model of any trip quality into the UI.
 */
public class TripAdapter extends RealmSectionedAdapter<Trip, TripAdapter.TripHeader> {

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * True only when built through the selecting constructor; it alone decides whether rows get
     * their selected state set.
     */
    private boolean mSelectMode = false;
    /**
     * Left at 0 by the list constructor, where select mode is off and it is never read.
     */
    private long mSelectedId;

    public static class TripHeader {
        public GregorianCalendar mCalendar;
        /**
         * Sum of getDistance over every trip placed in this section.
         */
        public double mMilesTotal;

        public TripHeader(GregorianCalendar calendar) {
            // Copies the time rather than keeping the reference, because addData reuses one
            // calendar for every trip and would otherwise move every header it created.
            mCalendar = new GregorianCalendar();
            mCalendar.setTimeInMillis(calendar.getTimeInMillis());
        }
    }


    /**
     * Instantiates a new trip adapter that is used for selecting trips.
     *
     * @param context the context
     */
    public TripAdapter(Context context, long selectedId) {
        super();
        mContext = context;
        mSelectedId = selectedId;
        mSelectMode = true;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Instantiates a new trip adapter to view the trips in an ordered list.
     */
    public TripAdapter(BaseContainedView containedView) {
        super();
        mContext = containedView.getContext();
        mSelectMode = false;
        mInflater = LayoutInflater.from(mContext);
    }

    // placing it in a static variable ensures its not recreated every time a header is drawn
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("LLL yyyy");

    @Override
    public void addData(List<Trip> items) {

        long time = System.nanoTime();

        // A single calendar is reused for each trip; TripHeader copies it when a section is
        // created.
        GregorianCalendar date = new GregorianCalendar();
        for (Trip t : items) {

            date.setTimeInMillis(Trip.getDate(t).getTime());

            // find section
            boolean found = false;
            // Searches from the newest-added section backward. For trips dated in months A, B, A,
            // the first creates section A, the second creates B, and the third matches A.
            for (int j = mSections.size() - 1; j >= 0; j--) {
                Section currentSection = mSections.get(j);
                if (date.get(GregorianCalendar.MONTH) == currentSection.mData.mCalendar.get(GregorianCalendar.MONTH) &&
                        date.get(GregorianCalendar.YEAR) == currentSection.mData.mCalendar.get(GregorianCalendar.YEAR)) {
                    found = true;
                    // add row
                    currentSection.mItems.add(0, t);
                    currentSection.mData.mMilesTotal += t.getDistance();
                    break;
                }
            }

            // no section for this month yet, start one
            if (!found) {
                // The header keeps the month of the first trip seen for it, with that trip's exact
                // time.
                Section newSec = addSection(new TripHeader(date));
                newSec.mItems.add(t);
                newSec.mData.mMilesTotal += t.getDistance();
            }
        }
        // sort sections by date last first
        Collections.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section section2) {
                int res = section.mData.mCalendar.compareTo(section2.mData.mCalendar);
                // Negating gives descending order. Each header holds a time inside its own month
                // and no two sections share a month and year, so comparing full times orders the
                // months correctly.
                return -res;
            }
        });

        // sort items in sections
        for (Section s : mSections) {
            // Every section is re-sorted on each call, including sections that received no new
            // trips.
            Collections.sort(s.mItems, new Comparator<Trip>() {
                @Override
                public int compare(Trip trip, Trip trip2) {
                    // order is important here, we are sorting with last date and time first
                    int res = Trip.getDate(trip).compareTo(Trip.getDate(trip2));
                    //last then first date
                    return -res;
                }
            });
        }

        // Logs how long the call took, in nanoseconds.
        Log.d("TripAdapter addData nan", String.valueOf(System.nanoTime() - time));
    }

    @Override
    protected View getItemView(Trip trip, View convertView, ViewGroup parent, int position) {
        ItemHolder holder;
        // The instanceof check stops a recycled header view, tagged with a SectionHolder, from
        // being reused as a trip row.
        if (convertView == null || !(convertView.getTag() instanceof ItemHolder)) {
            convertView = mInflater.inflate(R.layout.row_trip, parent, false);
            holder = new ItemHolder();
            holder.dayTextView = ((TextView) convertView.findViewById(R.id.row_trip_day));
            holder.colorView = convertView.findViewById(R.id.row_trip_color);
            holder.distanceTextView = ((TextView) convertView.findViewById(R.id.row_trip_distance));
            holder.locationTextView = ((TextView) convertView.findViewById(R.id.row_trip_location));
            holder.unitTextView = ((TextView) convertView.findViewById(R.id.row_trip_unit));
            holder.whatTextView = ((TextView) convertView.findViewById(R.id.row_trip_what));
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        //if in select mode, make the selected trip different color
        if (mSelectMode) {
            if (trip.getId() == mSelectedId) {
                convertView.setSelected(true);
            } else {
                convertView.setSelected(false);
            }
        }

        SettingsVariables settingsVariables = BriretoSession.getInstance(convertView.getContext()).settingsVariables;
        holder.colorView.setBackgroundColor(mContext.getResources().getColor(trip.isPersonal() ? R.color.personalColor : R.color.businessColor));
        // Two-digit day of the month, so the fifth shows as 05.
        holder.dayTextView.setText(DateFormat.format("dd", Trip.getDate(trip)));
        holder.distanceTextView.setText(Variables.getDistanceString(settingsVariables, trip.getDistance()));
        holder.locationTextView.setText(Trip.getToFromString(trip));
        holder.unitTextView.setText(Variables.getPrettyDistanceUnit(settingsVariables, mContext));
        holder.whatTextView.setText(trip.getDescription());

        BackgroundForStatus.apply(convertView, trip);
        return convertView;
    }

    @Override
    protected View getHeaderView(Section section, View convertView, ViewGroup parent) {
        SectionHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof SectionHolder)) {
            convertView = mInflater.inflate(R.layout.header_two_part, parent, false);
            holder = new SectionHolder();
            holder.leftTextView = (TextView) convertView.findViewById(R.id.two_part_header_left);
            holder.rightTextView = (TextView) convertView.findViewById(R.id.two_part_header_right);
            convertView.setTag(holder);
        } else {
            holder = (SectionHolder) convertView.getTag();
        }

        SettingsVariables settingsVariables = BriretoSession.getInstance(convertView.getContext()).settingsVariables;
        holder.leftTextView.setText(MONTH_FORMAT.format(section.mData.mCalendar.getTime()));
        // Right side shows the month's total distance, a space, then the unit label.
        holder.rightTextView.setText(Variables.getDistanceString(settingsVariables, section.mData.mMilesTotal) + " "
                + Variables.getPrettyDistanceUnit(settingsVariables, mContext));

        return convertView;
    }

    /**
     * Cached child views stored as the row's tag so that rebinding skips the findViewById lookups.
     */
    public class ItemHolder {
        TextView dayTextView;
        View colorView;
        TextView distanceTextView;
        TextView locationTextView;
        TextView unitTextView;
        TextView whatTextView;
    }

    /**
     * Tag type for header views; its class also tells a header view apart from a row view on
     * reuse.
     */
    class SectionHolder {
        TextView leftTextView;
        TextView rightTextView;
    }
}
