/*
 * Realm storage for FavoriteLocation built on BaseRealmStorage. getItems reorders the base list so
 * named favorites come before the rest. createOrUpdate keeps names unique by deleting another
 * record that already holds the same name. getNearby narrows the search with geohash prefixes over
 * a bounding box, then checks the exact distance. clearOld deletes non-favorite entries not used
 * within a given age, inside one transaction.
 */
package com.brireto.dataproviders.localstorage

import android.util.Log

import com.github.davidmoten.geo.GeoHash
import com.google.android.gms.maps.model.LatLng
import com.brireto.algorithm.distanceTo
import com.brireto.realm.FavoriteLocation

import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.deleteFromRealm

class FavoriteLocationRealmStorage(realm: Realm) : BaseRealmStorage<FavoriteLocation>(realm),
    FavoriteLocationLocalStorage {

    override fun getId(item: FavoriteLocation) = item.id

    override fun getDefaultRealmResults(): RealmResults<FavoriteLocation> =
        realm.where(FavoriteLocation::class.java).findAll()

    override fun getItems(): List<FavoriteLocation> {
        // Favorites come first, sorted by name, then non-favorites with the highest count first;
        // with favorites B and A and non-favorites of count 2 and 5, the order is A, B, 5, 2.
        return super.getItems().run {
            favorites() + nonFavorites()
        }.toMutableList()
    }

    private fun List<FavoriteLocation>.nonFavorites(): Sequence<FavoriteLocation> {
        return asSequence()
            .filter { !it.isFavorite }
            .sortedByDescending { it.count }
    }

    private fun List<FavoriteLocation>.favorites() =
        sortedBy { it.name }
            .asSequence()
            .filter { it.isFavorite }

    override fun getItemClass() = FavoriteLocation::class.java

    /**
     * A null item or an item without a name goes straight to the base save.
     */
    override fun createOrUpdate(item: FavoriteLocation?): FavoriteLocation {
        if (item != null && item.hasName()) {
            var locationWithName: FavoriteLocation? = null
            try {
                // An IndexOutOfBoundsException from this query is treated as if no location has
                // that name.
                locationWithName = realm.where(itemClass).equalTo("name", item.name).findFirst()
            } catch (e: IndexOutOfBoundsException) {
            }

            // Another record holding the same name under a different id is removed before saving,
            // so the name ends up on one record only.
            if (locationWithName != null && locationWithName.id != item.id) {
                removeItem(locationWithName.id)
                return super.createOrUpdate(item)
            }
        }
        return super.createOrUpdate(item)
    }

    override fun setLocalId(item: FavoriteLocation) {
        item.id = getNewLocalId()
    }

    override fun getNearby(latLng: LatLng, within: Int): FavoriteLocation? {
        // The offsets turn the radius into degrees. For within = 100 at latitude 60, cosLat is
        // 0.5, so lngFactor = 100 / 55660.5 ≈ 0.0017966 and latFactor = 100 / 111034 ≈ 0.00090062.
        val cosLat = Math.cos(latLng.latitude * Math.PI / 180)

        val lngFactor = within / (LONGITUDE_DEGREE_AT_EQUATOR_IN_METERS * cosLat)
        val latFactor = within.toDouble() / LATITUDE_DEGREE_IN_METERS

        // Taking max and min keeps the box edges ordered whatever the sign of the offsets.
        val maxLat = Math.max(latLng.latitude - latFactor, latLng.latitude + latFactor)
        val minLat = Math.min(latLng.latitude - latFactor, latLng.latitude + latFactor)
        val maxLng = Math.max(latLng.longitude - lngFactor, latLng.longitude + lngFactor)
        val minLng = Math.min(latLng.longitude - lngFactor, latLng.longitude + lngFactor)

        val geohashes = GeoHash.coverBoundingBox(
            maxLat,
            minLng,
            minLat,
            maxLng
        ).hashes

        // Hashes are cut to 8 characters so cells sharing a prefix are queried only once
        val uniqueGeohashes = geohashes
            .asSequence()
            .map { it.take(8) }
            .distinct()

        // The sequence is lazy, so queries stop at the first stored location whose geohash starts
        // with a cell prefix and whose real distance is below within. The match is copied out of
        // Realm before it is returned.
        return uniqueGeohashes
            .flatMap {
                realm.where(FavoriteLocation::class.java)
                    .beginsWith(FavoriteLocation::geohash.name, it)
                    .findAll().asSequence()
            }
            .firstOrNull {
                LatLng(it.latitude, it.longitude).distanceTo(
                    latLng
                ) < within
            }
            ?.let {
                realm.copyFromRealm(it)
            }
    }

    override fun clearOld(maxAge: Long) {
        realm.executeTransaction {
            // Cutoff is now minus maxAge; only non-favorites whose lastUsage is before it are
            // matched, and toList takes a snapshot before the deletes.
            val oldLocations = realm.where(FavoriteLocation::class.java)
                .lessThan(FavoriteLocation::lastUsage.name, System.currentTimeMillis() - maxAge)
                .equalTo(FavoriteLocation::isFavorite.name, false)
                .findAll().toList()

            Log.d("FavoriteLocationRS", "Removing ${oldLocations.size} old locations...")
            oldLocations.forEach { it.deleteFromRealm() }
        }
    }

    companion object {
        /**
         * Approximate meters per degree, used by getNearby to size the search box.
         */
        const val LATITUDE_DEGREE_IN_METERS = 111034
        const val LONGITUDE_DEGREE_AT_EQUATOR_IN_METERS = 111321
    }

}
