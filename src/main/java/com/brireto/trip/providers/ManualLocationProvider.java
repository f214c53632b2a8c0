/*
 * Base for manual location sources: it holds the BriretoManualLocationProvider listener that
 * subclasses notify and declares start, stop and detach operations.
 */
package com.brireto.trip.providers;

public abstract class ManualLocationProvider {

    protected BriretoManualLocationProvider mListener;

    public ManualLocationProvider(BriretoManualLocationProvider listener) {
        mListener = listener;
    }

    public abstract void getUpdates();

    public abstract void removeUpdates();

    public abstract void unregisterListener();
}
