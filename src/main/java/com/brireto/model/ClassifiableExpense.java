/*
 * Wraps a SmartMatch so a classification screen can read and edit an expense's category, business,
 * vendor, contact and Canadian tax amounts, and decide which form it needs. Category and business
 * changes are written back through the optional LocalStorage only when the id actually changes,
 * while the other setters change only the in-memory match. Completeness, validation and form type
 * all read the same match plus the isUSA and forceDefaultForm flags, so changing either flag can
 * change all three answers.
 */
package com.brireto.model;

import android.content.res.Resources;

import com.brireto.R;
import com.brireto.dataproviders.localstorage.LocalStorage;
import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.SmartMatch;
import com.brireto.ui.Classifiable;

public class ClassifiableExpense implements
        Classifiable {

    /**
     * When false, isComplete always returns false and isValid goes on to check the PST, HST and
     * GST amounts.
     */
    private boolean isUSA;
    private boolean isQueue;

    /**
     * While set, getFormType returns DEFAULT and isComplete is false; the constructor and
     * setDescription both reset it.
     */
    private boolean forceDefaultForm = false;

    /**
     * May be null, in which case category and business changes stay in memory only.
     */
    private LocalStorage<SmartMatch> localStorage;
    private SmartMatch mSmartMatch;

    public ClassifiableExpense(SmartMatch smartMatch, boolean isUSA, boolean isQueue, LocalStorage<SmartMatch> localStorage) {

        this.mSmartMatch = smartMatch;

        // This leaves any description already on the match untouched and clears forceDefaultForm.
        setForceDefaultForm(false);

        this.isUSA = isUSA;

        this.isQueue = isQueue;

        this.localStorage = localStorage;
    }

    /**
     * The vendor comes from the linked transaction; with no transaction this returns an empty
     * string, which haveAllInfoData then treats as a missing vendor.
     */
    public String getVendor() {
        if (getSmartMatch().getTransaction() != null) {
            return getSmartMatch().getTransaction().getVendor();
        }
        return "";
    }

    /**
     * Editing the description also drops any forced default form, so getFormType falls back to the
     * receipt and transaction checks.
     */
    public void setDescription(String newDescription) {
        getSmartMatch().setDescription(newDescription);
        setForceDefaultForm(false);
    }

    /**
     * Meals or entertainment categories need a non-empty contact in addition to category, vendor
     * and business; other categories ignore the contact.
     */
    public boolean haveAllInfoData() {

        if (getCategory() != null)
            if (Category.isMealsOrEntertainment(getCategory()))
                if (whoIsNullOrEmpty())
                    return false;

        return getCategory() != null && !vendorIsNullOrEmpty() && getBusiness() != null;
    }

    private boolean vendorIsNullOrEmpty() {
        if (getVendor() == null)
            return true;
        else
            return getVendor().isEmpty();
    }

    private boolean whoIsNullOrEmpty() {
        if (getSmartMatch().getWho() == null)
            return true;
        else
            return getSmartMatch().getWho().isEmpty();
    }

    /**
     * Prefers the transaction's own formatted total; otherwise prefixes the match's total with a
     * dollar sign, e.g. "12.50" gives "$12.50", and a null or empty total gives the placeholder "-
     * - -".
     */
    public String getTotalString() {
        SmartMatch sm = getSmartMatch();

        if (sm.getTransaction() != null)
            return sm.getTransaction().totalString();
        else if (sm.getTotal() == null || sm.getTotal().isEmpty())
            return "- - -";
        else
            return "$" + getSmartMatch().getTotal();
    }

    @Override
    public boolean isComplete() {
        // Every condition must hold: not forced to the default form, a US expense, all info
        // present, a receipt, a transaction, and a total on that transaction.
        return !forceDefaultForm && isUSA &&
                haveAllInfoData() &&
                mSmartMatch.getReceipt() != null &&
                mSmartMatch.getTransaction() != null &&
                mSmartMatch.getTransaction().hasTotal()
                ;
    }

    /**
     * Result codes of isValid; the checks run in a fixed order, so only the first failure found is
     * reported.
     */
    public static final int VALIDATION_VALID = 0;
    public static final int VALIDATION_NO_CATEGORY = 1;
    public static final int VALIDATION_NO_CONTACT = 2;
    public static final int VALIDATION_NO_LOCATION = 3;
    public static final int VALIDATION_NO_BUSINESS = 4;
    public static final int VALIDATION_CANADA_FORMAT = 5;

    /**
     * Checks run in the order category, contact, business, then Canadian taxes, so an expense with
     * neither a category nor a business reports VALIDATION_NO_CATEGORY. Unlike haveAllInfoData,
     * the vendor is not checked here.
     */
    public int isValid() {

        if (getCategory() == null) {
            return VALIDATION_NO_CATEGORY;
        }

        if (Category.isMealsOrEntertainment(getCategory()) && whoIsNullOrEmpty()) {
            return VALIDATION_NO_CONTACT;
        }

        if (getBusiness() == null) {
            return VALIDATION_NO_BUSINESS;
        }

        return isUSA ? VALIDATION_VALID : checkCanadaFields();
    }

    /**
     * A NaN in any of PST, HST or GST, or a NumberFormatException while reading them, yields
     * VALIDATION_CANADA_FORMAT; zero amounts pass.
     */
    private int checkCanadaFields() {
        try {
            return Double.isNaN(getPst()) || Double.isNaN(getHst()) || Double.isNaN(getGst()) ?
                    VALIDATION_CANADA_FORMAT :
                    VALIDATION_VALID;
        } catch (NumberFormatException e) {
            return VALIDATION_CANADA_FORMAT;
        }
    }

    public boolean isQueue() {
        return isQueue;
    }

    public SmartMatch getSmartMatch() {
        return mSmartMatch;
    }

    public void setSmartMatch(SmartMatch mSmartMatch) {
        this.mSmartMatch = mSmartMatch;
    }

    public Category getCategory() {
        return mSmartMatch.getCategory();
    }

    /**
     * Writes only when the category differs by id, so reselecting the same category causes no
     * storage write.
     */
    public void setCategory(Category category) {
        if (mSmartMatch.getCategory() == null) {
            updateCategory(category);
        } else {
            if (mSmartMatch.getCategory().getId() != category.getId()) {
                updateCategory(category);
            }
        }
    }

    private void updateCategory(Category newCategory) {
        mSmartMatch.setCategory(newCategory);
        if (localStorage != null) {
            localStorage.createOrUpdate(mSmartMatch);
        }
    }

    public Account getAccount(){
        return mSmartMatch.getTransaction() != null ? mSmartMatch.getTransaction().getAccountObj() : null;
    }

    private void updateBusiness(Business newBusiness) {
        getSmartMatch().setBusiness(newBusiness);
        if (localStorage != null) {
            localStorage.createOrUpdate(mSmartMatch);
        }
    }

    public Business getBusiness() {
        return getSmartMatch().getBusiness();
    }

    /**
     * Uses the same id comparison as setCategory, so storage is touched only on a real change.
     */
    public void setBusiness(Business business) {
        if (mSmartMatch.getBusiness() == null) {
            updateBusiness(business);
        } else {
            if (mSmartMatch.getBusiness().getId() != business.getId()) {
                updateBusiness(business);
            }
        }
    }

    /**
     * Joins the category text, the word for "for" and the business name; when a vendor exists one
     * extra space is added, e.g. "Travel  for Acme" instead of "Travel for Acme". A missing
     * category or business falls back to its select prompt.
     */
    public String buildInfoString(Resources res) {

        String infoBuilder = getCatString(res) + " ";

        String businessString = res.getString(R.string.conjunction_for) + " " + getBusinessName(res);

        if (!vendorIsNullOrEmpty()) {
            infoBuilder += " " + businessString;
        } else {
            infoBuilder += businessString;
        }
        return infoBuilder;
    }

    public String getCatString(Resources res) {
        return getCategory() != null ? getCategory().getName() :
                res.getString(R.string.label_select_category);
    }

    public String getBusinessName(Resources res) {
        return getBusiness() != null ? getBusiness().getName() : res.getString(R.string.select_business);
    }


    /**
     * A missing receipt is checked before a missing transaction, so a match with neither asks for
     * a receipt first.
     */
    public FormType getFormType() {
        if (forceDefaultForm) {
            return FormType.DEFAULT;
        }

        if (mSmartMatch.getReceipt() == null) {
            return FormType.RECEIPT_SELECT;
        } else if (mSmartMatch.getTransaction() == null) {
            return FormType.TRANSACTION_SELECT;
        } else {
            return FormType.DEFAULT;
        }
    }

    public enum FormType {
        DEFAULT,
        RECEIPT_SELECT,
        TRANSACTION_SELECT
    }

    public boolean isForceDefaultForm() {
        return forceDefaultForm;
    }

    public void setForceDefaultForm(boolean forceDefaultForm) {
        this.forceDefaultForm = forceDefaultForm;
    }

    public String getWho() {
        return getSmartMatch().getWho();
    }

    public double getPst() {
        return mSmartMatch.getPst();
    }

    public void setPst(double pst) {
        mSmartMatch.setPst(pst);
    }

    public double getHst() {
        return mSmartMatch.getHst();
    }

    public void setHst(double hst) {
        mSmartMatch.setHst(hst);
    }

    public double getGst() {
        return mSmartMatch.getGst();
    }

    public void setGst(double gst) {
        mSmartMatch.setGst(gst);
    }

    /**
     * Always reports off the form; setOnForm ignores its argument.
     */
    @Override
    public boolean isOnForm() {
        return false;
    }

    @Override
    public void setOnForm(boolean onForm) {

    }

    /**
     * Two wrappers are equal when their SmartMatch objects are equal, regardless of flags or
     * storage, and hashCode follows the same match so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClassifiableExpense)) return false;

        ClassifiableExpense that = (ClassifiableExpense) o;

        return this.mSmartMatch.equals(that.mSmartMatch);

    }

    @Override
    public int hashCode() {
        return mSmartMatch.hashCode();
    }

    public void setPersonal(boolean b) {
        mSmartMatch.setPersonal(b);
    }
}
