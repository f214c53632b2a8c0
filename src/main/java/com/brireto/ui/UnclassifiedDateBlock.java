/*
 * Shows a Date as day of month, uppercased short month and optional short time text, and updates
 * it from a DatePickerDialog while keeping the current time of day. set() stores the date in mDate
 * and refreshes the labels. onDateSet builds the picked date, passes it through set() and then
 * tells the DateSetListener. Save and restore keep only the date's millisecond value, and a
 * missing value stands for a null date.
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
public class UnclassifiedDateBlock extends FrameLayout implements DatePickerDialog.OnDateSetListener {
    /**
     * These static formatters are shared by all instances. Locale.US fixes the day and month text,
     * such as 5 and Mar, while TIME uses the device's default locale.
     */
    private static final SimpleDateFormat DAY_OF_MONTH = new SimpleDateFormat("d", Locale.US);
    private static final SimpleDateFormat MONTH = new SimpleDateFormat("MMM", Locale.US);
    private static final DateFormat TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

    protected Date mDate = new Date();
    TextView dayOfMonth, month, time;

    protected boolean timeVisible = true;


    public void setListener(DateSetListener listener) {
        this.mListener = listener;
    }

    private DateSetListener mListener = null;

    public UnclassifiedDateBlock(Context context) {
        super(context);
        init();
    }

    public UnclassifiedDateBlock(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        Theme theme = context.getTheme();
        TypedArray styles = theme.obtainStyledAttributes(attrs,
                R.styleable.UnclassifiedDateBlock,
                0, 0);

        // Read before init() so that setTimeVisibility sees it. An absent attribute gives false
        // here, whereas the one-argument constructor leaves it true.
        timeVisible = styles.getBoolean(1, false);
        styles.recycle();
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.unclassified_date_block, this, true);
        dayOfMonth      = findViewById(R.id.date_block_day_of_month);
        month           = findViewById(R.id.date_block_month);
        time            = findViewById(R.id.date_block_time);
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
        // Unlike the date labels, the time label stays hidden whenever timeVisible is false, even
        // for a non-null date.
        time.setVisibility(timeVisible ? VISIBLE : GONE);
    }

    private void setDayMonthText(Date date) {
        // Checking mDate is equivalent to checking date, because set() assigns mDate first.
        if (mDate != null) {
            dayOfMonth.setText(DAY_OF_MONTH.format(date));
            month.setText(MONTH.format(date).toUpperCase());
        } else {
            dayOfMonth.setText("");
            month.setText("");
        }
    }

    public Date get() {
        return mDate;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current moment, so the picked year, zero-based month and day replace
        // only the date part, and the time of day stays that of now.
        GregorianCalendar date = new GregorianCalendar();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, monthOfYear);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        set(date.getTime());
        if (mListener != null) {
            mListener.onDateSet(mDate);
        }
    }

    public DateSetListener getListener() {
        return mListener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        if (mDate != null) {
            bundle.putLong("time", mDate.getTime());
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restores into the existing Date object; a missing "time" key restores a null date.
            if (bundle.containsKey("time")) {
                // A prior set(null) leaves mDate null, so a fresh Date is created before its time
                // is restored.
                if (mDate == null) mDate = new Date();
                mDate.setTime(bundle.getLong("time"));
                set(mDate);
            } else {
                set(null);
            }
            // The superclass gets back the state it saved, not the wrapping Bundle.
            state = bundle.getParcelable("instanceState");

        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Called by onDateSet with the newly stored date, after the labels have been updated.
     */
    public interface DateSetListener {
        void onDateSet(Date newDate);
    }
}
