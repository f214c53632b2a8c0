/*
 * Inflates the select_client layout and keeps references to its contact list, search box, done
 * button and name field for the view generators that drive them. The public setup must run before
 * any field is read, because every field is lateinit.
 */
package com.brireto.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.R

class SelectClientXml {
    lateinit var rootView:View

    /**
     * The layout is inflated with no parent and is not attached, so the caller decides where the
     * returned root view goes.
     */
    fun setup(dependency: ActivityAccess): View = setup(LayoutInflater.from(dependency.context).inflate(R.layout.select_client, null as ViewGroup?, false))

    /**
     * The layout must contain all four ids. A missing view makes its cast fail here rather than
     * later.
     */
    private fun setup(rootView:View): View {
        this.rootView = rootView
        this.itemRecyclerView = rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.contactList) as androidx.recyclerview.widget.RecyclerView
        this.searchText = rootView.findViewById<android.widget.EditText>(R.id.searchContacts) as android.widget.EditText
        this.doneButton = rootView.findViewById<android.widget.Button>(R.id.done) as android.widget.Button
        this.nameInput = rootView.findViewById<android.widget.EditText>(R.id.nameInput) as android.widget.EditText
        return rootView
    }
    lateinit var itemRecyclerView: androidx.recyclerview.widget.RecyclerView
    lateinit var searchText: android.widget.EditText
    lateinit var doneButton: android.widget.Button
    lateinit var nameInput: android.widget.EditText
}
