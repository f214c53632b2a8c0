/*
 * Builds a scrollable list of the categories returned by the category data manager and reports the
 * one the user taps. The items are detached copies made with copyFromRealm, so the adapter holds
 * plain objects rather than live Realm results.
 */
package com.brireto.settings

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.realm.Category

class SelectCategoryVG(val onCategorySelected:(Category)->Unit, val dismiss:(()-> Unit)? = null): BriretoViewGenerator() {

    override fun generate(dependency: ActivityAccess): View {
        val xml = SelectionListXml()
        val s = BriretoApplication.getRealm(dependency.context)
        val listItems = s.copyFromRealm(CategoryDataManager(dependency.context, s).list)
        val v = xml.setup(dependency)
        // On a tap the screen is closed first, by the supplied dismiss if one was given and
        // otherwise by the activity's back press. Only after that is the category passed to
        // onCategorySelected.
        xml.itemRecycler.adapter = CategorySelectionAdapter(listItems){
            if (dismiss != null) {
                dismiss.invoke()
            } else {
                dependency.activity?.onBackPressed()
            }
            onCategorySelected(it)
        }
        xml.itemRecycler.layoutManager = LinearLayoutManager(v.context)
        return v
    }

}
