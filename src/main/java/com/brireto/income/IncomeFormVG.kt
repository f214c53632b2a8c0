/*
 * Builds the add-or-edit income form and keeps the income being edited in a BehaviorSubject that
 * the form view renders from. Once the income data manager arrives, the income is loaded by id (or
 * newly created), made valid against a Realm and published. Each form action then changes that
 * same object through mutateIncome, which republishes it so the form redraws. Save writes the
 * total and purpose, raises the loading flag and goes back on success; errors reach the form
 * through errorSubj. All subscriptions end when the view is removed.
 */
package com.brireto.income

import android.view.View

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.StandardObservableProperty
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.IncomeDataManager
import com.brireto.income.IncomeFormView.IncomeFormAction
import com.brireto.realm.Income
import com.brireto.settings.SelectBusinessVG
import com.brireto.settings.SelectClientVG
import com.brireto.settings.SelectSalesCategoryVG
import com.brireto.utilities.rxIncomeDataManager
import com.brireto.utilities.rxSalesCatDataManager

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.text.NumberFormat
import java.text.ParseException

/**
 * Add or edit an income; an id of 0 (or one not stored) starts a new income.
 */
class IncomeFormVG(private val incomeId: Long) : BriretoViewGenerator() {

    /**
     * Set only while the manager subscription lives; while it is null, save sends nothing.
     */
    private var dataManager: IncomeDataManager? = null
    /**
     * Keeps the latest income, so mutateIncome and save can read it through value and a late
     * subscriber still receives it.
     */
    private val incomeSubj = BehaviorSubject.create<Income>()
    /**
     * Pairs of a string resource id and a message from failed saves.
     */
    private val errorSubj = PublishSubject.create<Pair<Int, String>>()
    private val loading = StandardObservableProperty(false)
    /**
     * The total is parsed with the device locale's number format, so grouping and decimal marks
     * follow that locale.
     */
    private val numberFormat = NumberFormat.getNumberInstance()

    override fun generate(dependency: ActivityAccess): View {
        val xml = IncomeFormXml()
        val view = xml.setup(dependency)
        val form = IncomeFormView(xml, errorSubj, loading)

        view.rxIncomeDataManager()
                .doOnDispose { dataManager = null }
                .subscribe { d ->
                    dataManager = d
                    // Falls back to a new Income when the manager returns nothing for the id.
                    val income = d.getCopyFromId(incomeId) ?: Income()
                    // The Realm is opened only for makeValid and closed by use right after.
                    BriretoApplication.getRealm(dependency.context).use { Income.makeValid(it, income) }
                    incomeSubj.onNext(income)
                }
                .until(view.getRemoved())

        incomeSubj.subscribe { form.update(it) }.until(view.getRemoved())

        form.formActionObs.subscribe { action ->
            when (action) {
                is IncomeFormAction.IncomeSelectCategory -> BriretoVGActivity.bottomSheetStack.reset(
                        SelectSalesCategoryVG(onCategorySelected = { category ->
                            // The list hands over a detached copy; the stored category is used.
                            view.rxSalesCatDataManager().subscribe { s ->
                                mutateIncome { it.category_obj = s.getFromId(category.id) }
                            }.until(view.getRemoved())
                        }))
                is IncomeFormAction.IncomeSelectBusiness -> BriretoVGActivity.bottomSheetStack.reset(
                        SelectBusinessVG(onBusinessSelected = { business -> mutateIncome { it.business_obj = business } }))
                is IncomeFormAction.IncomeSelectClient -> BriretoVGActivity.bottomSheetStack.reset(
                        SelectClientVG(incomeSubj.value?.client ?: "") { client -> mutateIncome { it.client = client } })
                is IncomeFormAction.IncomeSetDate -> mutateIncome { Income.setDate(it, action.date) }
                is IncomeFormAction.IncomeUpdateTotal -> mutateIncome {
                    try {
                        // Reads the input text rather than anything in the action. For example,
                        // "12.50" sets the total to 12.5, while unparseable text keeps the old
                        // total, though the income is still republished.
                        it.total = numberFormat.parse(xml.creditInput.text.toString()).toDouble()
                    } catch (e: ParseException) {
                    }
                }
                is IncomeFormAction.IncomeUpdatePurpose -> mutateIncome { it.description = xml.purpose.text.toString() }
                is IncomeFormAction.IncomeSaveAction -> save(action.total, action.purpose, dependency)
                is IncomeFormAction.IncomeCancelAction -> dependency.activity?.onBackPressed()
            }
        }.until(view.getRemoved())

        return view
    }

    /**
     * Does nothing until an income has been published; otherwise it changes the object in place
     * and pushes the same instance again so subscribers redraw.
     */
    private fun mutateIncome(mutate: (Income) -> Unit) {
        incomeSubj.value?.let {
            mutate(it)
            incomeSubj.onNext(it)
        }
    }

    private fun save(total: Double, purpose: String, dependency: ActivityAccess) {
        // Without a loaded income, save returns before touching the loading flag.
        val income = incomeSubj.value ?: return
        // A NaN total leaves the current total unchanged, while the purpose is always overwritten.
        if (!total.isNaN()) income.total = total
        income.description = purpose
        loading.value = true
        // Both outcomes clear the loading flag; only success leaves the screen.
        dataManager?.save(income, object : ActionListener<Income> {
            override fun onSuccess(data: Income) {
                loading.value = false
                dependency.activity?.onBackPressed()
            }

            override fun onError(errMsg: String?, errId: Int) {
                loading.value = false
                // A null message is sent as an empty string alongside the resource id.
                errorSubj.onNext(Pair(errId, errMsg ?: ""))
            }
        })
    }
}
