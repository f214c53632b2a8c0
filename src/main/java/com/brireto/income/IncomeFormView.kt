/*
 * Turns an income-entry form's views into one stream of IncomeFormAction events and writes an
 * Income back into those views. Clicks, date picks, focus loss on the amount field and purpose
 * edits each push an action into a single PublishSubject, which consumers read through
 * formActionObs. update fills the views from an Income, skipping fields whose text already
 * matches. Errors from errorObs appear as long toasts on the main thread. The purpose and error
 * subscriptions are tied to the root view's removal through until.
 */
package com.brireto.income

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding3.widget.textChanges
import com.beltemex.butterfly.observables.ObservableProperty
import com.beltemex.butterfly.observables.binding.bindExists
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.realm.Income
import com.brireto.ui.DateBlockView
import com.brireto.utilities.getAudioInput

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.text.NumberFormat
import java.text.ParseException
import java.util.Date

import kotlin.Pair

class IncomeFormView(val incomeFormXml: IncomeFormXml, errorObs:Observable<Pair<Int,String>>, private val loadingProperty: ObservableProperty<Boolean>) : DateBlockView.DateSetListener {

    /**
     * A PublishSubject delivers only what is emitted after a consumer subscribes, so any action
     * fired before formActionObs is subscribed is dropped.
     */
    private val actionSubj = PublishSubject.create<IncomeFormAction>()
    val formActionObs: Observable<IncomeFormAction> = actionSubj
    /**
     * Used by showError to resolve the string resource id when no message text is given.
     */
    private val resources = incomeFormXml.rootView.resources
    private val currencyFormatter = NumberFormat.getCurrencyInstance()
    private val numberFormat = NumberFormat.getNumberInstance()
    val businessColor = ContextCompat.getColor(incomeFormXml.rootView.context, R.color.businessColor)

