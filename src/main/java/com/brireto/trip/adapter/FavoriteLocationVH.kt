/*
 * Holds a favorite-location row's checkbox, label and edit button, and fills them from a
 * FavoriteLocation.
 */
package com.brireto.trip.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.realm.FavoriteLocation

class FavoriteLocationVH(itemView: View): RecyclerView.ViewHolder(itemView) {

    val favoriteCheckbox: CheckBox = itemView.findViewById(R.id.favorite_button)
    val favoriteText: TextView = itemView.findViewById(R.id.favorite_text)
    val favoriteEdit: ImageButton = itemView.findViewById(R.id.favorite_edit)

    fun update(favoriteLocation: FavoriteLocation){
        // The label shows the name when there is one, otherwise the address, otherwise empty text.
        favoriteText.text = when {
            favoriteLocation.hasName() -> favoriteLocation.name
            favoriteLocation.hasAddress() -> favoriteLocation.address
            else -> ""
        }
        favoriteCheckbox.isChecked = favoriteLocation.isFavorite
    }
}
