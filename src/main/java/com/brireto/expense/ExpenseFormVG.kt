package com.brireto.expense

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.beltemex.butterfly.remove
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.datamanagers.ExpenseDataManager
import com.brireto.expense.receipt.ExpenseEditReceipt
import com.brireto.expense.receipt.ReceiptActivity
import com.brireto.model.SettingsVariables
import com.brireto.realm.Business
import com.brireto.realm.Category
import com.brireto.realm.Expense
import com.brireto.realm.Receipt
import com.brireto.realm.UnclassifiedReceipt
import com.brireto.realm.Variables
import com.brireto.settings.SelectBusinessVG
import com.brireto.settings.SelectCategoryVG
import com.brireto.settings.SelectClientVG
import com.brireto.settings.SelectVendorVG
import com.brireto.utilities.rxExpenseDataManager

import io.reactivex.subjects.BehaviorSubject
import io.realm.RealmResults

import java.text.NumberFormat
import java.text.ParseException
import java.util.Date

import timber.log.Timber

/**
 * View Generator class for the Expense Form activity.
 * @param expenseId Id of the Expense
 * @param authToken Auth Token of Current User
 */
class ExpenseFormVG(private val expenseId : Long = 0, private val authToken : String) : BriretoViewGenerator() {

    private var dataManager: ExpenseDataManager? = null
    lateinit var settingsVariables : SettingsVariables
    private var unclassifiedReceipt : UnclassifiedReceipt? = null
    private var expenseSubj : BehaviorSubject<Expense> = BehaviorSubject.create<Expense>()
    /**
     * The two fraction digits apply only to formatting; parsing keeps every digit entered, so
     * "1.239" parses as 1.239.
     */
    private val numberFormat : NumberFormat = NumberFormat.getNumberInstance().apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    override fun generate(dependency: ActivityAccess): View {
        val xml = ExpenseFormXml(authToken)
        val view = xml.setup(dependency)
        // settingsVariables must be set before the data-manager subscription below, because
        // getEmptyExpense reads it through getDefaultBusiness; a lateinit read before this point
        // throws.
        BriretoApplication.getRealm(dependency.context).use { id ->
            settingsVariables = SettingsVariables(Variables.getLive(id))
        }

        // Every emitted data manager reloads the expense and pushes it into expenseSubj, replacing
        // any edits not yet saved. On dispose dataManager is cleared, so a later save does
        // nothing.
        view.rxExpenseDataManager()
                    .doOnDispose { dataManager = null }
                    .subscribe { d ->
                        dataManager = d

                        // If no expense is found for expenseId (default 0), a pre-filled expense
                        // from getEmptyExpense is used instead.
                        var expense = d.getCopyFromId(expenseId)
                        if (expense == null) expense = getEmptyExpense(dependency.context)

                        expenseSubj.onNext(expense)
                    }
                    .until(view.getRemoved())

        expenseSubj.subscribe { e ->
            xml.update(e)
        }.until(view.getRemoved())

        xml.getUserAction().subscribe { a ->
            processAction(view, a, xml)
        }.until(view.getRemoved())

        dependency.onActivityResult
                .doOnDispose { Timber.d("RECEIPT RESULT LISTENER DISPOSED") }
                .subscribe { result ->
                    Timber.d("RECEIPT RESULT GOT RESULT")
                    handleResult(result.first, result.second, result.third)
                }
                .until(view.getRemoved())

        // Image extras on the launching intent are applied only if an expense has already been
        // emitted by this point; otherwise processReceiptData ignores them.
        dependency.activity?.intent?.apply {
            processReceiptData(this)
        }

        return view
    }

    /**
     * Process the action according to the sealed class
     * @param view Current View to use as context
     * @param action Sealed action class to determine how expense should be modified
     * @param xml Views to retrieve values from if required
     */
    private fun processAction(view: View, action: ExpenseFormAction, xml: ExpenseFormXml) {

        // This throws if the view's context is not an ActivityAccess.
        val dependency = view.context as ActivityAccess

        System.out.println("ACTION: $action")

        when (action) {
            is ActionSave -> saveExpense(xml, dependency)
            is ActionCancel -> dependency.activity?.onBackPressed()
            is ActionReceipt -> selectReceipt(dependency)
            is ActionClient -> selectClient()
            is ActionBusiness -> selectBusiness()
            is ActionCategory -> selectCategory()
            is ActionVendor -> selectVendor()
            is ActionUpdatePurpose -> updatePurpose(xml)
            is ActionUpdateTotal -> updateTotal(xml)
            is ActionUpdateHST -> updateHST(xml)
            is ActionUpdateGST -> updateGST(xml)
            is ActionUpdatePST -> updatePST(xml)
            is ActionUpdateDate -> updateDate(xml)
            is ActionUpdateClassification -> updateClassification(action.isPersonal)
        }

    }

