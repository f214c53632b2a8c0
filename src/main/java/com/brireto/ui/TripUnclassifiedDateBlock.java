/*
 * Shows one Date split into day of month, uppercased short month, full weekday name and short time
 * text, and lets a DatePickerDialog replace its day while keeping the current time of day. The
 * date is held in mDate; set() stores it and refreshes the labels. onDateSet builds the picked
 * date, calls set() and then notifies the listener. Saved state keeps only the date's millisecond
 * value, and a null date blanks the labels.
 */
package com.brireto.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brireto.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class TripUnclassifiedDateBlock extends FrameLayout implements DatePickerDialog.OnDateSetListener {
    /**
     * These formatters are shared by all instances. With Locale.US they give unpadded day numbers
     * such as 5, short month names such as Mar and full weekday names such as Tuesday, while TIME
     * follows the device's default locale.
     */
    private static final SimpleDateFormat DAY_OF_MONTH = new SimpleDateFormat("d", Locale.US);
    private static final SimpleDateFormat MONTH        = new SimpleDateFormat("MMM",Locale.US);
    private static final SimpleDateFormat DAY_OF_WEEK  = new SimpleDateFormat("EEEE",Locale.US);
    private static final java.text.DateFormat TIME     = DateFormat.getTimeInstance(DateFormat.SHORT);
    TextView dayOfMonth, month, time, dayOfWeek;
    protected Date mDate = new Date();
    /**
     * Consulted only at init to hide the time label; a later set() with a non-null date makes the
     * time visible again regardless of this value.
     */
    protected boolean timeVisible = true;

    public void setListener(UnclassifiedDateBlock.DateSetListener listener) {
        this.mListener = listener;
    }

    private UnclassifiedDateBlock.DateSetListener mListener = null;

    public TripUnclassifiedDateBlock(Context context) {
        super(context);
        init();
    }

    public TripUnclassifiedDateBlock(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        Theme theme = context.getTheme();
        TypedArray styles = theme.obtainStyledAttributes(attrs,
                R.styleable.UnclassifiedDateBlock,
                0, 0);

        // Read before init() because setTimeVisibility depends on it. When the attribute is absent
        // this gives false, whereas the one-argument constructor keeps true.
        timeVisible = styles.getBoolean(1, false);
        styles.recycle();
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.trip_unclassified_date_block, this, true);
        dayOfMonth      = findViewById(R.id.date_block_day_of_month);
        month           = findViewById(R.id.date_block_month);
        time            = findViewById(R.id.date_block_time);
        dayOfWeek       = findViewById(R.id.date_block_day_of_week);
        setTimeVisibility();
    }

    protected void setTimeVisibility() {
        if (!timeVisible) time.setVisibility(GONE);
    }

    public void set(Date date) {
        this.mDate = date;
        setDayMonthText(date);
        setTimeText(date);
    }

    private void setTimeText(Date date) {
        if (date == null) {
            time.setVisibility(GONE);
            return;
        }
        time.setText(TIME.format(date));
        time.setVisibility(VISIBLE);
    }

    private void setDayMonthText(Date date) {
        // set() assigns mDate before calling this, so checking mDate gives the same answer as
        // checking date.
        if (mDate != null) {
            dayOfMonth.setText(DAY_OF_MONTH.format(date));
            month.setText(MONTH.format(date).toUpperCase());
            dayOfWeek.setText(DAY_OF_WEEK.format(date));
        } else {
            dayOfMonth.setText("");
            month.setText("");
            dayOfWeek.setText("");
        }
    }

    public Date get() {
        return mDate;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The calendar starts at the current moment, so only year, month and day are replaced and
        // the time of day stays that of now. monthOfYear is zero-based, matching Calendar.MONTH.
        GregorianCalendar date = new GregorianCalendar();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, monthOfYear);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        set(date.getTime());
        // The listener receives the Date that set() just stored, after the labels are updated.
        if (mListener != null) {
            mListener.onDateSet(mDate);
        }
    }

    public UnclassifiedDateBlock.DateSetListener getListener() {
        return mListener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // A null date is saved by leaving out the key, which onRestoreInstanceState turns back
        // into set(null).
        if (mDate != null) {
            bundle.putLong("time", mDate.getTime());
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Mutates the existing Date in place, which callers holding get() also see; a missing
            // key leaves the block cleared.
            if (bundle.containsKey("time")) {
                mDate.setTime(bundle.getLong("time"));
                set(mDate);
            } else {
                set(null);
            }
            // Hands the superclass its own saved state rather than the wrapping Bundle; a state of
            // any other type is passed through unchanged.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }
}
