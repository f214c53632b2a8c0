/*
 * Shows the sales categories from the sales category data manager as a tappable list, mirroring
 * the category picker. It uses detached Realm copies as its items.
 */
package com.brireto.settings

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.datamanagers.SalesCategoryDataManager
import com.brireto.realm.SalesCategory

class SelectSalesCategoryVG(val onCategorySelected: (SalesCategory) -> Unit, val dismiss: (() -> Unit)? = null) :
    BriretoViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val xml = SelectionListXml()
        val s = BriretoApplication.getRealm(dependency.context)
        val listItems = s.copyFromRealm(SalesCategoryDataManager(dependency.context, s).list)
        val v = xml.setup(dependency)
        // The dismiss callback runs when it is supplied, and the activity's back press runs
        // otherwise. Either way this happens before onCategorySelected receives the tapped sales
        // category.
        xml.itemRecycler.adapter = SalesCategorySelectionAdapter(listItems) {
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
