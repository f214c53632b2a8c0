/*
 * Drives an editing form for one smart match that arrives as JSON, holding the working copy in a
 * BehaviorSubject that the form redraws from on every emission. generate wires three
 * subscriptions, all ending when the view is removed: the provider stream seeds the subject, user
 * actions are routed through processAction, and subject values are pushed into the form. Each edit
 * goes through mutateSmartMatch, which changes the current match and emits it again. Saving
 * re-reads the tax fields, validates the required fields and then either hands the match to the
 * provider or shows an error.
 */
package com.brireto.expense

import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.remove
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.baseui.BriretoVGActivity
import com.brireto.dataproviders.SmartMatchProvider
import com.brireto.realm.SmartMatch
import com.brireto.server.API
import com.brireto.settings.SelectBusinessVG
import com.brireto.settings.SelectCategoryVG
import com.brireto.settings.SelectClientVG
import com.brireto.settings.SelectVendorVG
import com.brireto.utilities.rxSmartMatchProvider
import io.reactivex.subjects.BehaviorSubject
import java.text.NumberFormat
import java.text.ParseException

class SmartMatchFormVG(private val smartMatchJson: String, private val authToken: String,
                       private val matchIndex: Int) : BriretoViewGenerator() {

    /**
     * Set by the provider stream and cleared on dispose; while it is null, a valid save does
     * nothing.
     */
    private var smartMatchProvider: SmartMatchProvider? = null
    /**
     * Holds the latest match; it stays empty until the provider first emits, so earlier edits are
     * dropped.
     */
    private var smartMatchSubj = BehaviorSubject.create<SmartMatch>()

    /**
     * Uses the default locale, so the grouping and decimal symbols that parseable totals need
     * depend on the device.
     */
    private val numberFormat = NumberFormat.getNumberInstance()
    init {
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
    }

    /**
     * Every provider emission parses smartMatchJson again, so any edits held in the subject are
     * replaced by the original data.
     */
    override fun generate(dependency: ActivityAccess): View {
        val xml = SmartMatchFormXml(authToken)
        val view: View = xml.setup(dependency)

        view.rxSmartMatchProvider()
                .doOnDispose { smartMatchProvider = null }
                .subscribe {
                    smartMatchProvider = it
                    // The listener receives matchIndex and the activity; the !! throws if the
                    // access has no activity at that point.
                    smartMatchProvider!!.setProviderListener(SmartMatchProviderListener(xml, dependency.activity!!, matchIndex))
                    smartMatchSubj.onNext(API.getInstance().gson.fromJson(smartMatchJson, SmartMatch::class.java))
                } until view.removed


        xml.userAction.subscribe {
            processAction(view, it, xml)
        } until view.removed

        // Because the subject is a BehaviorSubject, this subscription still receives a value that
        // was emitted before it subscribed.
        smartMatchSubj.subscribe {
            xml.update(it)
        } until view.removed

        return view
    }

    private fun processAction(view: View, action: SmartMatchFormAction, xml: SmartMatchFormXml) {
        // Assumes the view's context implements ActivityAccess; any other context throws
        // ClassCastException here.
        val access = view.context as ActivityAccess

        when (action) {
            is SmartMatchActionSave -> saveSmartMatch(xml, access)
            is SmartMatchActionCancel -> access.activity?.onBackPressed()
            is SmartMatchActionClient -> selectClient()
            is SmartMatchActionBusiness -> selectBusiness()
            is SmartMatchActionCategory -> selectCategory()
            is SmartMatchActionVendor -> selectVendor()
            is SmartMatchActionPurpose -> updatePurpose(xml)
            is SmartMatchActionTotal -> updateTotal(xml)
            is SmartMatchActionUpdateHST -> updateHST(xml)
            is SmartMatchActionUpdateGST -> updateGST(xml)
            is SmartMatchActionUpdatePST -> updatePST(xml)
            is SmartMatchActionClassify -> updateClassification(action.isPersonal)
        }
    }

    private fun updateHST(xml: SmartMatchFormXml) {
        // The guard skips text that is empty or a lone "." once "$" is removed. For example, "$"
        // becomes "" and is skipped, while "$1.50" becomes "1.50" and is parsed. A null from
        // parseAmount leaves hst unchanged.
        mutateSmartMatch { match ->

            if (xml.hstText.text.toString().remove("$").isNotEmpty() &&
                    xml.hstText.text.toString().remove("$") != ".") {
                xml.parseAmount(xml.hstText.text.toString().remove("$"))?.let { match.hst = it }
            }

            match
        }
    }

    private fun updateGST(xml: SmartMatchFormXml) {
        mutateSmartMatch { match ->

            if (xml.gstText.text.toString().remove("$").isNotEmpty() &&
                    xml.gstText.text.toString().remove("$") != ".") {
                xml.parseAmount(xml.gstText.text.toString().remove("$"))?.let { match.gst = it }
            }

            match
        }
    }

    private fun updatePST(xml: SmartMatchFormXml) {
        mutateSmartMatch { match ->

            if (xml.pstText.text.toString().remove("$").isNotEmpty() &&
                    xml.pstText.text.toString().remove("$") != ".") {
                xml.parseAmount(xml.pstText.text.toString().remove("$"))?.let { match.pst = it }
            }

            match
        }
    }

    private fun updateClassification(personal: Boolean) {
        mutateSmartMatch { match ->
            match.setPersonal(personal)
            match
        }
    }

    private fun updatePurpose(xml: SmartMatchFormXml) {
        mutateSmartMatch { match ->
            match.description = xml.purpose.text.toString()
            match
        }
    }

    private fun updateTotal(xml: SmartMatchFormXml) {
        mutateSmartMatch { match ->
            // Unparseable input leaves the total unchanged
            try {
                // For example, "1,234.50" in an English locale parses to 1234.5. A null
                // transaction means nothing is stored.
                val total = numberFormat.parse(xml.expenseValue.text.toString()).toDouble()
                match.transaction?.total = total
            } catch (ex: Exception) {
            }

            match
        }
    }

    /**
     * If the subject has no value yet, the edit is silently ignored. The lambdas in this class
     * change the match in place and return it, so the same instance is emitted again, which is
     * what triggers xml.update.
     */
    private fun mutateSmartMatch(mutate: (SmartMatch)->SmartMatch) {
        val match = smartMatchSubj.value
        if (match != null) {
            smartMatchSubj.onNext(mutate(match))
        }
    }

    private fun selectVendor() {
        // The picker is seeded with the current location, or "" when there is none. Its callback
        // only sets the vendor if the match has a transaction.
        BriretoVGActivity.bottomSheetStack.reset(SelectVendorVG(smartMatchSubj.value?.location?: "") { vendor ->
            mutateSmartMatch { match ->
                match.transaction?.vendor = vendor
                match
            }
        })
    }

    private fun selectCategory() {
        BriretoVGActivity.bottomSheetStack.reset(SelectCategoryVG({ category ->
            mutateSmartMatch { match ->
                match.category = category
                match
            }
        }))
    }

    private fun selectBusiness() {
        BriretoVGActivity.bottomSheetStack.reset(SelectBusinessVG({ business ->
            mutateSmartMatch { match ->
                match.business = business
                match
            }
        }))
    }

    private fun selectClient() {
        // The picker is seeded with the current who value, or "" when there is none.
        BriretoVGActivity.bottomSheetStack.reset(SelectClientVG(smartMatchSubj.value?.who?: "") { client ->
            mutateSmartMatch { match ->
                match.who = client
                match
            }
        })
    }

    /**
     * Business, category and a non-empty description are required; null or an empty string both
     * count as missing.
     */
    private fun isSmartMatchValid(smartMatch: SmartMatch?): Boolean {

        if (smartMatch == null) return false

        return !(smartMatch.business == null ||
                smartMatch.category == null || smartMatch.description.isNullOrEmpty())
    }

    private fun saveSmartMatch(xml: SmartMatchFormXml, access: ActivityAccess) {
        // The tax text is read again here, so the saved values match what is on screen even if no
        // tax action fired after the last edit.
        val smartMatch = smartMatchSubj.value

        // Tax fields may carry a currency sign
        val hstString = xml.hstText.text.toString().remove("$")
        val gstString = xml.gstText.text.toString().remove("$")
        val pstString = xml.pstText.text.toString().remove("$")

        if (smartMatch != null) {
            if (hstString.isNotEmpty() && hstString != ".") {
                xml.parseAmount(hstString)?.let { smartMatch.hst = it }
            }
            if (gstString.isNotEmpty() && gstString != ".") {
                xml.parseAmount(gstString)?.let { smartMatch.gst = it }
            }
            if (pstString.isNotEmpty() && pstString != ".") {
                xml.parseAmount(pstString)?.let { smartMatch.pst = it }
            }
        }

        smartMatch?.let {
            // Re-emitting makes the form redraw with the parsed tax amounts before validation
            // runs.
            smartMatchSubj.onNext(it)
        }

        if (isSmartMatchValid(smartMatch)) {
            smartMatch?.let { smartMatchProvider?.saveItem(it.id, it) }
        } else {

            // The first argument is passed as null; the message comes from getValidationError.
            xml.displaySaveError(null, getValidationError(smartMatch))
        }
    }

    /**
     * The checks run in the same order as isSmartMatchValid, so the first missing field picks the
     * message. When validation has failed on a non-null match, one of the three branches always
     * matches, so the else branch is not reached from saveSmartMatch.
     */
    private fun getValidationError(smartMatch: SmartMatch?): Int {

        if (smartMatch == null) return R.string.error_creating_expense

        return when {
            smartMatch.business == null -> R.string.select_business
            smartMatch.category == null -> R.string.select_category
            smartMatch.description.isNullOrEmpty() -> R.string.enter_expense_description
            else -> R.string.error_creating_expense
        }
    }

    private fun getTotal(totalString: String): Double {
        try {
            return numberFormat.parse(totalString).toDouble()
        } catch (ne: NumberFormatException) {
        } catch (ne: ParseException) {
        }

        return 0.0
    }
}
