// Stand-in for Play services' com.google.android.gms.maps.MapsInitializer: nothing to load here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
