/*
 * Builds and runs an expense form for a smart match. It inflates and binds the form views, turns
 * taps, focus changes and typing into SmartMatchFormAction events on a BehaviorSubject exposed as
 * userAction, and repaints the fields from a SmartMatch handed to update. One of the setup
 * overloads must run before anything else, because it assigns every lateinit view and rootView,
 * which update, updatePersonal, the lazy colors and the display methods all read. Personal or
 * business state is kept in isPersonal and in the toggle buttons' selected flags, while
 * updatePersonal only repaints colors to match.
 */
package com.brireto.expense

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.widget.textChanges
import com.beltemex.butterfly.remove
import com.beltemex.butterfly.observables.MutableObservableProperty
import com.beltemex.butterfly.observables.StandardObservableProperty
import com.beltemex.butterfly.observables.binding.bindExists
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.FormListSelector
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.library.Utils
import com.brireto.realm.Category
import com.brireto.realm.SmartMatch
import com.brireto.realm.User
import com.brireto.ui.CardButton
import com.brireto.ui.DateBlockView
import com.brireto.utilities.getAudioInput
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import retrofit2.Response
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Date

class SmartMatchFormXml(val token: String)  {

    lateinit var purpose: EditText
    private lateinit var purposeIcon: CardView
    lateinit var expenseValue: EditText
    private lateinit var saveButton: CardButton
    private lateinit var cancelButton: CardButton
    private lateinit var dictateButton: CardView
    lateinit var hstText: EditText
    lateinit var gstText: EditText
    lateinit var pstText: EditText
    /**
     * Default-locale format used both to write totals and taxes and as parseAmount's fallback, so
     * text the form writes can be parsed back.
     */
    private val numberFormat = NumberFormat.getNumberInstance()
    private lateinit var receipt: ImageView
    private lateinit var businessButton: CardView
    private lateinit var personalButton: CardView
    private lateinit var categorySelector: FormListSelector
    private lateinit var businessSelector: FormListSelector
    private lateinit var vendorSelector: FormListSelector
    private lateinit var clientSelector: FormListSelector
    private lateinit var rootView: View
    private lateinit var dateBlock: DateBlockView
    /**
     * Set by update and read by updatePersonal to decide the receipt tint; stays null until the
     * first update.
     */
    var lastSmartMatch: SmartMatch? = null

    /**
     * Being a BehaviorSubject, a late subscriber to userAction first gets the most recent action.
     */
    private val actionSubj = BehaviorSubject.create<SmartMatchFormAction>()
    val userAction: Observable<SmartMatchFormAction> = actionSubj
    private lateinit var mealEntertainmentLayout: LinearLayout
    private lateinit var canadaCharges: LinearLayout
    /**
     * Starts false and is only set by the ActivityAccess overload of setup, so calling setup(View)
     * alone leaves it false.
     */
    private val isCanada: MutableObservableProperty<Boolean> = StandardObservableProperty(false)
    private lateinit var businessNameDescription: TextView
    private lateinit var categoryName: TextView
    /**
     * Starts true and is only changed by the personal and business buttons; update repaints colors
     * but leaves this value alone.
     */
    var isPersonal: MutableObservableProperty<Boolean> = StandardObservableProperty(true)


    /**
     * Inflates with no parent and stores token in rootView.tag, where updateReceipt reads it for
     * the Authorization header. The realm is opened with use, so it is closed after the currency
     * read.
     */
    fun setup(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.expense_form, null, false)
        rootView = view
        rootView.tag = token
        BriretoApplication.getRealm(dependency.context).use {
            // True only when the user's cash_unit is exactly "CAD".
            isCanada.value = User.getCurrent(it).variables.cash_unit == "CAD"
        }

