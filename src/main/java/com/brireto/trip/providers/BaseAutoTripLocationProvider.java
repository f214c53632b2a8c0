/*
 * Base for auto-trip location sources: it holds the BriretoLocationProvider listener that
 * subclasses notify and declares start, stop and detach operations.
 */
package com.brireto.trip.providers;

public abstract class BaseAutoTripLocationProvider {

    protected BriretoLocationProvider mListener;

    public BaseAutoTripLocationProvider(BriretoLocationProvider listener) {
        mListener = listener;
    }

    public abstract void getUpdates();

    public abstract void removeUpdates();

    public abstract void unregisterListener();
}
