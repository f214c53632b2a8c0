/*
 * Builds an expense entry form, keeps its child views in fields, and turns user input into
 * ExpenseFormAction values that callers observe through getUserAction. Callers call
 * setup(ActivityAccess) first, because it assigns rootView, which the other methods read. They
 * then call update(expense) whenever the model changes, to push its values back into the widgets.
 * The fields skip a rewrite when their text already matches, so typing is not interrupted. Colours
 * follow the personal or business choice, and the receipt image is loaded from the path in the
 * receipt view's tag, using the token in the root view's tag.
 */
package com.brireto.expense

import android.app.Activity
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.widget.textChanges
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.MutableObservableProperty
import com.beltemex.butterfly.observables.StandardObservableProperty
import com.beltemex.butterfly.observables.binding.bindExists
import com.beltemex.butterfly.remove
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.brireto.FormListSelector
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.Category
import com.brireto.realm.Expense
import com.brireto.realm.Receipt
import com.brireto.realm.User
import com.brireto.ui.CardButton
import com.brireto.ui.DateBlockView
import com.brireto.utilities.getAudioInput
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.android.synthetic.main.expense_form.view.*
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Date

/**
 * token is the value sent as the Authorization header when a receipt is fetched over http; setup
 * stores it in the root view's tag.
 */
class ExpenseFormXml(val token: String) : DateBlockView.DateSetListener {

    /**
     * Clearing focus first makes any focused amount field fire its focus-lost action, so pending
     * edits are emitted before ActionUpdateDate.
     */
    override fun onDateSet(value: Date){
        clearFocus()
        actionSubj.onNext(ActionUpdateDate)
    }
    /**
     * Fixes output at exactly two decimals, so format(3.5) gives "3.50". Locale grouping still
     * applies, so in a US locale 1234.5 gives "1,234.50".
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
        this.maximumFractionDigits = 2;
        this.minimumFractionDigits = 2;
    }
    fun parseAmount(text: String): Double? =
        text.toDoubleOrNull() ?: ParsePosition(0).let { pos ->
            numberFormat.parse(text, pos)?.takeIf { pos.index == text.length }?.toDouble()
        }
    private lateinit var businessButton: CardView
    private lateinit var personalButton: CardView
    private lateinit var categoryName: TextView
    private lateinit var businessNameDescription: TextView
    lateinit var purpose: EditText
    private lateinit var purposeIcon: CardView
    private lateinit var dictateButton: CardView
    private lateinit var cancelButton: CardButton
    private lateinit var saveButton: CardButton
    lateinit var dateBlock: DateBlockView
    lateinit var expenseValue: EditText

    lateinit var receipt: ImageView

    private lateinit var categorySelector: FormListSelector
    private lateinit var businessSelector: FormListSelector
    private lateinit var clientSelector: FormListSelector
    private lateinit var vendorSelector: FormListSelector
    lateinit var hstText: EditText
    lateinit var gstText: EditText
    lateinit var pstText: EditText

    /**
     * A non-null errorMessage wins; otherwise the resource string is shown. rootView's context
     * must be an Activity, or the cast throws.
     */
    fun displaySaveError(errorMessage: String?, errorMessageResource: Int) {
        val activity = rootView.context as Activity
        val contentView = activity.findViewById<View>(android.R.id.content)
        val message = errorMessage ?: contentView.resources.getString(errorMessageResource)
        Snackbar.make(contentView, message, Snackbar.LENGTH_LONG)
                .show()
    }

    fun showProgress(): Unit {
        this.saveButton.showProgress();
    }
    fun hideProgress(): Unit {
        this.saveButton.hideProgress();
    }

    /**
     * Assigned only by setup(ActivityAccess); the click handlers, colour lookups and receipt
     * loading all read it.
     */
    private lateinit var rootView: View;

    fun setup(dependency: ActivityAccess): View {
        rootView = LayoutInflater.from(dependency.context).inflate(R.layout.expense_form, null, false)
        // The tag holds the auth token used when loading receipt images.
        rootView.tag = token
        BriretoApplication.getRealm(dependency.context).use {
            // Canadian tax fields are shown only when the current user's cash unit is "CAD"; the
            // Realm instance is closed when the block ends.
            isCanada.value = User.getCurrent(it).variables.cash_unit == "CAD"
        }
        return setup(rootView)
    }