        return setup(view)
    }


    @SuppressLint("SetTextI18n")
    fun setup(view: View): View {
        rootView = view
        businessButton = view.findViewById(R.id.businessButton)
        personalButton = view.findViewById(R.id.personalButton)
        purpose = view.findViewById(R.id.purpose)
        purposeIcon = view.findViewById(R.id.purposeIcon)
        dictateButton = view.findViewById(R.id.dictateButton)
        cancelButton = view.findViewById(R.id.cancelButton)
        saveButton = view.findViewById(R.id.saveButton)
        dateBlock = view.findViewById(R.id.dateBlock)
        // The date starts at the current time and is read-only; update later replaces it with the
        // transaction date.
        dateBlock.isEditable = false
        expenseValue = view.findViewById(R.id.expenseValue)
        receipt = view.findViewById(R.id.receipt)
        categorySelector = view.findViewById(R.id.categorySelector)
        businessSelector = view.findViewById(R.id.businessSelector)
        clientSelector = view.findViewById(R.id.clientSelector)
        vendorSelector = view.findViewById(R.id.vendorSelector)
        hstText = view.findViewById(R.id.hst_text)
        gstText = view.findViewById(R.id.gst_text)
        pstText = view.findViewById(R.id.pst_text)
        dateBlock.setWithTime(Date())
        mealEntertainmentLayout = view.findViewById(R.id.mealEntertainmentLayout)
        canadaCharges = view.findViewById(R.id.canada_charges)
        businessNameDescription = view.findViewById(R.id.businessNameDescription)
        categoryName = view.findViewById(R.id.categoryName)


        canadaCharges.bindExists(isCanada)

        // clearFocus runs first, so any amount or tax field being edited loses focus and emits its
        // update action before the classify action is sent.
        personalButton.setOnClickListener {
            clearFocus()
            personalButton.isSelected = true
            businessButton.isSelected = false
            isPersonal.value = true
            updatePersonal(true)
            // The flag is set on SmartMatchActionClassify itself before it is emitted, so
            // subscribers read the choice from that object.
            actionSubj.onNext(SmartMatchActionClassify.apply { isPersonal = true })
        }
        businessButton.setOnClickListener {
            clearFocus()
            businessButton.isSelected = true
            personalButton.isSelected = false
            isPersonal.value = false
            updatePersonal(false)
            actionSubj.onNext(SmartMatchActionClassify.apply { isPersonal = false })
        }

        saveButton.setOnClickListener(this::onClickListener)
        cancelButton.setOnClickListener(this::onClickListener)
        businessSelector.setOnClickListener(this::onClickListener)
        categorySelector.setOnClickListener(this::onClickListener)
        clientSelector.setOnClickListener(this::onClickListener)
        vendorSelector.setOnClickListener(this::onClickListener)
        // The action carries no text, so subscribers must read purpose themselves. The
        // subscription is disposed when rootView is removed.
        purpose
                .textChanges()
                .subscribe {
                    actionSubj.onNext(SmartMatchActionPurpose)
                }
                .until(rootView.removed)
        // Total and tax fields report only when they lose focus, not on each keystroke.
        expenseValue.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                actionSubj.onNext(SmartMatchActionTotal)
            }
        }

        hstText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                actionSubj.onNext(SmartMatchActionUpdateHST)
            }
        }
        gstText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                actionSubj.onNext(SmartMatchActionUpdateGST)
            }
        }
        pstText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                actionSubj.onNext(SmartMatchActionUpdatePST)
            }
        }

        dictateButton.setOnClickListener {
            this.purpose.getAudioInput(R.string.text_purpose_of_trip)
        }
        return view
    }

    fun displayError(errorRes: Int) {
        Toast.makeText(rootView.context, errorRes, Toast.LENGTH_LONG).show()
    }

    /**
     * Dispatches by view id. Selectors emit their action and then clear focus, so any focus-loss
     * action comes after the selector action. Save and cancel leave focus where it is.
     */
    private fun onClickListener(v: View) {
        when (v.id) {
            R.id.cancelButton -> actionSubj.onNext(SmartMatchActionCancel)
            R.id.saveButton -> actionSubj.onNext(SmartMatchActionSave)
            R.id.businessSelector -> {
                actionSubj.onNext(SmartMatchActionBusiness)
                clearFocus()
            }
            R.id.vendorSelector -> {
                actionSubj.onNext(SmartMatchActionVendor)
                clearFocus()
            }
            R.id.categorySelector -> {
                actionSubj.onNext(SmartMatchActionCategory)
                clearFocus()
            }
            R.id.clientSelector -> {
                actionSubj.onNext(SmartMatchActionClient)
                clearFocus()
            }
        }
    }

    /**
     * Both colors are resolved once, on first access, and need rootView to be set already.
     */
    val personalColor: Int by lazy {
        ContextCompat.getColor(rootView.context, R.color.personalColor)
    }
    val businessColor: Int by lazy {
        ContextCompat.getColor(rootView.context, R.color.businessColor)
    }

    @SuppressLint("SetTextI18n")
    fun update(smartMatch: SmartMatch) {
        lastSmartMatch = smartMatch

        dateBlock.setWithTime(smartMatch.transaction?.date ?: Date())
        val purposeString: String = purpose.text.toString()
        // A missing transaction or total formats as 0.0, which gives "0".
        val expenseValueString: String = numberFormat.format(smartMatch.transaction?.total
                ?: 0.0)

        // When the text already matches, nothing is written. Otherwise the cursor moves to the
        // end: in an en-US locale, 1234.5 becomes "1,234.5" with the selection at 7.
        if (expenseValue.text.toString() == expenseValueString.toString()) {
        } else {
            expenseValue.setText(expenseValueString.toString())
            expenseValue.setSelection(expenseValueString.toString().count())
        }

        if (smartMatch.descriptionString() != purposeString) {
            purpose.setText(smartMatch.descriptionString().toString())
        }
        val businessName: String = smartMatch.business.name
        val category: String = smartMatch.category?.name
                ?: rootView.resources.getString(R.string.select_category)
        val vendorName: String = smartMatch.transaction?.vendor ?: "Select Vendor"
        // A null or empty who shows "Select Client".
        val clientName: String = if (smartMatch.who.isNullOrEmpty()) "Select Client" else smartMatch.who!!

        vendorSelector.setText(vendorName)
        businessSelector.setText(businessName)
        categorySelector.setText(category)
        clientSelector.setText(clientName)
        // Colors follow smartMatch.isPersonal(), but the buttons' selected flags and isPersonal
        // are not changed here.
        updatePersonal(smartMatch.isPersonal())

        // With "$" stripped, a non-empty value other than a lone "." is parsed and rewritten only
        // if it differs. "$1.50" against hst 1.5 stays as it is, but against 2.0 it becomes "$2".
        // Unparseable text gives null and is always rewritten. A lone "." is left as typed.
        if (hstText.text.toString().remove("$").isNotEmpty() && hstText.text.toString().remove("$") != ".") {
            if (smartMatch.hst != parseAmount(hstText.text.toString().remove("$")))
                hstText.setText("$${numberFormat.format(smartMatch.hst)}")
        }
        // An empty field is always filled from the model.
        if (hstText.text.toString().remove("$").isEmpty())
            hstText.setText("$${numberFormat.format(smartMatch.hst)}")

        // Same rule as the HST field, applied to GST.
        if (gstText.text.toString().remove("$").isNotEmpty() && gstText.text.toString().remove("$") != ".") {
            if (smartMatch.gst != parseAmount(gstText.text.toString().remove("$")))
                gstText.setText("$${numberFormat.format(smartMatch.gst)}")
        }
        if (gstText.text.toString().remove("$").isEmpty())
            gstText.setText("$${numberFormat.format(smartMatch.gst)}")

        // Same rule again, applied to PST.
        if (pstText.text.toString().remove("$").isNotEmpty() && pstText.text.toString().remove("$") != ".") {
            if (smartMatch.pst != parseAmount(pstText.text.toString().remove("$")))
                pstText.setText("$${numberFormat.format(smartMatch.pst)}")
        }
        if (pstText.text.toString().remove("$").isEmpty())
            pstText.setText("$${numberFormat.format(smartMatch.pst)}")

        // category falls back to the select_category string, so it is empty only when the
        // category's own name is "". The client selector is shown only for meals or entertainment.
        val isMeal: Boolean = if (category == "") false else Category.isMealsOrEntertainment(smartMatch.category)

        // The URL is passed to updateReceipt through the view tag, and "" means no receipt.
        if (smartMatch.receipt != null) {
            receipt.tag = smartMatch.receipt!!.imageUrl
        } else {
            receipt.tag = ""
        }
        updateReceipt()

        clientSelector.visibility = if (isMeal) View.VISIBLE else View.GONE
        categoryName.text = category
        businessNameDescription.text = businessName
    }

    /**
     * Only the amount and tax fields are cleared, so each fires its focus-loss action if it had
     * focus. Purpose keeps its focus.
     */
    private fun clearFocus() {
        this.expenseValue.clearFocus()
        this.hstText.clearFocus()
        this.gstText.clearFocus()
        this.pstText.clearFocus()
    }

    /**
     * Tries a plain parse first ("1.5"), then the locale format, which must use up the whole
     * string. In en-US, "1,234.5" gives 1234.5, while "12abc" stops at index 2 and gives null. An
     * empty string also gives null.
     */
    fun parseAmount(text: String): Double? =
            text.toDoubleOrNull() ?: ParsePosition(0).let { pos ->
                numberFormat.parse(text, pos)?.takeIf { pos.index == text.length }?.toDouble()
            }

    /**
     * Reads the URL from the receipt's tag and the token from rootView's tag. An empty URL shows
     * the stock receipt icon.
     */
    private fun updateReceipt() {
        var url = receipt.tag as? String ?: ""
        val token = rootView.tag as? String ?: ""

        if (url.isEmpty()) {
            this.receipt.setImageResource(R.drawable.icon_receipt)
        } else {
            println("LOAD RECEIPT IMAGE!")

            // Only http or https URLs containing "/web/receipts" get the token header. Any other
            // URL is loaded without headers.
            if (url.startsWith("http") && url.contains("/web/receipts")) {
                // The token is sent as the Authorization value exactly as stored, with no prefix
                // added.
                val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                        .addHeader("Authorization", token)
                        .build())
                GlideApp.with(rootView.context).load(glideUrl)
                        .listener(object : RequestListener<Drawable> {
                            // Returning false lets Glide put the loaded drawable into the target
                            // itself.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) = false

                            // Failures are only logged, and returning false lets Glide show the
                            // error drawable.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = false.also { println("GlideException: ${e?.message}") }
                        })
                        .error(R.drawable.receipthelper_noreceipt)
                        .into(this.receipt)
            } else {
                // Other URLs load without headers but use the same error drawable.
                GlideApp.with(rootView.context).load(url).error(R.drawable.receipthelper_noreceipt).into(this.receipt)
            }
        }
    }

    /**
     * rootView's context must be an Activity, or the cast throws. A non-null errorMessage is shown
     * instead of the resource string.
     */
    fun displaySaveError(errorMessage: String?, errorMessageResource: Int) {
        val view = (rootView.context as Activity).findViewById<View>(android.R.id.content)
        Snackbar.make(
                view,
                errorMessage ?: view.resources.getString(errorMessageResource),
                Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Progress is shown on the save button only. hideProgress below undoes it.
     */
    fun showProgress() {
        this.saveButton.showProgress()
    }

    fun hideProgress() {
        this.saveButton.hideProgress()
    }

    /**
     * Picks the personal or business palette and repaints the date block, icons, summary text,
     * toggle buttons and save button to match.
     */
    private fun updatePersonal(isPersonal: Boolean) {

        var primaryColor = if (isPersonal) ContextCompat.getColor(rootView.context, R.color.personalColor) else ContextCompat.getColor(rootView.context, R.color.businessColor)
        var secondaryColor = if (isPersonal) ContextCompat.getColor(rootView.context, R.color.personalColorSomewhatTransparent) else ContextCompat.getColor(rootView.context, R.color.businessColorSomewhatTransparent)
        var disabledColor = ContextCompat.getColor(rootView.context, R.color.disabled)

        // Calendar ----------------
        this.dateBlock.personal = isPersonal
        this.dateBlock.setMainColor(primaryColor)

        //Camera ---------------------
        if (lastSmartMatch?.receipt?.imageUrl?.isEmpty() == true) {
            this.receipt.drawable?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)

        } else {
            this.receipt.drawable?.setColorFilter(null)

        }

        // Microphone
        purposeIcon.setCardBackgroundColor(primaryColor)
        dictateButton.setCardBackgroundColor(primaryColor)

        // Main Trip Statement ------
        categoryName.setTextColor(primaryColor)
        businessNameDescription.setTextColor(primaryColor)
        // Selector ---------------
        if (isPersonal) {
            personalButton.setCardBackgroundColor(primaryColor)
            businessButton.setCardBackgroundColor(disabledColor)
        } else {
            personalButton.setCardBackgroundColor(disabledColor)
            businessButton.setCardBackgroundColor(primaryColor)
        }

        // Save Button------
        this.saveButton.setCardBackgroundColor(primaryColor)
    }

    /**
     * The message text comes from Utils, built from the response, the resources and logMessage.
     */
    fun displayErrorFromResponse(response: Response<*>, logMessage: String) {
        Toast.makeText(rootView.context, Utils.getErrorMessageFromResponse(response, rootView.resources, logMessage), Toast.LENGTH_LONG).show()
    }
}
