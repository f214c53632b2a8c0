/*
 * Holds the three views of one contact row, looked up once at construction, so
 * SelectClientAdapter's binding only sets the texts and the card color.
 */
package com.brireto.settings.adapter

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R

public class ClientVH constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val initialsBackground = itemView.findViewById<CardView>(R.id.initialsBackground)
    val initials = itemView.findViewById<TextView>(R.id.initials)
    val name = itemView.findViewById<TextView>(R.id.name)
}
