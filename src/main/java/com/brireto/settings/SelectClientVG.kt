/*
 * Lets the user type a client name or pick one from the device contacts, and reports the chosen
 * name through onClientSelected. Contacts load on a new thread and fill the list on the main
 * thread. Search text filters whichever adapter is in place at the time. Both subscriptions are
 * tied to v.removed.
 */
package com.brireto.settings

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding3.widget.textChanges
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.brireto.BriretoViewGenerator
import com.brireto.referfriend.BriretoContactsProvider
import com.brireto.settings.adapter.SelectClientAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class SelectClientVG(val originalClient: String, val onClientSelected: (String) -> Unit): BriretoViewGenerator(){

    override fun generate(dependency: ActivityAccess): View {
        val xml = SelectClientXml()
        val provider = BriretoContactsProvider(dependency.context.contentResolver)
        val v = xml.setup(dependency)
        // Only a non-empty name is reported, but the screen closes either way. The cast requires
        // the context to be an Activity.
        xml.doneButton.setOnClickListener {
            val name = xml.nameInput.text.toString()
            if(name.isNotEmpty()) onClientSelected(name)
            (dependency.context as Activity).onBackPressed()
        }
        xml.nameInput.setText(originalClient)
        xml.nameInput.setSelection(originalClient.length)
        // The filter is applied only after typing pauses for 500 ms, and results come back to the
        // main thread to touch the adapter. Until the contacts arrive there is no adapter, so the
        // safe cast turns the update into a no-op.
        xml.searchText.textChanges().debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                (xml.itemRecyclerView.adapter as? SelectClientAdapter)?.contactFilter = it.toString()
            }.until(v.removed)
        provider.contactsObservable.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each contacts emission replaces the adapter. It copies in the current search
                // text so that a filter typed before loading is not lost. Picking a contact
                // reports the name before backing out.
                xml.itemRecyclerView.adapter = SelectClientAdapter(dependency.context, it){
                    onClientSelected(it)
                    dependency.activity?.onBackPressed()
                }.apply { contactFilter = xml.searchText.text.toString() }
            }.until(v.removed)
        xml.itemRecyclerView.layoutManager = LinearLayoutManager(v.context)
        return v
    }
}