    /**
     * HST is updated
     */
    private fun updateHST(xml : ExpenseFormXml) {
        val pre : (Expense) -> Expense = {
            if((xml.hstText.text.toString().remove("$").isNotEmpty()) && (xml.hstText.text.toString().remove("$") != ".")) //if hstText is not empty and <> .
                it.hst= xml.parseAmount(xml.hstText.text.toString().remove("$")) ?: it.hst
            it
        }
        mutateExpense(pre)
    }
    /**
     * GST is updated
     */
    private fun updateGST(xml : ExpenseFormXml) {
        val pre : (Expense) -> Expense = {
            if((xml.gstText.text.toString().remove("$").isNotEmpty()) && (xml.gstText.text.toString().remove("$") != "."))
                it.gst = xml.parseAmount(xml.gstText.text.toString().remove("$")) ?: it.gst
            it
        }
        mutateExpense(pre)
    }
    /**
     * PST is updated
     */
    private fun updatePST(xml : ExpenseFormXml) {
        val pre : (Expense) -> Expense = {
            if((xml.pstText.text.toString().remove("$").isNotEmpty()) && (xml.pstText.text.toString().remove("$") != "."))
                it.pst = xml.parseAmount(xml.pstText.text.toString().remove("$")) ?: it.pst
            it
        }
        mutateExpense(pre)
    }
    /**
     * Date is updated
     */
    private fun updateDate(xml : ExpenseFormXml) {
        val pre : (Expense) -> Expense = {
            it.date = Expense.IN_TIME_FORMAT.format(xml.dateBlock.get())
            it
        }
        mutateExpense(pre)
    }
    /**
     * Classification (Personal/Business) is updated
     */
    private fun updateClassification(personal : Boolean) {
        val pre : (Expense) -> Expense = {
            it.isPersonal = personal
            it
        }
        mutateExpense(pre)
    }
    /**
     * Purpose is updated
     */
    private fun updatePurpose(xml : ExpenseFormXml) {
        val pre : (Expense) -> Expense = {
            it.description = (xml.purpose.text.toString())
            it
        }
        mutateExpense(pre)
    }
    /**
     * Total is updated
     */
    private fun updateTotal(xml : ExpenseFormXml) {
        val pre : (Expense) -> Expense = {
            try {
                // NumberFormat.parse follows the device locale's separators and rejects text that
                // starts with a non-numeric character such as "$". Any failure is swallowed, so
                // the previous total stays.
                val total = numberFormat.parse(xml.expenseValue.text.toString())?.toDouble() ?: 0.0
                it.total = total
            } catch (e : Exception) {}
            it
        }
        mutateExpense(pre)
    }

    /**
     * Gets the default business for new expenses
     * @return Returns the business
     */
    private fun getDefaultBusiness(context: Context): Business {
        val defaultBusiness = settingsVariables.defaultBusiness
        val id = defaultBusiness.id
        // The cast throws if no business exists for the default business id, so creating a new
        // expense requires that record.
        return BusinessDataManager(context, (context as ViewContainer).realm).getFromId(id) as Business
    }

    /**
     * Gets a category. Currently selects and returns the first category available. Falls back to a new Category() named with the string resource R.string.select_category
     * @return Returns the category
     */
    private fun getACategory(context: Context): Category {
        val categoryDataManager = CategoryDataManager(context, (context as ViewContainer).realm)
        val categories : RealmResults<Category> = categoryDataManager.list
        // With no categories stored, an unsaved placeholder carrying only the "select category"
        // name is returned. It is non-null, so it passes isExpenseValid.
        return if(categories.isNotEmpty()) categoryDataManager.list.first()!! else Category().apply { name = context.resources.getString(R.string.select_category); type = Category.TYPE_GE }
    }

