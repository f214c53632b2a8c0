/*
 * Geocodes an address string off the main thread into a LatLng via Utils.locationFromAddress, and
 * leaves handling of the result to subclasses, which must implement onPostExecute.
 */
package com.brireto.library;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

public abstract class TextToLocationTask extends AsyncTask<String, Void, LatLng> {

    private final Context mContext;

    protected TextToLocationTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected LatLng doInBackground(String... strings) {
        Geocoder geocoder = new Geocoder(mContext);
        // Only the first string is geocoded.
        return Utils.locationFromAddress(strings[0], geocoder);
    }

    @Override
    protected abstract void onPostExecute(LatLng latLng);
}
