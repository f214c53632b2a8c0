/*
 * Lists vehicles from Realm in two sections, the default vehicle and all the others, and marks the
 * row whose id matches mSelectedItemId as selected. Any other vehicle can be made the default from
 * its row. addData records defaultId, which getItemView then uses to hide that row's default
 * button. Choosing a new default writes it through settingsVariables, saves it to the realm,
 * pushes the user and redraws the list.
 */
package com.brireto.settings.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.adapter.BaseSectionedAdapter
import com.brireto.baseui.adapter.RealmSectionedAdapter
import com.brireto.library.Utils
import com.brireto.model.SettingsVariables
import com.brireto.realm.Constants
import com.brireto.realm.Variables
import com.brireto.realm.Vehicle
import com.brireto.ui.BackgroundForStatus

open class VehicleAdapter(private val mView: BaseContainedView, private val mSelectedItemId: Long, private val settingsVariables: SettingsVariables) : RealmSectionedAdapter<Vehicle, String>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mView.context)

    /**
     * Id of the default vehicle as read in addData, compared with each row's id.
     */
    private var defaultId: Long = 0

    override fun addData(vehicles: List<Vehicle>) {
        val variables = Variables.getLive(mView.container.realm)
        defaultId = variables.default_vehicle.id
        // The default vehicle gets its own section above all others
        val sectionDefault = addSection("Default")
        val sectionMain = addSection("All")
        for (vehicle in vehicles) {
            if (vehicle.id == defaultId) {
                sectionDefault.mItems.add(vehicle)
            } else {
                sectionMain.mItems.add(vehicle)
            }
        }
    }

    override fun getItemView(item: Vehicle, initialView: View?, parent: ViewGroup, position: Int): View {
        var initialView = initialView
        // A given view is reused only if it is a TextView; otherwise the row layout is inflated.
        if (initialView == null || initialView !is TextView) {
            initialView = mInflater.inflate(R.layout.row_simple_default, parent, false)
        }
        val textView = initialView?.findViewById(R.id.text) as TextView?
        val defaultButton = initialView?.findViewById(R.id.defaultButton) as Button?
        if (item.id == defaultId) {
            defaultButton?.visibility = View.GONE
        }
        defaultButton?.setOnClickListener { defaultButtonClicked(item, it.context.applicationContext) }
        textView?.text = item.name
        // Highlights the row whose id equals the selected id passed to the constructor.
        textView?.isSelected = item.id == mSelectedItemId

        BackgroundForStatus.apply(initialView, item)
        return initialView!!
    }

    private fun defaultButtonClicked(vehicle: Vehicle, applicationContext: Context) {
        // Flags the settings as dirty before saving them to mRealm, then calls Utils.pushUser with
        // the application context of the clicked button.
        settingsVariables.setDefaultVehicle(vehicle);
        settingsVariables.setFlags(Constants.FLAG_DIRTY);
        settingsVariables.save(mRealm)

        Utils.pushUser(applicationContext);

        notifyDataSetChanged();
    }

    override fun getHeaderView(section: BaseSectionedAdapter<Vehicle,String>.Section, initialView: View?, parent: ViewGroup): View {
        var initialView = initialView
        var holder: SectionHolder? = null;
        // A header view is reused only when its tag holds a SectionHolder; otherwise a new header
        // is inflated and its holder is stored as the tag.
        if (initialView?.getTag() != null) {
            var tag = initialView.getTag();
            if (tag is SectionHolder) {
                holder = tag
            }
        }
        if (initialView == null || holder == null) {
            holder = SectionHolder();
            initialView = mInflater.inflate(R.layout.header_two_part, parent, false);
            holder.leftTextView = initialView.findViewById(R.id.two_part_header_left) as TextView?
            holder.rightTextView = initialView.findViewById(R.id.two_part_header_right) as TextView?

            initialView.setTag(holder);
        }
        // The section data is the title given to addSection, such as "Default" or "All", and only
        // the left text is filled in.
        holder.leftTextView!!.text = section.mData as CharSequence?
        return initialView!!;
    }

    /**
     * Caches the two header TextViews so that a reused header needs no findViewById.
     */
    class SectionHolder {
        var leftTextView: TextView? = null
        var rightTextView: TextView? = null
    }

}
