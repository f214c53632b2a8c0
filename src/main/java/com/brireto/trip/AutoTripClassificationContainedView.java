/*
 * Hosts an AutoTripClassificationView inside the container framework: the container-aware
 * constructor inflates the layout and finds the inner view, and any result sent to this contained
 * view is passed straight on to that inner view.
 */
package com.brireto.trip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;

public class AutoTripClassificationContainedView extends BaseContainedView {
    AutoTripClassificationView autoTripView;

    public AutoTripClassificationContainedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoTripClassificationContainedView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);

        inflate(context, R.layout.view_contained_auto_trip_classification, this);
        autoTripView = (AutoTripClassificationView) findViewById(R.id.auto_trip_view);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Needs the three-argument constructor to have run, because the attribute-only constructor
        // never sets autoTripView.
        autoTripView.onResult(requestCode, resultCode, data);
    }
}
