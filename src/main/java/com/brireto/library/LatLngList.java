package com.brireto.library;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A route as a list of points. Its compressed form is "lat,lng" pairs joined by "|", gzipped and
 * Base64 encoded (see Base64.compressBase64String).
 */
public class LatLngList extends ArrayList<LatLng> {

    public LatLngList() {
    }

    /**
     * Null, empty or unreadable input gives an empty list.
     */
    public LatLngList(String compressed) {
        String text = Base64.decompressBase64EncodedString(compressed);
        for (String point : text.split("\\|")) {
            String[] parts = point.split(",");
            if (parts.length < 2) {
                continue;
            }
            try {
                add(new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())));
            } catch (NumberFormatException e) {
                // skip a malformed point
            }
        }
    }

    /**
     * Length of the route in miles, summed point to point.
     */
    public double getDistance() {
        double km = 0;
        for (int i = 1; i < size(); i++) {
            km += LatLngUtils.getDistanceInKm(get(i - 1), get(i));
        }
        return DistanceUtils.kmToMi(km);
    }

    public String toCompressedString() {
        StringBuilder text = new StringBuilder();
        for (LatLng point : this) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(point.latitude).append(',').append(point.longitude);
        }
        return Base64.compressBase64String(text.toString());
    }

    /**
     * Index 0 holds the first point and index 1 the last; null when there are no points.
     */
    public static LatLng[] getFirstAndLastPoints(String compressed) {
        LatLngList list = new LatLngList(compressed);
        if (list.isEmpty()) {
            return null;
        }
        return new LatLng[]{list.get(0), list.get(list.size() - 1)};
    }
}
