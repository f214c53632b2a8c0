/*
 * Toggle-style compound view that shows an icon and a label from an inflated layout and switches
 * between an attached and an empty look. The attribute constructor reads both texts, a tint colour
 * and the icon, then calls update. update sets the text and background and tints them from mColor
 * and mAttached. setAttached stores the flag and repaints.
 */
package com.brireto.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brireto.R;

public class AttachButton extends FrameLayout {
    public String mAttachedText = "";
    public String mEmptyText = "";

    ImageView mIconView;
    TextView  mTextView;

    private int     mColor = 0;
    private boolean mAttached = false;

    /**
     * This constructor never calls update, so the label keeps the layout's text and mColor stays 0
     * until setAttached runs.
     */
    public AttachButton(Context context) {
        super(context);
        init();
    }

    public AttachButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Attributes are read by index (0 colour, default black; 1 icon; 2 attached text; 3 empty
        // text), so the indices follow the attribute order in R.styleable.AttachButton.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AttachButton, 0, 0);
        mAttachedText = styledAttributes.getString(2);
        mEmptyText = styledAttributes.getString(3);
        mColor = styledAttributes.getColor(0, Color.BLACK);
        mIconView.setImageDrawable(styledAttributes.getDrawable(1));
        styledAttributes.recycle();
        update();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ui_attach_button, this, true);
        mIconView = findViewById(R.id.attach_icon);
        mTextView = findViewById(R.id.attach_text);

        setBackgroundResource(R.drawable.attach_off);
    }

    public boolean getAttached() {
        return mAttached;
    }

    public void setAttached(boolean attached) {
        this.mAttached = attached;
        update();
    }

    private void update() {
        mTextView.setText(mAttached ? mAttachedText : mEmptyText);
        // The background is swapped before it is tinted, because setBackgroundResource replaces
        // the drawable and would drop a filter set earlier.
        setBackgroundResource(mAttached ? R.drawable.attach_on : R.drawable.attach_off);
        getBackground().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        // When attached, the icon and text turn white over the tinted "on" background; otherwise
        // they take mColor.
        mIconView.setColorFilter(mAttached ? Color.WHITE: mColor, PorterDuff.Mode.SRC_ATOP);
        mTextView.setTextColor(mAttached ? Color.WHITE: mColor);
    }
}
