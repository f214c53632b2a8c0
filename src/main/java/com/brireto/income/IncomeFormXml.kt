/*
 * Inflates the income form layout and keeps typed references to its widgets so other code can read
 * and wire them. The public setup inflates income_form using the context from ActivityAccess, with
 * no parent. It then hands the view to the private setup, which looks up each widget by id and
 * stores the root. Every lateinit field stays unset until setup has run, so reading one earlier
 * throws.
 */
package com.brireto.income

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar

import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.FormListSelector
import com.brireto.R
import com.brireto.ui.CardButton
import com.brireto.ui.DateBlockView

class IncomeFormXml {
    lateinit var categorySelected: FormListSelector
    lateinit var businessSelector: FormListSelector
    lateinit var clientSelector: FormListSelector
    lateinit var purpose: EditText
    lateinit var dictateButton: ImageButton
    lateinit var cancelButton: CardButton
    lateinit var saveButton: CardButton
    lateinit var date: DateBlockView
    lateinit var creditInput: EditText
    lateinit var progress: ProgressBar
    lateinit var rootView: View

    fun setup(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.income_form, null, false)
        this.setup(view)
        return view
    }

    private fun setup(view: View): View {
        categorySelected = view.findViewById(R.id.categorySelected)
        businessSelector = view.findViewById(R.id.businessSelector)
        clientSelector = view.findViewById(R.id.clientSelector)
        purpose = view.findViewById(R.id.purpose)
        dictateButton = view.findViewById(R.id.dictateButton)
        cancelButton = view.findViewById(R.id.cancelButton)
        saveButton = view.findViewById(R.id.saveButton)
        // The progress bar is looked up under pairViewProgress, so income_form must define that
        // id.
        progress = view.findViewById(R.id.pairViewProgress)
        date = view.findViewById(R.id.date)
        creditInput = view.findViewById(R.id.creditInput)
        rootView = view
        return rootView
    }
}
