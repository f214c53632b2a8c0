/*
 * A top-tab container for trips whose two tabs are chosen by overriding class hooks: TripsListView
 * for classified trips and AutoTripClassificationView for unclassified ones. Both constructors
 * only pass their arguments to TopTabContainedView.
 */
package com.brireto.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.TopTabContainedView;
import com.brireto.baseui.ViewContainer;

public class TripTabView extends TopTabContainedView {
    public TripTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripTabView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);
    }

    @Override
    public Class<? extends TitledContainedView> getClassifiedClass() {
        return TripsListView.class;
    }

    @Override
    public Class<? extends TitledContainedView> getUnclassifiedClass() {
        return AutoTripClassificationView.class;
    }
}
