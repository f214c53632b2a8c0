/*
 * LocalStorage contract for FavoriteLocation, adding a lookup of one stored location within a
 * radius and removal of old entries.
 */
package com.brireto.dataproviders.localstorage

import com.google.android.gms.maps.model.LatLng
import com.brireto.realm.FavoriteLocation

interface FavoriteLocationLocalStorage : LocalStorage<FavoriteLocation> {

    fun getNearby(latLng: LatLng, within: Int): FavoriteLocation?

    fun clearOld(maxAge: Long)
}
