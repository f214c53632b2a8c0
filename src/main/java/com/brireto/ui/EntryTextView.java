/*
 * Wraps a single-line EditText in a FrameLayout. The hint and input type come from the layout
 * attributes, and text is read and written only through getText and setText.
 */
package com.brireto.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A one-line text field for forms. The layout's android:hint and android:inputType pass to the
 * field inside.
 */
public class EntryTextView extends FrameLayout {

    private final EditText mEditText;

    public EntryTextView(Context context) {
        this(context, null);
    }

    public EntryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // getText(0) and getInt(1) must match the order of this attribute array. The input type
        // falls back to TYPE_CLASS_TEXT when the layout gives none.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
        mEditText.setHint(a.getText(0));
        mEditText.setInputType(a.getInt(1, InputType.TYPE_CLASS_TEXT));
        // The TypedArray is released only once both values have been read.
        a.recycle();
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }
}
