/*
 * Shared values: a geofence radius in meters, an id of 0 meaning none, and bit flags that combine
 * with OR.
 */
package com.brireto.realm;

public class Constants {
    public static final float GEOFENCE_RADIUS_IN_METERS = 85f;

    public static final long NO_ID = 0;

    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_DIRTY = 1 << 0;
    public static final int FLAG_DELETED = 1 << 1;
    public static final int FLAG_NOT_UPDATED = 1 << 2;
}
