/*
 * Builds a list for picking a business. It loads the businesses through BusinessDataManager from
 * the application realm, copies them out of the realm and shows them in a vertical list with
 * BusinessSelectionAdapter. A tap closes the picker first and then passes the chosen business to
 * onBusinessSelected.
 */
package com.brireto.settings

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.realm.Business

class SelectBusinessVG(
    val onBusinessSelected: (Business) -> Unit,
    val dismiss: (() -> Unit)? = null
) : BriretoViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val xml = SelectionListXml()
        val realm = BriretoApplication.getRealm(dependency.context)
        // copyFromRealm returns unmanaged copies, so the adapter's items do not depend on this
        // realm instance staying open.
        val selectableItems: List<Business> = realm.copyFromRealm(BusinessDataManager(dependency.context, realm).list)
        return xml.setup(dependency).apply {
            xml.itemRecycler.apply {
                adapter = BusinessSelectionAdapter(selectableItems) {
                    // Uses dismiss when it is given and the activity's back press otherwise; if
                    // both are null, nothing closes, but the callback still runs.
                    dismiss?.invoke() ?: (dependency.activity?.onBackPressed())
                    onBusinessSelected(it)
                }
                layoutManager = LinearLayoutManager(context)
            }
        }
    }
}
