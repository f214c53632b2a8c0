/*
 * Row view for one contact that shows the name, phone and thumbnail. It styles the invite button
 * by asking the presenter whether the contact is invited, and a click hands the bound contact to
 * the presenter.
 */
package com.brireto.referfriend

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.realm.Contact

class ContactVH(itemView: View, val presenter: ReferFriendPresenter) : RecyclerView.ViewHolder(itemView){
  private val contactImage: ImageView = itemView.findViewById(R.id.item_contact_image)
  val nameText: TextView = itemView.findViewById(R.id.item_contact_name)
  val phoneText: TextView = itemView.findViewById(R.id.item_contact_phone)
  private val inviteButton: Button = itemView.findViewById(R.id.item_contact_invite)
  /**
   * Set by update and read at click time, so a recycled holder reports the contact it currently
   * shows. It is null before the first bind, and clicks then do nothing.
   */
  var contact: Contact? = null
  
  private val inviteClickListener = View.OnClickListener {
    contact?.let { presenter.contactSelected(it) }
  }
  
  init {
    inviteButton.setOnClickListener(inviteClickListener)
  }
  
  fun update(contact: Contact) {
    this.contact = contact
    nameText.text = contact.name ?: ""
    phoneText.text = contact.phoneNumber ?: ""
    
    if (contact.thumbnailUri != null) {
      GlideApp.with(itemView).load(contact.thumbnailUri?.let { Uri.parse(it) }).into(contactImage)
    } else {
      // Clearing cancels any load still pending from an earlier bind of this recycled view, which
      // could otherwise replace the placeholder.
      GlideApp.with(itemView).clear(contactImage)
      contactImage.setImageResource(R.drawable.ic_contact_no_image)
    }
    
    // Both branches set the background, text colour and label, so no style from a previous contact
    // survives recycling.
    if (presenter.isContactInvited(contact)) {
      inviteButton?.let {
        it.setBackgroundResource(R.drawable.hollow_green)
        it.setTextColor(ContextCompat.getColor(it.context, R.color.businessColor))
        it.text = it.resources.getString(R.string.label_invited)
      }
      
    } else {
      inviteButton?.let {
        it.setBackgroundResource(R.drawable.rounded_green)
        it.setTextColor(ContextCompat.getColor(it.context, R.color.white))
        it.text = it.resources.getString(R.string.label_invite)
      }
    }
  }
}
