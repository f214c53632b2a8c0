/*
 * Binds a mutable list of contacts to RecyclerView rows built from item_contact, where each
 * ContactVH shares the same presenter; updateList swaps in new data through DiffUtil.
 */
package com.brireto.referfriend

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.realm.Contact

class ContactAdapter(val contacts: MutableList<Contact>, val presenter: ReferFriendPresenter)
  : RecyclerView.Adapter<ContactVH>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactVH
      = ContactVH(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false), presenter)

  override fun onBindViewHolder(holder: ContactVH, position: Int) = holder.update(contacts[position])

  override fun getItemCount(): Int = contacts.size
    
  fun updateList(contactList: List<Contact>) {
    // The diff is computed while contacts still holds the old items. The list is replaced before
    // dispatching, so the rebinds read the new items.
    val result = DiffUtil.calculateDiff(ContactDiffCallback(contactList, contacts))
    contacts.clear()
    contacts.addAll(contactList)
    result.dispatchUpdatesTo(this)
  }
}
