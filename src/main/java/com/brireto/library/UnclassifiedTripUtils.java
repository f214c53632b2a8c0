/*
 * Joins two unclassified trips into one when the gap between them is at most one mile.
 * getMergeDistance compares both end-to-start pairings and returns the shorter gap in miles,
 * signed by which trip comes first; merge rejects larger gaps with a MergeException and builds a
 * new trip from the two.
 */
package com.brireto.library;

import com.google.android.gms.maps.model.LatLng;
import com.brireto.realm.TripUnclassified;

public class UnclassifiedTripUtils {

    public static class MergeException extends Exception {

        private String message;

        public MergeException(String message) {
            super(message);
            this.message = message;
        }

        /**
         * Returns the same text that was passed to the constructor.
         */
        public String getUserMessage() {
            return getMessage();
        }
    }

    public static TripUnclassified merge(TripUnclassified firstTrip, TripUnclassified secondTrip) throws MergeException {
        //Return null if both trips are null
        if (firstTrip == null) {
            if (secondTrip == null)
                return null;
            return secondTrip;
        }
        if (secondTrip == null)
            return firstTrip;

        //Check if they are close enough together
        double distance = getMergeDistance(firstTrip, secondTrip);
        // The absolute value is used since a negative gap only means the trips are in reverse
        // order; 0.8 km is about 0.50 miles and merges, 2 km is about 1.24 miles and throws.
        if (Math.abs(distance) > 1)
            throw new MergeException("Could not merge trips because they are too far apart.");

        TripUnclassified ret = new TripUnclassified();

        // The gap is added so the merged distance covers the stretch between the two trips.
        ret.setDistance( Math.abs(distance) + firstTrip.getDistance() + secondTrip.getDistance());
        ret.setCreated(firstTrip.getCreated());
        ret.setDescription(firstTrip.getDescription());

        String tripOne = Base64.decompressBase64EncodedString(firstTrip.getGps_points());
        String tripTwo = Base64.decompressBase64EncodedString(secondTrip.getGps_points());

        // The decompressed point lists are joined with "|" in argument order, then compressed
        // again.
        String merged = tripOne + "|" + tripTwo;
        ret.setGps_points(Base64.compressBase64String(merged));

        ret.setStartingAddress(firstTrip.getStartingAddress());
        ret.setEndingAddress(secondTrip.getEndingAddress());

        return ret;
    }


    // Gap between the trips in miles; negative when the second trip ends where the first begins
    public static double getMergeDistance(TripUnclassified t1, TripUnclassified t2) throws MergeException {
        LatLng[] t1Points = TripUnclassified.getFirstAndLastPoints(t1);
        LatLng[] t2Points = TripUnclassified.getFirstAndLastPoints(t2);
        double t1ToT2 = LatLngUtils.getDistanceInKm(t1Points[1], t2Points[0]);
        double t2ToT1 = LatLngUtils.getDistanceInKm(t2Points[1], t1Points[0]);
        // On a tie the negative branch is taken; 0.621371 converts kilometres to miles.
        if (t1ToT2 < t2ToT1) {
            return t1ToT2 * 0.621371;
        } else {
            return -t2ToT1 * 0.621371;
        }
    }
}
