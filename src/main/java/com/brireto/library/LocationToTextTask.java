package com.brireto.library;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

/**
 * Reverse-geocodes a point off the main thread. Subclasses receive the address on the UI thread in
 * onPostExecute.
 */
public abstract class LocationToTextTask extends AsyncTask<LatLng, Void, String> {

    private final Context mContext;

    protected LocationToTextTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected String doInBackground(LatLng... latLngs) {
        Geocoder geocoder = new Geocoder(mContext);
        // Only the first argument is used.
        return Utils.addressFromLocation(latLngs[0], geocoder);
    }

    @Override
    protected abstract void onPostExecute(String address);
}
