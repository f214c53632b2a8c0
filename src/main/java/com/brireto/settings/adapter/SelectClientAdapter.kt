/*
 * Shows contacts in a RecyclerView, each with its first letter on one of three brand colors and
 * its name, and passes the name of a tapped row to onItemSelected. The colors are drawn once, when
 * the adapter is built, so they stay the same while the list is filtered. Setting contactFilter
 * narrows the rows to names that contain it, ignoring case, and redraws the whole list.
 */
package com.brireto.settings.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.realm.Contact
import kotlin.random.Random

class SelectClientAdapter(context: Context, list: List<Contact>, val onItemSelected: (String) -> Unit) : RecyclerView.Adapter<ClientVH>() {
    private val primary = ContextCompat.getColor(context, R.color.briretoBlue)
    private val primaryDark = ContextCompat.getColor(context, R.color.briretoDarkBlue)
    private val orange = ContextCompat.getColor(context, R.color.briretoOrange)

    /**
     * Carries the previous contact's color index from one step of the fullList mapping to the
     * next.
     */
    var lastNumber: Int = 0
    val random = Random(System.currentTimeMillis())
    private data class ContactListItem constructor(val color: Int, val contact: Contact) {
        // Gives the first letter of the name in upper case, or an empty string when the name is
        // null or empty.
        fun initials(): String {
            var initials = contact.name ?: ""
            if (initials.length > 0) {
                initials = initials[0].toString().uppercase()
            }
            return initials
        }
    }

    private val fullList = list.map {
        // nextInt's upper bound is exclusive, so colorIndex is 1, 2 or 3.
        var colorIndex: Int = random.nextInt(1, 4)
        // Pick a different color when the draw matches lastNumber
        if (lastNumber == colorIndex) {
            // Moves a repeated index one step around the cycle, so a repeated 2 becomes 1 and
            // neighboring contacts never share a color.
            when (colorIndex) {
                1 -> colorIndex = 3
                2 -> colorIndex = 1
                3 -> colorIndex = 2
                else -> colorIndex = 1
            }
        }
        lastNumber = colorIndex
        var color: Int = primary
        when(colorIndex){
            1 -> color = orange
            2 -> color = primary
            3 -> color = primaryDark
        }
        ContactListItem(color, it)
    }

    private fun getContactList() :List<ContactListItem>{
        // Filters afresh on each call, so a contact with a null name never matches a non-empty
        // filter.
        if(contactFilter.length > 0){
            return fullList.filter { c -> c.contact.name?.lowercase()?.contains(contactFilter.lowercase()) ?: false }
        }
        return fullList
    }

    var contactFilter: String = ""
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientVH {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.contact_item, parent, false)
        return ClientVH(view)
    }

    override fun onBindViewHolder(holder: ClientVH, position: Int) {
        val clientListItem = getContactList()[position]
        holder.name.text = clientListItem.contact.name
        holder.initials.text = clientListItem.initials()
        holder.initialsBackground.setCardBackgroundColor(clientListItem.color)
        // A null name is passed on as an empty string.
        holder.itemView.setOnClickListener { onItemSelected(clientListItem.contact.name ?: "") }
    }

    override fun getItemCount(): Int {
        return getContactList().size
    }
}
