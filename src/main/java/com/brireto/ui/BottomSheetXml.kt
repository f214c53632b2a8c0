/*
 * Inflates or binds the shared bottom sheet layout and keeps its title, action container and
 * cancel button for callers to fill. One of the setup overloads must run before setTitle,
 * addActions or cancelButton are used, because those fields are lateinit and throw until they are
 * bound.
 */
package com.brireto.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.beltemex.butterfly.views.ViewDependency
import com.beltemex.butterfly.views.setTextResource
import com.brireto.R

class BottomSheetXml(){
    lateinit var inflater: LayoutInflater

    lateinit var title: TextView
    lateinit var actionContainer: LinearLayout
    lateinit var cancelButton: Button

    lateinit var rootView: View

    fun setup(dependency: ViewDependency): View {
        inflater = LayoutInflater.from(dependency.context)

        // Only this overload assigns rootView; setup(view) leaves it unset.
        rootView = inflater.inflate(R.layout.view_bottom_sheet, null, false)

        val v = setup(rootView)

        return v
    }

    fun setup(view: View): View {
        title = view.findViewById(R.id.sheetTitle)
        actionContainer = view.findViewById(R.id.sheetActionsContainer)
        inflater = LayoutInflater.from(view.context)
        cancelButton = view.findViewById(R.id.bottomSheetCancel)
        return view
    }

    fun setTitle(titleRes: Int) {
        title.setTextResource(titleRes)
    }

    fun addActions(actions: List<BottomSheetAction>) {
        // Clearing first makes each call replace the rows instead of adding to them.
        actionContainer.removeAllViews()
        for (action in actions){
            // Passing the container with attachToRoot false gives the row LinearLayout params
            // without adding it yet.
            val actionview = inflater.inflate(R.layout.sheet_action_item, actionContainer, false) as TextView
            actionview.setTextResource(action.actionRes)
            actionview.setOnClickListener { action.action() }
            actionContainer.addView(actionview)
        }
    }

}
