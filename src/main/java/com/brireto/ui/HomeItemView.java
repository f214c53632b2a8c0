/*
 * A home screen item that inflates a layout with a title, an icon, a count button and an action
 * button, and shows a numeric count as the count button's text. Both constructors inflate the
 * layout and then bind the child views through setViews, which every other method relies on.
 * Callers attach click listeners for the two buttons. The count survives view state save and
 * restore inside a Bundle.
 */
package com.brireto.ui;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brireto.R;

public class HomeItemView extends FrameLayout {
    Button infoCountText;
    TextView titleText;
    LinearLayout rootView;
    ImageView icon;
    private long count = 0;

    private FrameLayout extraView = null;

    public HomeItemView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.view_home_item, this);
        setViews();
    }

    public HomeItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_home_item, this);
        setViews();

        Theme theme = context.getTheme();
        TypedArray styles = theme.obtainStyledAttributes(attrs,
                R.styleable.HomeItemView,
                0, 0);

        // Attributes are read by position in the R.styleable.HomeItemView array, so reordering
        // that array changes which values land here. This runs after setViews so that titleText
        // and icon already exist, and the array is recycled once both values are read.
        titleText.setText(styles.getText(7));
        icon.setImageDrawable(styles.getDrawable(1));
        styles.recycle();
    }

    /**
     * Must run after inflate, because findViewById only finds the inflated children. The closing
     * setInfoCount(0) also needs infoCountText to be bound first.
     */
    private void setViews() {
        this.infoCountText = findViewById(R.id.home_item_count);
        this.titleText = findViewById(R.id.title_text);
        this.rootView = findViewById(R.id.home_item_root);
        this.icon = findViewById(R.id.icon);
        setInfoCount(0);
    }

    public long getInfoCount() { return count; }

    public void setInfoCount(long count) {
        this.count = count;
        infoCountText.setText(String.valueOf(this.count));
    }

    /**
     * Changes only the displayed text; count keeps its previous value, which getInfoCount and the
     * saved state still report.
     */
    public void setInfoCountUnknown() {
        this.infoCountText.setText("?");
    }

    public void setTitleText(int titleRid) {
        titleText.setText(titleRid);
    }

    /**
     * Looks up the action button on each call and replaces any listener set earlier.
     */
    public void onActionButtonClicked(View.OnClickListener onClickListener) {
        findViewById(R.id.home_item_action).setOnClickListener(onClickListener);
    }

    public void onCountButtonClicked(View.OnClickListener onClickListener) {
        infoCountText.setOnClickListener(onClickListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("super", superState);
        state.putLong("count", count);
        return state;
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. The super state is unwrapped from it,
        // and setInfoCount stores and redraws the saved count.
        Bundle restored = (Bundle) state;
        super.onRestoreInstanceState(restored.getParcelable("super"));
        setInfoCount(restored.getLong("count"));
    }

    public interface OnSwitchChanged {
        public void onSwitchChanged(boolean checked);
    }
}