    /**
     * Function for filling the expense with initial data
     * @return A pre-filled expense
     */
    private fun getEmptyExpense(context: Context) : Expense {
        return Expense().apply {
            // New expenses default to today's date, an empty location and "Unknown" as who.
            Expense.setDate(this, Date())
            business_obj = getDefaultBusiness(context)
            category_obj = getACategory(context)
            location = ""
            who = "Unknown"
        }
    }

    /**
     * Function handles the result from the receipt activity
     * @param requestCode Integer ID of requestCode
     * @param resultCode Integer ID of Result Code
     * @param data Intent of data
     */
    private fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // This request code must match the one passed to goTo in selectReceipt, or
                // returned receipts are dropped.
                110 -> {
                    data?.let {
                        processReceiptData(it)
                    }
                }
            }
        } else if (requestCode == 110 && resultCode == ExpenseEditReceipt.RESULT_DELETED) {
            mutateExpense { it.receipt_objs.clear(); it }
        }
    }

    /**
     * Process and apply the new Receipt Data using the intent
     * @param data Intent used for processing the data
     */
    private fun processReceiptData(data: Intent) {
        val imgUri = data.getStringExtra("image_uri")
        if(imgUri != null) {
            // At most one receipt is kept: a new image replaces any existing one. The same
            // instance is re-emitted so the form redraws.
            expenseSubj.value?.apply {

                val receipt = Receipt()
                receipt.path = imgUri
                receipt.size = data.getIntExtra("image_size", 0)
                receipt.type = data.getStringExtra("image_type")

                //Check whether the expense has a receipt already
                if(receipt_objs.isEmpty())
                    receipt_objs.add(receipt)
                else {
                    receipt_objs.clear()
                    receipt_objs.add(receipt)
                }
                expenseSubj.onNext(this)
            }
        }
    }

    /**
     * Select/Modify the vendor
     */
    private fun selectVendor() {
        // reset replaces whatever sheet is showing. The current location is passed in as the
        // starting shortcut.
        BriretoVGActivity.bottomSheetStack.reset(
                SelectVendorVG(originalVendor = expenseSubj.value?.location ?: "",
                        onVendorSelected = { vendor ->
                mutateExpense({ expense ->
                    expense.location = vendor
                    expense
                })
            })
        )
    }

    /**
     * Select a client regarding this expense
     */
    private fun selectClient() {
        // The current who value is passed in as the starting shortcut; an unset value becomes "".
        BriretoVGActivity.bottomSheetStack.reset(
                SelectClientVG(originalClient = expenseSubj.value?.who ?: "", onClientSelected = { client ->
                    mutateExpense({ expense ->
                        expense.who = client
                        expense
                    })
                })
        )
    }

    /**
     * Select the category of the expense
     */
    private fun selectCategory() {
        BriretoVGActivity.bottomSheetStack.reset(SelectCategoryVG(onCategorySelected = { category ->
            mutateExpense({ expense ->
                expense.category_obj = category
                expense
            })}))
    }

    /**
     * Select the business of the expense
     */
    private fun selectBusiness() {
        BriretoVGActivity.bottomSheetStack.reset(SelectBusinessVG(onBusinessSelected = { business -> mutateExpense({
            expense ->
            expense.business_obj = business
            expense
        }) }))
    }

    /**
     * Select the receipt of the expense. If no receipt is attached, the receipt capture screen is opened.
     */
    private fun selectReceipt(dependency : ActivityAccess) {

        // This throws when no expense has been emitted yet or the activity is not a ViewContainer.
        val expense = expenseSubj.value
        if(expense == null) {
            throw RuntimeException("Expense is null")
        } else {

            val container = dependency.activity as? ViewContainer
            if(container == null)
                throw RuntimeException("ViewContainer Required")

            // Only the first receipt is considered. An existing one opens the edit screen with its
            // stored details; otherwise the capture screen is opened.
            val receipt = expense.receipt_objs.firstOrNull()
            if(receipt != null) {
                val bundle = Bundle().apply {
                    putString("image_uri", Receipt.getUri(receipt))
                    putLong("receipt_id", receipt.id)
                    putInt("image_size", receipt.size)
                    putString("image_type", receipt.type)
                    putLong("com.brireto.EXPENSE_ID", expense.id)
                }
                container.goTo(ExpenseEditReceipt::class.java, 110, bundle, BaseViewContainerActivity.slideUpDown)
            } else {
                val bundle = Bundle().apply {
                    // Asks the capture screen to return the image, which handleResult reads from
                    // the "image_uri" extra under request code 110.
                    putBoolean("return_uri", true)
                }
                container.goTo(ReceiptActivity::class.java, 110, bundle)
            }

        }
    }

    /**
     * Mutate the current tracked expense
     * @param mutate The function that mutates the expense, then returns the expense
     */
    private fun mutateExpense(mutate: (Expense) -> Expense) {
        // This does nothing until an expense has been emitted. The mutated instance is re-emitted
        // so xml.update runs.
        expenseSubj.value?.let {
            expenseSubj.onNext(mutate(it))
        }
    }

    /**
     * Function for Saving the Expense, or displaying an error when attempting to do so
     * @param xml Reference to views
     * @param dependency Context of the View
     */
    private fun saveExpense(xml : ExpenseFormXml, dependency: ActivityAccess) {

        /*Get expense. */
        var expense : Expense? = expenseSubj.value
        // All fields are read again at save time, so values typed without a matching update action
        // are still stored.
        val total: Double = getTotal(xml.expenseValue.text.toString())
        //Create String values
        val hst: String = xml.hstText.text.toString().remove("$")
        val gst: String = xml.gstText.text.toString().remove("$")
        val pst: String = xml.pstText.text.toString().remove("$")

        //Only parse tax values that are not empty and not a lone "."
        expense?.let {
            it.description = (xml.purpose.text.toString())
            it.total = (total)
            it.date = Expense.IN_TIME_FORMAT.format(xml.dateBlock.get())
            // As in updateHST, blank or "." tax fields leave the stored value unchanged.
            if(hst.isNotEmpty() && hst != ".") //Checks if its not empty
                it.hst = xml.parseAmount(hst) ?: it.hst
            if(gst.isNotEmpty() && gst != ".")
                it.gst = xml.parseAmount(gst) ?: it.gst
            if(pst.isNotEmpty() && pst != ".")
                it.pst = xml.parseAmount(pst) ?: it.pst
        }

        //Validate expense
        if(isExpenseValid(expense)) {
            //Save the Expense
            //Displays the progress bar
            xml.showProgress()

            // When no data manager is held (none emitted yet, or disposed), nothing is saved and
            // neither callback runs.
            dataManager?.save(expense, object: ActionListener<Expense> {
                override fun onSuccess(data: Expense) {
                    Timber.d("EXPENSE SUCCESS")
                    xml.hideProgress()
                    // On success the form closes through back navigation.
                    dependency.activity?.onBackPressed()
                }

                override fun onError(errorMessage: String?, errorMessageResource: Int) {
                    Timber.d("EXPENSE ERROR")
                    xml.hideProgress()
                    xml.displaySaveError(errorMessage, errorMessageResource)
                }
            })
        } else {
            xml.displaySaveError(null, getValidationError(expense))
        }

    }

    /**
     * Check whether expense is valid for saving
     * @param expense Expense to validate
     * @return True if expense is valid
     */
    private fun isExpenseValid(expense: Expense?) : Boolean {
        // The checks must stay in the same order as getValidationError, so the message names the
        // first failing field.
        return if(expense != null)
            expense.business_obj != null && expense.category_obj != null && !expense.description.isNullOrEmpty()
        else false
    }

    /**
     * Get a resource for an error or check regarding validation
     * @param expense Expense to validate
     * @return Int of resource for string of the message
     */
    private fun getValidationError(expense: Expense?) : Int {
        return if(expense != null) {
            when {
                expense.business_obj == null -> R.string.select_business
                expense.category_obj == null -> R.string.select_category
                expense.description.isNullOrEmpty() -> R.string.enter_expense_description
                else -> R.string.error_creating_expense
            }
        } else R.string.error_creating_expense
    }

    /**
     * Parse the total as a double
     * @param totalString Total presented as a string
     * @return Total expressed as a Double, or the current expense total (0.0 if none) on a NumberFormatException or ParseException
     */
    private fun getTotal(totalString : String) : Double {
        return try {
            // As in updateTotal, a failed parse keeps the current expense total. For example,
            // "$12.50" fails on the leading "$" and the previous total is saved.
            numberFormat.parse(totalString).toDouble() //CONVERTS STRING TO DOUBLE if you put number without ($)
        } catch(e: NumberFormatException) {
            expenseSubj.value?.total ?: 0.0
        } catch (e: ParseException) {
            expenseSubj.value?.total ?: 0.0
        }
    }

}
