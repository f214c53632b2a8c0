/*
 * Keeps an in-memory list of favorite locations in step with local storage and relays it and item
 * events to one attached Listener. Construction copies the stored items, then subscribes three
 * times to storage.itemsObservable on the main thread: one subscription replaces the whole list,
 * and two merge in the named and the unnamed items. Server create, update and delete calls write
 * their results back into storage, and that change then reaches the list through the same streams.
 * The subscriptions stay live until dispose is called.
 */
package com.brireto.dataproviders

import com.brireto.dataproviders.localstorage.FavoriteLocationLocalStorage
import com.brireto.realm.Constants
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.isCommon
import com.brireto.server.NetworkErrorInterface
import com.brireto.server.BriretoApiService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.Collections

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements Disposable so the owner can cancel the storage subscriptions collected in
 * dataDisposables.
 */
class FavoriteLocationProvider(
    val storage: FavoriteLocationLocalStorage,
    val api: BriretoApiService,
    val jwtToken: String) : Disposable {

    /**
     * Besides these callbacks, the NetworkErrorInterface parent supplies onServerError and
     * onNetworkError, which the server calls below use.
     */
    interface Listener : NetworkErrorInterface {
        fun displayList(list: List<FavoriteLocation>)
        fun onItemDeleted(favLoc: FavoriteLocation)
        fun onItemEdit(favLoc: FavoriteLocation)
        fun onItemSaved(favLoc: FavoriteLocation)
        fun onItemFavorite(favLoc: FavoriteLocation)
        fun onItemSelected(favLoc: FavoriteLocation)
    }

    /**
     * This is what the listener is shown: it is replaced wholesale on each storage emission and
     * extended and sorted by addToLocationList.
     */
    var favoriteLocationList: MutableList<FavoriteLocation> = mutableListOf()
    var dataDisposables: MutableList<Disposable> = mutableListOf()

    private val favoriteObservable: Observable<List<FavoriteLocation>> =
        storage.itemsObservable
            .map { list -> list.filter { it.hasName() } }
    /**
     * Unnamed items count as frequent; only the first five in storage order pass, so with u1..u7
     * stored, u1..u5 are kept.
     */
    private val frequentObservable: Observable<List<FavoriteLocation>> =
        storage.itemsObservable
            .map { list -> list.filter { !it.hasName() }.take(5) }

    init {
        //Get all items from database
        val items = storage.items
        // Filled synchronously so a listener attached right after construction gets data before
        // any emission. Example: named A and B plus unnamed u1..u7 give A, B, u1..u5.
        favoriteLocationList = ArrayList(shown(items))

        //Subscribe to database changes
        dataDisposables.add(
        storage.itemsObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { t ->
                favoriteLocationList = ArrayList(shown(t))
                // Each storage emission replaces the whole list with the favorites and the first
                // five frequent addresses. The listener may still be null here; the setter replays
                // the list once one is attached.
                listener?.displayList(favoriteLocationList)
            }
        )

        //Subscribe to Favorite addresses
        val consumer: Consumer<List<FavoriteLocation>> = Consumer {
            // One consumer serves both the favorite and the frequent stream, so each storage
            // emission can reach displayList up to three times.
            t -> addToLocationList(t)
        }
        dataDisposables.add(
            favoriteObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer)
        )

        //Subscribe to frequent addresses
        dataDisposables.add(
            frequentObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer)
        )
    }

    /**
     * What the favorite and frequent streams below carry: the named items and the first five
     * unnamed ones.
     */
    private fun shown(items: List<FavoriteLocation>) = items.filter { it.hasName() } + items.filter { !it.hasName() }.take(5)

    /**
     * Reports true only when every held subscription is disposed, or when none are held. Example:
     * [true, false] reduces to false.
     */
    override fun isDisposed(): Boolean {
        val listDisposed: List<Boolean> =
            dataDisposables
                .map {
                    it.isDisposed
                }
        return if (listDisposed.isEmpty()) true else listDisposed.reduce { boolA, boolB -> boolA && boolB }
    }

    override fun dispose() {
        if (!isDisposed) {
            for (disposable in dataDisposables) {
                disposable.dispose()
            }
            // Clearing makes later isDisposed calls return true through the empty-list case.
            dataDisposables.clear()
        }
    }

    //Adds the items not yet in favoriteLocationList, then sorts the list
    private fun addToLocationList(t: List<FavoriteLocation>?) {
        t?.forEach {
            val flLoc = it
            // The duplicate check relies on FavoriteLocation equality, because the whole-list
            // subscription may already have added the same items.
            if (favoriteLocationList.indexOf(flLoc) == -1) {
                favoriteLocationList.add(flLoc)
            }
        }

        // Sorts in place by FavoriteLocation's natural order; the whole-list replacement in init
        // does not sort.
        Collections.sort(favoriteLocationList)

        listener?.displayList(favoriteLocationList)
    }

    /**
     * Setting a listener replays the current list to it at once; setting null only detaches.
     */
    var listener: Listener? = null
        set(value) {
            field = value
            value?.displayList(favoriteLocationList)
        }

    fun itemSelected(id: Long) {
        // An id missing from storage produces no callback.
        val item = storage.getItem(id)
        item?.let { listener?.onItemSelected(it) }
    }

    //--------------------------- Proxy functions from cloud server ----------------------------//
    fun saveItem(favLoc: FavoriteLocation) {
        // A named location whose name already exists in storage resolves to that stored item, so
        // saving it updates the stored item rather than adding a second one.
        val location = checkForExistingName(favLoc)
        location.isFavorite = true
        if (location.isFavorite || location.id > 0) {
            // A non-positive id means the server has no copy yet, so it is created; otherwise it
            // is updated.
            if (location.id <= 0) {
                val jsFav = location.toJsonObject()
                api.createFavoriteLocation(jwtToken, jsFav)
            } else {
                // The update is sent under the matched item's id but with the argument's fields.
                api.updateFavoriteLocation(jwtToken, location.id, favLoc.toJsonObject())
            }.enqueue(object: Callback<FavoriteLocation> {
                override fun onResponse(
                    call: Call<FavoriteLocation>,
                    response: Response<FavoriteLocation>
                ) {
                    if (response == null) return

                    if(response.isSuccessful) {
                        // A successful reply without a body throws here.
                        response.body()!!.also {
                            it.isFavorite = true
                            // The server's copy is stored marked as favorite, and that storage
                            // change refreshes the list.
                            saveItemLocalOnly(it)
                            listener?.onItemSaved(it)
                        }
                    } else {
                        listener?.onServerError(response)
                    }
                }

                override fun onFailure(call: Call<FavoriteLocation>, t: Throwable) {
                    // On a network failure nothing is written locally.
                    listener?.onNetworkError()
                }

            })
        } else {
            saveItemLocalOnly(favLoc)
        }
    }

    /**
     * Writes to storage only; the list picks up the change through itemsObservable.
     */
    fun saveItemLocalOnly(favLoc: FavoriteLocation) {
        storage.createOrUpdate(favLoc)
    }

    /**
     * Example: saving a new item named "Home" while a stored item has that name returns the stored
     * one; unnamed items are returned as given.
     */
    private fun checkForExistingName(favLoc: FavoriteLocation): FavoriteLocation {
        if (!favLoc.hasName())
            return favLoc

        val items = storage.items
        items.apply {
            val itemsWithName = this.filter { it.name == favLoc.name }
            return if (itemsWithName.isNotEmpty()) itemsWithName[0] else favLoc
        }
    }

    /**
     * Reads storage directly, not the in-memory list.
     */
    fun getCommonUnfavorited() = storage.getItems().filter { !it.isFavorite && it.isCommon() }

    fun getItem(id: Long): FavoriteLocation {
        // An unknown id yields a new, unsaved FavoriteLocation.
        return storage.getItem(id) ?: FavoriteLocation()
    }

    fun deleteItem(favLoc: FavoriteLocation) {
        // Items with a non-positive id were never created on the server, so they are removed
        // locally only, without an onItemDeleted callback.
        if (favLoc.id <= 0) {
            storage.removeItem(favLoc.id)
        } else {
            api.deleteFavoriteLocation(jwtToken, favLoc.id).enqueue(object: Callback<Void?> {
                override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                    if (response == null) {
                        listener?.onNetworkError()
                        flagDeleteOnSync(favLoc)
                        return
                    }

                    // The local copy is removed and the listener told only after the server
                    // confirms the delete.
                    if (response.isSuccessful) {
                        storage.removeItem(favLoc.id)
                        listener?.onItemDeleted(favLoc)
                    } else {
                        // A server rejection leaves the stored item as it was.
                        listener?.onServerError(response)
                    }
                }

                override fun onFailure(call: Call<Void?>, t: Throwable) {
                    listener?.onNetworkError()
                    // On a network failure the item is kept in storage with FLAG_DELETED set
                    // instead of being removed.
                    flagDeleteOnSync(favLoc)
                }

            })
        }
    }

    fun flagDeleteOnSync(favLoc: FavoriteLocation) {
        // This assignment replaces any flags the item held.
        favLoc.flags = Constants.FLAG_DELETED
        saveItemLocalOnly(favLoc)
    }


    fun updateFavorite(isFavorite: Boolean, favLoc: FavoriteLocation) {
        // Favoriting an unnamed item asks the listener to edit it instead of saving; unfavoriting
        // deletes it, including on the server.
        if (!favLoc.hasName() && isFavorite) {
            listener?.onItemEdit(favLoc)
        } else if (isFavorite) {
            favLoc.isFavorite = isFavorite
            saveItem(favLoc)
        } else if (isFavorite == false) {
            deleteItem(favLoc)
        }
    }

    fun editItem(favLoc: FavoriteLocation) {
        listener?.onItemEdit(favLoc)
    }



}
