/*
 * Lists favorite locations from a FavoriteLocationProvider, narrowed by a replaceable filter, and
 * sends checkbox, tap, long-press and edit events back to the provider. The list is a filtered
 * copy taken at construction and again on each updateList call, which redraws every row.
 */
package com.brireto.trip.adapter

import android.app.Activity
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.dataproviders.FavoriteLocationProvider
import com.brireto.misc.inflate
import com.brireto.realm.FavoriteLocation

class FavoriteLocationAdapter(private val favLocationProvider: FavoriteLocationProvider)
    : RecyclerView.Adapter<FavoriteLocationVH>() {


    /**
     * Assigning a filter reapplies it at once and redraws all rows. The default filter keeps every
     * location.
     */
    var filter: (FavoriteLocation) -> Boolean = { true }
        set(filter) {
            field = filter
            updateList()

        }
    var list: List<FavoriteLocation> = favLocationProvider.favoriteLocationList.filter(filter)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FavoriteLocationVH {
        val itemView = viewGroup.context.inflate(R.layout.row_favorite_location, viewGroup, false) as ConstraintLayout
        return FavoriteLocationVH(itemView)
    }

    override fun onBindViewHolder(holder: FavoriteLocationVH, position: Int) {
        // Update text and state of favorite checkbox
        val locationFavorite = list[position]
        // The early return skips the provider call when the new check state already matches the
        // location. This happens when holder.update below sets the box to its stored value after
        // this listener is attached.
        holder.favoriteCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if(locationFavorite.isFavorite == isChecked) {
                return@setOnCheckedChangeListener
            }
            favLocationProvider.updateFavorite(isChecked, locationFavorite)
        }

        holder.favoriteText.setOnLongClickListener {
            favLocationProvider.editItem(locationFavorite)
            true
        }

        holder.favoriteText.setOnClickListener { view ->
            ((view.context as Activity).currentFocus)?.clearFocus()
            favLocationProvider.itemSelected(locationFavorite.id)
        }

        holder.favoriteEdit.setOnClickListener {
            favLocationProvider.editItem(locationFavorite)
        }
        holder.update(locationFavorite)

    }

    override fun getItemCount(): Int {
        return list.size
    }


    fun updateList() {
        list = favLocationProvider.favoriteLocationList.filter(filter)
        this.notifyDataSetChanged()
    }

}
