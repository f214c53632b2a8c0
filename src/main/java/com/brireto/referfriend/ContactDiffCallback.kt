/*
 * Compares two contact lists for RecyclerView's DiffUtil. Rows match by id, and a matched row is
 * redrawn when its name, phone, email or invited state differs.
 */
package com.brireto.referfriend

import androidx.recyclerview.widget.DiffUtil
import com.brireto.realm.Contact

/**
 * The new list is the first constructor argument and the old list the second.
 */
class ContactDiffCallback(private val newList: List<Contact>, private val oldList: List<Contact>) : DiffUtil.Callback() {
  override fun getOldListSize(): Int = oldList.size

  override fun getNewListSize(): Int = newList.size

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
      oldList[oldItemPosition].id == newList[newItemPosition].id

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    val old = oldList[oldItemPosition]
    val new = newList[newItemPosition]
    return old.name == new.name && old.phoneNumber == new.phoneNumber && old.email == new.email && old.isInvited == new.isInvited
  }
}
