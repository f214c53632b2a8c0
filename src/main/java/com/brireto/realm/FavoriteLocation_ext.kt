/*
 * Adds two FavoriteLocation helpers: a visit-count check and a multi-line text dump of the
 * location's fields.
 */
package com.brireto.realm

import java.text.DateFormat
import java.util.Date

/**
 * A count of 4 qualifies; 3 does not.
 */
fun FavoriteLocation.isCommon(): Boolean {
    return (this.count > 3)
}

fun FavoriteLocation.toDebugString(): String {
    return isFavorite.toString() + " " +
            name +  " \n\t" +
            address + " visited " +
            count + " times \n\t" +
            latitude + ", " +
            longitude + "\n\t" +
            geohash + " \n\tlast usage " +
            DateFormat.getDateTimeInstance().format(Date(lastUsage))
}
