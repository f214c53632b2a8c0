// Stand-in for Play services' com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/**
 * Only holds the toolbar flag and draws no toolbar.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
