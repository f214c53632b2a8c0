/*
 * Shows saved locations in a list, split by a two-position segment control into non-favorite and
 * favorite entries. Setup wires a provider to an adapter; the provider is backed by Realm storage
 * and the API and authorized with the current user's token. The view is the provider's listener,
 * so list loads, selection, favoriting, editing and server errors all come back here. Choosing an
 * item publishes it on a shared subject and closes the view. Editing opens FavoriteLocationForm
 * with the item as JSON.
 */
package com.brireto.trip

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.dataproviders.FavoriteLocationProvider
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.library.Utils
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.trip.adapter.FavoriteLocationAdapter
import com.brireto.ui.BriretoSegmentControl

import io.reactivex.subjects.BehaviorSubject

import retrofit2.Response

class FavoriteLocationsView(
        context: Context,
        container: ViewContainer,
        arguments: Bundle?
) : BaseContainedView(context, container, arguments), FavoriteLocationProvider.Listener {

    /**
     * Loads and saves favorite locations; created in init and disposed in onDestroy.
     */
    val provider: FavoriteLocationProvider
    val adapter: FavoriteLocationAdapter

    var segmentedControl: BriretoSegmentControl
    var favoriteItems: RecyclerView

    init {
        val localStorage = FavoriteLocationRealmStorage(container.realm)
        val apiService = API.getInstance().apiService
        val authorization = User.tokenString(User.getCurrent(container.realm))
        provider = FavoriteLocationProvider(localStorage, apiService, authorization)
        adapter = FavoriteLocationAdapter(provider)

        View.inflate(context, R.layout.view_favorite_locations, this)

        segmentedControl = findViewById(R.id.favorite_tabs)
        favoriteItems = findViewById(R.id.favorite_items)

        provider.listener = this
        // Position 0 shows entries not marked favorite and position 1 shows favorites. Any other
        // position leaves the filter as it is.
        segmentedControl.setListener(object: BriretoSegmentControl.Listener {
            override fun onControlUpdated(selectedPosition: Int) {
                when(selectedPosition) {
                    0 -> adapter.filter = { it.isFavorite.not() }
                    1 -> adapter.filter = { it.isFavorite }
                }
            }
        })
        // The argument-based filter below is set after this click, so that filter is the one in
        // effect when the list first shows.
        segmentedControl.performClick()
        // A missing extra counts as true, which shows entries that are non-favorite or unnamed.
        // False shows only favorites that have a name.
        if (mArguments.getBoolean(EXTRA_START_UNNAMED, true)) {
            adapter.filter = { it.isFavorite.not() || it.hasName().not() }
        } else {
            adapter.filter = { it.isFavorite && it.hasName() }
        }
        favoriteItems.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        favoriteItems.adapter = adapter

        findViewById<View>(R.id.back).setOnClickListener {
            onBackClick()
        }
    }

    fun onBackClick() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the view resumes, such as when coming back from FavoriteLocationForm.
        adapter.updateList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the provider together with the view.
        provider.dispose()
    }

    /**
     * Ignores the passed list; the adapter pulls its data through updateList.
     */
    override fun displayList(favoriteListLocation: List<FavoriteLocation>) {
        adapter.updateList()
    }

    override fun onItemSaved(favLoc: FavoriteLocation) {
    }

    override fun onItemDeleted(favLoc: FavoriteLocation) {
    }

    /**
     * Emits the choice on the shared subject, then closes this view.
     */
    override fun onItemSelected(favLoc: FavoriteLocation) {
        selectedFavAddress.onNext(favLoc)
        onBackClick()
    }

    override fun onItemFavorite(favLoc: FavoriteLocation) {
        // Flips the flag on the item and hands it to the provider to persist.
        favLoc.setFavorite(!favLoc.isFavorite)
        provider.saveItem(favLoc)
    }

    override fun onItemEdit(favLoc: FavoriteLocation) {
        val args = Bundle().apply {
            // The item is passed as Gson JSON. EXTRA_CREATE is true when the item is not yet a
            // favorite.
            putString("com.brireto.EXTRA_ID", API.getInstance().gson.toJson(favLoc))
            putBoolean("com.brireto.EXTRA_CREATE", favLoc.isFavorite.not())
        }
        container.goTo(FavoriteLocationForm::class.java, 0, args)
    }

    override fun onNetworkError() {
    }

    override fun onServerError(response: Response<*>) {
        // Builds a message from the response with "Saving location favorite" as context and shows
        // it as a long toast.
        val error = Utils.getErrorMessageFromResponse(response, resources, "Saving location favorite")
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    companion object {

        const val EXTRA_START_UNNAMED = "start_unnamed"

        /**
         * A BehaviorSubject held in the companion object, so it outlives any one view and replays
         * the last selected location to each new subscriber.
         */
        val selectedFavAddress = BehaviorSubject.create<FavoriteLocation>()
    }
}
