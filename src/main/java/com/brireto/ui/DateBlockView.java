/*
 * Date block that splits one Date into day-of-month, weekday, month and year labels, plus a time
 * label when needed, formatted in US English. When editable, a tap opens a DatePickerDialog themed
 * by the personal flag and seeded with the current value. The picked day goes back through set and
 * is reported to the optional DateSetListener. The date survives state saving as a millisecond
 * value stored in a Bundle next to the superclass state.
 */
package com.brireto.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.brireto.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateBlockView extends FrameLayout implements DatePickerDialog.OnDateSetListener {

    /**
     * The formatters are shared by every instance; Locale.US keeps weekday and month abbreviations
     * in English whatever the device language.
     */
    private static final SimpleDateFormat DAY_OF_MONTH = new SimpleDateFormat("d", Locale.US);
    private static final SimpleDateFormat DAY_OF_WEEK = new SimpleDateFormat("E", Locale.US);
    private static final SimpleDateFormat MONTH = new SimpleDateFormat("MMM", Locale.US);
    /**
     * 12-hour clock with an AM/PM marker; only setWithTime fills the time label.
     */
    private static final DateFormat TIME = new SimpleDateFormat("hh:mm a", Locale.US);
    private static final SimpleDateFormat YEAR  = new SimpleDateFormat("yyyy",Locale.US);

    TextView dayOfMonth, dayOfWeek, month, time, year;
    public  boolean personal = false;

    private boolean mEditable = true;
    /**
     * Starts at the moment of construction, so the picker has a date to open on before set is
     * called.
     */
    private Date    mDate = new Date();
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mEditable)
                return;
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(mDate);
            int style = personal ? R.style.BriretoTheme_Dialog : R.style.BriretoTheme_DialogBusiness;
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes
            // through unchanged.
            new DatePickerDialog(getContext(), style, DateBlockView.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };
    private DateSetListener mListener = null;

    public DateBlockView(Context context) {
        super(context);
        init();
    }

    public DateBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ui_time_date_block, this, true);

        dayOfMonth = findViewById(R.id.date_block_day_of_month);
        dayOfWeek = findViewById(R.id.date_block_day_of_week);
        month = findViewById(R.id.date_block_month);
        time = findViewById(R.id.date_block_time);
        year = findViewById(R.id.date_block_year);

        setOnClickListener(clickListener);
    }

    /**
     * set does not touch the time label, so this method writes it afterwards.
     */
    public void setWithTime(Date date) {
        set(date);
        time.setText(TIME.format(date));
    }

    public void setMainColor(@ColorInt int color) {
        month.setBackgroundColor(color);
        year.setBackgroundColor(color);
        dayOfMonth.setTextColor(color);
    }

    public void set(Date date) {
        mDate = date;
        dayOfMonth.setText(DAY_OF_MONTH.format(date));
        dayOfWeek.setText(DAY_OF_WEEK.format(date));
        month.setText(MONTH.format(date));
        year.setText(YEAR.format(date));
    }

    public void set(Date date, String description) {
        mDate = date;
        dayOfMonth.setText(DAY_OF_MONTH.format(date));
        dayOfWeek.setText(DAY_OF_WEEK.format(date));
        month.setText(MONTH.format(date));
        year.setText(YEAR.format(date));
    }

    public Date get() {
        return mDate;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        this.mEditable = editable;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // A new calendar starts at the current instant, so the result keeps the current time of
        // day with the picked year, month and day.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        set(cal.getTime());
        // The listener receives mDate after set has replaced it.
        if (mListener != null)
            mListener.onDateSet(mDate);
    }

    public DateSetListener getListener() {
        return mListener;
    }

    public void setListener(DateSetListener listener) {
        this.mListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Only the millisecond value is saved; the superclass state is nested under
        // "instanceState" so that restore can unwrap it.
        bundle.putLong("time", mDate.getTime());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // setTime changes the existing Date in place, so a reference obtained earlier from get
            // sees the restored value.
            mDate.setTime(bundle.getLong("time"));
            set(mDate);
            // The unwrapped superclass state is passed on, because the base view rejects state it
            // did not save, such as this Bundle.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    public interface DateSetListener {
        void onDateSet(Date date);
    }
}
