/*
 * Reuses the client-selection layout as a plain text entry for a vendor name, starting from
 * originalVendor with the cursor placed at its end.
 */
package com.brireto.settings

import android.app.Activity
import android.view.View

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.BriretoViewGenerator

class SelectVendorVG(val originalVendor: String, val onVendorSelected: (String) -> Unit) : BriretoViewGenerator() {

    override fun generate(dependency: ActivityAccess): View {
        val xml = SelectClientXml()
        val v = xml.setup(dependency)
        // With search and list hidden, only the name field and done button remain. No contacts are
        // loaded.
        xml.searchText.visibility = View.GONE
        xml.itemRecyclerView.visibility = View.GONE
        xml.nameInput.setText(originalVendor)
        xml.nameInput.setSelection(originalVendor.length)
        // An empty name is not reported, yet the screen still closes. The context must be an
        // Activity.
        xml.doneButton.setOnClickListener {
            val name = xml.nameInput.text.toString()
            if (name.isNotEmpty()) onVendorSelected(name)
            (dependency.context as Activity).onBackPressed()
        }
        return v
    }
}
