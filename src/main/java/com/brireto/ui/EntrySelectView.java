package com.brireto.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A form field that shows the chosen value and asks its listener to pick one when tapped.
 */
public class EntrySelectView extends AppCompatTextView {

    public interface EntrySelectListener {
        void onSelect(EntrySelectView view);
    }

    public EntrySelectView(Context context) {
        this(context, null);
    }

    public EntrySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    public void setSelectListener(final EntrySelectListener listener) {
        setOnClickListener(v -> listener.onSelect(EntrySelectView.this));
    }
}
