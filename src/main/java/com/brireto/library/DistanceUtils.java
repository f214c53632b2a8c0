/*
 * Converts between kilometres and miles with one factor: kmToMi multiplies and miToKm divides, so
 * 10 km gives 6.21371 mi and converts back.
 */
package com.brireto.library;

public class DistanceUtils {

    private static final double MI_PER_KM = 0.621371;

    private DistanceUtils() {}

    public static double kmToMi(double km) {
        return km * MI_PER_KM;
    }

    public static double miToKm(double mi) {
        return mi / MI_PER_KM;
    }
}