    init {
        incomeFormXml.categorySelected.setOnClickListener(::viewClicked)
        incomeFormXml.businessSelector.setOnClickListener(::viewClicked)
        incomeFormXml.clientSelector.setOnClickListener(::viewClicked)
        incomeFormXml.cancelButton.setOnClickListener(::viewClicked)
        incomeFormXml.saveButton.setOnClickListener(::viewClicked)
        incomeFormXml.date.personal = false
        incomeFormXml.date.setMainColor(businessColor)
        incomeFormXml.date.setListener(object:DateBlockView.DateSetListener{
            override fun onDateSet(date: Date) {
                actionSubj.onNext(IncomeFormAction.IncomeSetDate(date))
            }
        })
        // Replaces the listener above; the form itself handles date changes
        incomeFormXml.date.setListener(this)

        // Fixed at two decimals, so format(12.5) gives "12.50" with the locale's separators.
        // Parsing in viewClicked uses this same instance, so amounts written by update read back
        // unchanged.
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
        // Clearing focus on this field, as the selector, save and date handlers do, emits
        // IncomeUpdateTotal before their own action. The consumer therefore sees the edited amount
        // first.
        incomeFormXml.creditInput.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                actionSubj.onNext(IncomeFormAction.IncomeUpdateTotal)
            }
        }
        // textChanges emits the current text once on subscribe and then on each edit. The action
        // carries no text, so the consumer must read it from the view.
        incomeFormXml.purpose.textChanges().subscribe {

            actionSubj.onNext(IncomeFormAction.IncomeUpdatePurpose)
        }.until(incomeFormXml.rootView.getRemoved())

        incomeFormXml.progress.bindExists(loadingProperty)

        incomeFormXml.dictateButton.setOnClickListener {
            incomeFormXml.purpose.getAudioInput(R.string.purpose_of_income)
        }
        errorObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{ showError(it)}
                .until(incomeFormXml.rootView.getRemoved())
    }

    private fun showError(errorPair:Pair<Int,String>){
        // An empty message string means the first element, a string resource id, supplies the
        // text.
        val errorMessage = if(errorPair.second.isEmpty()) resources.getString(errorPair.first) else errorPair.second
        Toast.makeText(incomeFormXml.rootView.context, errorMessage, Toast.LENGTH_LONG).show()
    }

    internal fun showSoftInput(view: EditText) {
        val imm = view.context.applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun showCreditInput() {
        incomeFormXml.creditInput.visibility = View.VISIBLE
        incomeFormXml.creditInput.animate().alpha(1.0f).withEndAction {
            incomeFormXml.rootView.postDelayed({
                incomeFormXml.creditInput.requestFocus()
                val text = incomeFormXml.creditInput.text.toString()
                incomeFormXml.creditInput.setSelection(text.length)
                showSoftInput(incomeFormXml.creditInput)
            }, 300L)
        }
    }

    private fun viewClicked(view:View){
        val action:IncomeFormAction? = when(view.id){
            R.id.categorySelected->{
                incomeFormXml.creditInput.clearFocus()
                IncomeFormAction.IncomeSelectCategory
            }
            R.id.businessSelector->{
                incomeFormXml.creditInput.clearFocus()
                IncomeFormAction.IncomeSelectBusiness
            }
            R.id.clientSelector->{
                incomeFormXml.creditInput.clearFocus()
                IncomeFormAction.IncomeSelectClient
            }
            R.id.cancelButton->IncomeFormAction.IncomeCancelAction
            R.id.saveButton->{
                incomeFormXml.creditInput.clearFocus()
                // IncomeSaveAction is a single object, so every emission is the same instance. It
                // carries whatever total and purpose the latest save click stored.
                IncomeFormAction.IncomeSaveAction.apply {
                    // Unparseable amount text becomes NaN rather than throwing. Empty text raises
                    // ParseException and gives NaN. "12.50abc" parses its leading number and gives
                    // 12.5.
                    total = try {
                        numberFormat.parse (incomeFormXml.creditInput.text.toString()).toDouble()
                    } catch (ex: NumberFormatException) {
                        Double.NaN
                    } catch (ex: ParseException) {
                        Double.NaN
                    }
                    purpose = incomeFormXml.purpose.text.toString()
                }
            }
            else->null
        }
        // Clicks on views with any other id produce no action.
        action?.let {
            actionSubj.onNext(it)
        }
    }

    sealed class IncomeFormAction{
        object IncomeSelectCategory:IncomeFormAction()
        object IncomeSelectBusiness:IncomeFormAction()
        object IncomeSelectClient:IncomeFormAction()
        data class IncomeSetDate(val date:Date):IncomeFormAction()
        object IncomeUpdateTotal:IncomeFormAction()
        object IncomeUpdatePurpose:IncomeFormAction()
        object IncomeSaveAction:IncomeFormAction(){
            var total = 0.0
            var purpose = ""
        }
        object IncomeCancelAction:IncomeFormAction()
    }

    fun update(income:Income){

        incomeFormXml.categorySelected.setText(income.category_obj?.name ?: "")
        incomeFormXml.businessSelector.setText(income.business_obj?.name ?: "")
        // The purpose text is captured before any view changes so it can be compared with the
        // Income's description below.
        val existingText = incomeFormXml.purpose.text.toString()
        val newText = numberFormat.format(income.total)
        // Text is set only when it differs. Otherwise a rewrite would move the cursor while the
        // user types, and the purpose write would re-fire textChanges, emitting
        // IncomeUpdatePurpose again.
        if(incomeFormXml.creditInput.text.toString()!= newText) {
            incomeFormXml.creditInput.setText(newText)
            // Keeps the cursor at the end of the newly written amount.
            incomeFormXml.creditInput.setSelection(newText.length)
        }
        if(income.description != existingText) {
            incomeFormXml.purpose.setText(income.description)
        }

        incomeFormXml.clientSelector.setText(income.client ?: "")

        // Income.getDate supplies the date block's value from the Income.
        incomeFormXml.date.set (Income.getDate(income))
        incomeFormXml.date.personal = false

    }

    /**
     * This is the listener actually registered on the date block in init. Clearing focus first
     * flushes a pending amount edit as IncomeUpdateTotal before the date action.
     */
    override fun onDateSet(date: Date) {
        incomeFormXml.creditInput.clearFocus()
        actionSubj.onNext(IncomeFormAction.IncomeSetDate(date))
    }
}
