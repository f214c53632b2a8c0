/*
 * Edits the name and address of one location and saves or deletes it through the provider, closing
 * the form once the provider reports success. The location arrives as JSON in the arguments or
 * starts blank, and EXTRA_CREATE picks the add title and hides delete. Network and server errors
 * show a toast and leave the form open.
 */
package com.brireto.trip

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.dataproviders.FavoriteLocationProvider
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.library.Utils
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.ui.EntryTextView

import retrofit2.Response

/**
 * Name and address of one favourite location, passed as Gson JSON under EXTRA_ID. Saves or
 * deletes it through FavoriteLocationProvider.
 */
class FavoriteLocationForm(
        context: Context,
        container: ViewContainer,
        arguments: Bundle?
) : BaseContainedView(context, container, arguments), FavoriteLocationProvider.Listener {

    /**
     * The provider is built with the container's Realm and the current user's token, and is
     * disposed in onDestroy.
     */
    val provider = FavoriteLocationProvider(FavoriteLocationRealmStorage(container.realm),
            API.getInstance().apiService, User.tokenString(User.getCurrent(container.realm)))
    /**
     * This is a detached object built from the JSON. Without the extra, it is a new blank location
     * with id 0.
     */
    val favLoc: FavoriteLocation = mArguments.getString(EXTRA_ID)
            ?.let { API.getInstance().gson.fromJson(it, FavoriteLocation::class.java) } ?: FavoriteLocation()
    val nameView: EntryTextView
    val addressView: EntryTextView

    init {
        View.inflate(context, R.layout.view_favorite_location_form, this)
        nameView = findViewById(R.id.favorite_form_name)
        addressView = findViewById(R.id.favorite_form_address)
        nameView.setText(favLoc.name ?: "")
        addressView.setText(favLoc.address ?: "")

        // A missing EXTRA_CREATE means edit mode.
        val create = mArguments.getBoolean(EXTRA_CREATE, false)
        findViewById<TextView>(R.id.favorite_form_title).setText(
                if (create) R.string.label_favorite_location_add else R.string.label_favorite_location_edit)
        // A location not yet saved has nothing to delete.
        findViewById<View>(R.id.save_block_delete).visibility = if (create) View.GONE else View.VISIBLE

        // The listener is set before any button can be pressed, so save and delete results reach
        // this form.
        provider.listener = this
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.save_block_cancel).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.save_block_save).setOnClickListener { save() }
        findViewById<View>(R.id.save_block_delete).setOnClickListener {
            provider.deleteItem(favLoc)
            // Local-only items are removed without a listener call.
            if (favLoc.id <= 0) finish()
        }
    }

    private fun save() {
        // Whitespace at both ends is dropped, so "  Home " is saved as "Home".
        favLoc.name = nameView.text.trim()
        favLoc.address = addressView.text.trim()
        provider.saveItem(favLoc)
    }

    override fun onDestroy() {
        super.onDestroy()
        provider.dispose()
    }

    /**
     * The list, edit, favorite and select callbacks have nothing to do in this form.
     */
    override fun displayList(list: List<FavoriteLocation>) {}

    override fun onItemDeleted(favLoc: FavoriteLocation) = finish()

    override fun onItemEdit(favLoc: FavoriteLocation) {}

    override fun onItemSaved(favLoc: FavoriteLocation) = finish()

    override fun onItemFavorite(favLoc: FavoriteLocation) {}

    override fun onItemSelected(favLoc: FavoriteLocation) {}

    override fun onNetworkError() {
        Toast.makeText(context, R.string.error_network_access_unavailable, Toast.LENGTH_LONG).show()
    }

    override fun onServerError(response: Response<*>) {
        // The label names the action for the message built from the response.
        val error = Utils.getErrorMessageFromResponse(response, resources, "Saving location favorite")
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_ID = "com.brireto.EXTRA_ID"
        const val EXTRA_CREATE = "com.brireto.EXTRA_CREATE"
    }
}