    /**
     * Binds the cached fields to an already inflated view and wires its listeners; it also reads
     * rootView, so it relies on the other setup overload having run.
     */
    fun setup(view: View): View {
        this.businessButton = view.businessButton
        this.personalButton = view.personalButton
        this.purpose = view.purpose
        this.purposeIcon = view.purposeIcon
        this.dictateButton = view.dictateButton
        this.cancelButton = view.cancelButton
        this.saveButton = view.saveButton
        this.dateBlock = view.dateBlock
        // The form receives onDateSet callbacks from the date block.
        this.dateBlock.setListener(this);
        this.expenseValue = view.expenseValue
        this.receipt = view.receipt
        this.categorySelector = view.categorySelector
        this.businessSelector = view.businessSelector
        this.clientSelector = view.clientSelector
        this.vendorSelector = view.vendorSelector
        this.hstText = view.hst_text
        this.gstText = view.gst_text
        this.pstText = view.pst_text
        // Starts with the current date and time until update supplies the expense date.
        dateBlock.setWithTime(Date());
        mealEntertainmentLayout = view.mealEntertainmentLayout
        canadaCharges = view.canada_charges
        businessNameDescription = view.businessNameDescription
        categoryName = view.categoryName
        // Ties the Canadian tax row to isCanada, so the row follows changes to that property.
        canadaCharges.bindExists(isCanada);
        // The personal and business buttons act as a pair: each selects itself, deselects the
        // other, recolours the form and emits the classification, with isPersonal set on the
        // action before it is sent.
        this.personalButton.setOnClickListener {
            println("Pineapple")
            clearFocus();
            this.personalButton.isSelected = true
            this.businessButton.isSelected = false
            isPersonal.value = true
            updatePersonal(true);
            actionSubj.onNext(ActionUpdateClassification.apply { this.isPersonal = true });
        }
        this.businessButton.setOnClickListener {
            println("Blueberry")
            clearFocus();
            this.businessButton.isSelected = true
            this.personalButton.isSelected = false
            isPersonal.value = false
            updatePersonal(false);
            actionSubj.onNext(ActionUpdateClassification.apply { this.isPersonal = false });
        }
        // These views share one handler that dispatches on the view id.
        saveButton.setOnClickListener(::onClickListener)
        cancelButton.setOnClickListener(::onClickListener)
        businessSelector.setOnClickListener(::onClickListener)
        categorySelector.setOnClickListener(::onClickListener)
        clientSelector.setOnClickListener(::onClickListener)
        vendorSelector.setOnClickListener(::onClickListener)
        receipt.setOnClickListener(::onClickListener)
        // The purpose field emits on every text change. The subscription lasts until the root view
        // is removed.
        purpose.textChanges().subscribe {
            actionSubj.onNext(ActionUpdatePurpose);
        }.until(rootView.getRemoved());


        // Amount and tax fields emit their update action only when they lose focus, so a value is
        // committed once editing ends rather than on each keystroke.
        expenseValue.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus){

            }else{
                actionSubj.onNext(ActionUpdateTotal)
            }


        }
        hstText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus){

            } else{
                actionSubj.onNext(ActionUpdateHST)
            }

        }
        gstText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus){

            } else{
                actionSubj.onNext(ActionUpdateGST)
            }
        }
        pstText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus){

            } else{
                actionSubj.onNext(ActionUpdatePST)
            }
        }
        // Dictation writes its result into the purpose field, whose text listener then emits
        // ActionUpdatePurpose.
        dictateButton.setOnClickListener {
            purpose.getAudioInput(R.string.text_purpose_of_trip)
        }

        return view;
    }

    /**
     * Ids not listed here are ignored. Selector taps also clear focus, so any amount being edited
     * is committed before the selector action.
     */
    private fun onClickListener(view: View) {
        when (view.id) {
            R.id.cancelButton -> {
                actionSubj.onNext(ActionCancel)
            }
            R.id.saveButton -> {
                actionSubj.onNext(ActionSave)
            }
            R.id.businessSelector -> {
                actionSubj.onNext(ActionBusiness)
                clearFocus();
            }
            R.id.categorySelector -> {
                actionSubj.onNext(ActionCategory)
                clearFocus();
            }
            R.id.vendorSelector -> {
                actionSubj.onNext(ActionVendor)
                clearFocus();
            }
            R.id.clientSelector -> {
                actionSubj.onNext(ActionClient)
                expenseValue.clearFocus();
                clearFocus();

            }
            R.id.receipt -> {
                actionSubj.onNext(ActionReceipt)
            }
        }
    }

    /**
     * Pushes model values into the widgets. Text fields are rewritten only when their content
     * differs, so the cursor and partial input survive repeated updates.
     */
    fun update(expense: com.brireto.realm.Expense) {

        val date = Expense.getDate(expense);
        dateBlock.setWithTime(date);
        val currentDesc = purpose.text.toString()
        val newTotal = numberFormat.format(expense.total)
        val currentTotal = expenseValue.text.toString()
        // Compares formatted strings, so typed "3.5" is replaced by "3.50". The cursor is then
        // moved to the end of the new text.
        if (currentTotal != newTotal){
            expenseValue.setText(newTotal)
            expenseValue.setSelection(newTotal.length)
        }
        // Only replaces the text when it differs, which keeps the text-change listener from
        // re-emitting for identical content.
        if (expense.description != currentDesc) {
            purpose.setText(expense.description)
        }
        val businessNameText = expense.business_obj.name
        val categoryText = expense.category_obj?.name ?: ""
        val clientText = expense.who
        var vendorText = expense.location
        vendorSelector.setText(vendorText)
        businessSelector.setText(businessNameText)
        categorySelector.setText(categoryText)
        clientSelector.setText(clientText)
        updatePersonal(expense.isPersonal)

        // A field holding only "." (ignoring "$") is left alone, so a decimal the user has just
        // started is kept. A field whose text parses to the model value, such as "$5" against 5.0,
        // is kept as typed. Unparseable text gives null, which never equals the model value, so it
        // is reset to the formatted amount.
        if(hstText.text.toString().remove("$")!="."){
            if (hstText.text.toString().remove("$").length > 0) {
                if (expense.hst != parseAmount(hstText.text.toString().remove("$"))) {
                    hstText.setText("$" + numberFormat.format(expense.hst))
                }
            }
        }
        // An emptied field is refilled, for example with "$0.00" when hst is 0.
        if (hstText.text.toString().remove("$").length == 0){
            hstText.setText("$" + numberFormat.format(expense.hst))
        }

        // Same rules as the HST field, applied to GST.
        if(gstText.text.toString().remove("$")!="."){
            if (gstText.text.toString().remove("$").length > 0) {
                if (expense.gst != parseAmount(gstText.text.toString().remove("$"))) {
                    gstText.setText("$" + numberFormat.format(expense.gst))
                }
            }
        }
        if (gstText.text.toString().remove("$").length == 0){
            gstText.setText("$" + numberFormat.format(expense.gst))
        }

        // Same rules as the HST field, applied to PST.
        if(pstText.text.toString().remove("$")!="."){
            if (pstText.text.toString().remove("$").length > 0) {
                if (expense.pst != parseAmount(pstText.text.toString().remove("$"))) {
                    pstText.setText("$" + numberFormat.format(expense.pst))
                }
            }
        }
        if (pstText.text.toString().remove("$").length == 0){
            pstText.setText("$" + numberFormat.format(expense.pst))
        }
        // An empty category name short-circuits to false without asking Category.
        val isMealOrEntertainment = if (categoryText.isEmpty()) false else Category.isMealsOrEntertainment(expense.category_obj)
        // Only the first receipt is shown. If that entry is null, the tag keeps its previous
        // value.
        if (expense.receipt_objs.isNotEmpty()) {
            val receipt = expense.receipt_objs.first()
            if (receipt != null) {
                this.receipt.setTag(Receipt.getReceiptPath(receipt));
            }
        } else {
            // An empty tag makes updateReceipt show the placeholder icon.
            this.receipt.setTag("");
        }
        updateReceipt();
        clientSelector.visibility = if (isMealOrEntertainment) View.VISIBLE else View.GONE
        categoryName.setText(categoryText);
        businessNameDescription.setText(businessNameText)
    }

    /**
     * Each field that loses focus here fires its listener, so this emits the matching update
     * actions.
     */
    private fun clearFocus() {
        expenseValue.clearFocus();
        hstText.clearFocus();
        gstText.clearFocus();
        pstText.clearFocus();
    }

    private lateinit var mealEntertainmentLayout: LinearLayout
    private lateinit var canadaCharges: LinearLayout
    /**
     * The receipt path comes from the image view's tag and the auth token from the root view's
     * tag. A missing or non-string tag counts as empty.
     */
    private fun updateReceipt() {
        val receiptUrl = receipt.tag as? String ?: ""
        val token = rootView.tag as? String ?: ""
        if (receiptUrl.isEmpty()) {
            receipt.setImageResource(R.drawable.icon_receipt)
        } else {
            // Remote URLs carry the token as an Authorization header. If loading fails, the
            // no-receipt drawable is shown.
            if (receiptUrl.startsWith("http")) {
                val url = GlideUrl(receiptUrl, LazyHeaders.Builder().addHeader("Authorization", token).build());
                GlideApp.with(rootView.context).load(url)
                        .error(R.drawable.receipthelper_noreceipt)
                        .into(receipt)
            } else {
                // Any other non-empty value is passed to Glide as it stands.
                GlideApp.with(rootView.context).load(receiptUrl)
                        .error(R.drawable.receipthelper_noreceipt)
                        .into(receipt)
            }
        }
    }

    val personalColor: Int by lazy { ContextCompat.getColor(rootView.context, R.color.personalColor) }
    val businessColor: Int by lazy { ContextCompat.getColor(rootView.context, R.color.businessColor) }

    /**
     * Picks the personal or business colour set and applies it to the date block, icons, labels
     * and save button. The unselected classification button gets the disabled colour.
     */
    private fun updatePersonal(personal: Boolean) {
        val personalMainColor = ContextCompat.getColor(rootView.context, R.color.personalColor)
        val businessMainColor = ContextCompat.getColor(rootView.context, R.color.businessColor)
        val personalSemiColor = ContextCompat.getColor(rootView.context, R.color.personalColorSomewhatTransparent)
        val businessSemiColor = ContextCompat.getColor(rootView.context, R.color.businessColorSomewhatTransparent)
        val disabledColor = ContextCompat.getColor(rootView.context, R.color.disabled)
        val mainColor = if (personal) personalMainColor else businessMainColor
        val semiColor = if (personal) personalSemiColor else businessSemiColor

        this.dateBlock.personal = personal

        this.dateBlock.setMainColor(mainColor)
        val receiptUrl = receipt.tag as? String ?: ""
        if (receiptUrl.isEmpty()) {
            // Only the placeholder icon is tinted, by multiplying its drawable with the main
            // colour; a loaded receipt photo keeps its own colours.
            receipt.drawable?.setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY)
        }
        this.purposeIcon.setCardBackgroundColor(mainColor)
        this.dictateButton.setCardBackgroundColor(mainColor)
        this.categoryName.setTextColor(mainColor)
        this.businessNameDescription.setTextColor(mainColor)
        if (personal) {
            this.personalButton.setCardBackgroundColor(mainColor)
            this.businessButton.setCardBackgroundColor(disabledColor)
        } else {
            this.personalButton.setCardBackgroundColor(disabledColor)
            this.businessButton.setCardBackgroundColor(mainColor)
        }
        this.saveButton.setCardBackgroundColor(mainColor)
    }


    /**
     * Because this is a BehaviorSubject, a new subscriber first receives the most recent action,
     * then every later one.
     */
    private val actionSubj: BehaviorSubject<ExpenseFormAction> = BehaviorSubject.create()
    fun getUserAction(): Observable<ExpenseFormAction> = actionSubj
    /**
     * Starts false until setup(ActivityAccess) reads the user's currency.
     */
    private var isCanada: MutableObservableProperty<Boolean> = StandardObservableProperty(false)
    /**
     * Set by the classification buttons; update(expense) recolours the form but does not write
     * this property.
     */
    var isPersonal: MutableObservableProperty<Boolean> = StandardObservableProperty(true)

}
