/*
 * Displays one expense for classification: its date, total, receipt image split into top and
 * bottom views, category and business links, and inputs for vendor, who, description and Canadian
 * taxes. updateView must be called first, because it stores the expense that every text watcher
 * and click handler then writes to or reports. It also sets visibility for the normal, queued and
 * edit modes. Typing flows straight from the watchers into the expense and its smart match, and
 * Save runs isValid, which copies the remaining inputs and turns the expense's validation code
 * into a toast. Other actions go to a ClassifyExpenseViewListener, which must be set before
 * updateView for the receipt info button to appear. Category and business choices are pushed onto
 * stacks so Cancel can restore the earliest one.
 */
package com.brireto.expense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brireto.GlideApp;
import com.brireto.R;
import com.brireto.library.MaxSizeTransformation;
import com.brireto.library.Utils;
import com.brireto.model.ClassifiableExpense;
import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.Transaction;
import com.brireto.realm.UnclassifiedReceipt;
import com.brireto.ui.UnclassifiedDateBlock;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Stack;

import org.oshkimaadziig.george.androidutils.SpanFormatter;

public class ClassifyExpenseView extends FrameLayout {

    private static final String TAG = ClassifyExpenseView.class.getSimpleName();
    /**
     * checkFields picks one of these indices for the input to focus, and focusForField maps it
     * back to an EditText; -1 means no field.
     */
    private static final int VENDOR_FIELD_INDEX = 0;
    private static final int WHO_FIELD_INDEX = 1;
    private static final int PURPOSE_FIELD_INDEX = 2;
    /**
     * Set by updateView. It decides whether the receipt is reloaded, whether the info text shows
     * without a transaction, and which field rows are visible.
     */
    private boolean isInEditMode = false;

    UnclassifiedDateBlock dateBlock;
    TextView totalText;
    ImageView cameraIcon;
    ImageView balanceIcon;
    ImageView topReceipt;
    ImageView bottomReceipt;
    ProgressBar receiptProgress;
    TextView expenseInfoText;
    ViewGroup saveLayout;
    TextView matchInfoText;
    ViewGroup descriptionLayout;
    ViewGroup whoLayout;
    ViewGroup vendorLayout;
    EditText descriptionInput;
    EditText vendorInput;
    EditText whoInput;
    TextView vendorText;
    EditText pstInput;
    EditText hstInput;
    EditText gstInput;
    ImageButton deleteButton;
    LinearLayout totalLayout;
    ImageView fullReceipt;
    View receiptInfoView;
    LinearLayout unclassifiedExpenseView;
    FrameLayout imageLayout;
    LinearLayout classificationLayout;

    public LinearLayout charityButton;
    public LinearLayout medicalButton;
    public LinearLayout personalButton;
    public LinearLayout businessButton;
    public LinearLayout deleteBottomButton;

    private ClassifiableExpense expense;
    private ClassifyExpenseViewListener mClassifyListener;
    /**
     * Every category assigned through updateView or setCategory is pushed here and the stack is
     * never cleared, so firstElement is the oldest entry in this view's lifetime, and
     * cancelClicked restores that one.
     */
    private Stack<Category> mCategoryStack = new Stack<>();
    /**
     * Businesses from updateView and setBusiness are pushed here the same way, for cancelClicked
     * to restore the oldest.
     */
    private Stack<Business> mBusinessStack = new Stack<>();
    private boolean isUsa = true;
    /**
     * Ratio reported by MaxSizeTransformation for the last transformed receipt; onResourceReady
     * multiplies the receipt's y coordinate by it. It stays 1.0 until a transformation reports.
     */
    private float receiptScale = 1.0f;
    private NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.US);
    private boolean isQueue = false;

    /**
     * Views must be looked up before listeners and watchers attach to them. showSaveLayout(false)
     * then shows the classification buttons, and hideVendor collapses the vendor row until edit
     * mode.
     */
    public ClassifyExpenseView(Context context) {
        super(context);
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColor));
        inflate(context, R.layout.classify_expense_display, this);
        assignViewVariables();
        setupClickListeners();
        setupTextWatchers();
        showSaveLayout(false);
        hideVendor();
    }

    public ClassifyExpenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColor));
        inflate(context, R.layout.classify_expense_display, this);
        assignViewVariables();
        setupClickListeners();
        setupTextWatchers();
        showSaveLayout(false);
        hideVendor();
    }

    private void assignViewVariables() {
        dateBlock = findViewById(R.id.classify_expense_date_block);
        totalText = findViewById(R.id.expenseTotal);
        cameraIcon = findViewById(R.id.classify_expense_camera);
        balanceIcon = findViewById(R.id.classify_expense_balance);
        topReceipt = findViewById(R.id.classify_expense_top_receipt);
        bottomReceipt = findViewById(R.id.classify_expense_bottom_receipt);
        receiptProgress = findViewById(R.id.classify_expense_image_progress);
        expenseInfoText = findViewById(R.id.classify_expense_info_text);
        saveLayout = findViewById(R.id.save_layout);
        matchInfoText = findViewById(R.id.classify_expense_match_info);
        descriptionLayout = findViewById(R.id.classify_expense_description_layout);
        whoLayout = findViewById(R.id.classify_expense_who_layout);
        vendorLayout = findViewById(R.id.classify_expense_vendor_layout);
        descriptionInput = findViewById(R.id.classify_expense_description_input);
        vendorInput = findViewById(R.id.classify_expense_vendor_input);
        whoInput = findViewById(R.id.classify_expense_who_input);
        vendorText = findViewById(R.id.classify_expense_vendor_text);
        pstInput = findViewById(R.id.classify_pst);
        hstInput = findViewById(R.id.classify_hst);
        gstInput = findViewById(R.id.classify_gst);
        deleteButton = findViewById(R.id.delete);
        totalLayout = findViewById(R.id.classify_expense_total_layout);
        fullReceipt = findViewById(R.id.classify_expense_full_receipt);
        receiptInfoView = findViewById(R.id.classify_expense_receipt_info);
        unclassifiedExpenseView = findViewById(R.id.unclassified_expense_view);
        imageLayout = findViewById(R.id.classify_expense_image_layout);
        classificationLayout = findViewById(R.id.classification_layout);
        charityButton = findViewById(R.id.charity_button);
        medicalButton = findViewById(R.id.medical_button);
        personalButton = findViewById(R.id.personal_button);
        businessButton = findViewById(R.id.business_button);
        deleteBottomButton = findViewById(R.id.delete_button);
    }

    private void setupClickListeners() {
        findViewById(R.id.save).setOnClickListener(this::saveClicked);
        findViewById(R.id.contacts_button).setOnClickListener(this::contactsClicked);
        findViewById(R.id.classify_expense_events).setOnClickListener(this::eventsClicked);
        findViewById(R.id.classify_expense_receipt_info).setOnClickListener(this::receiptInfoClicked);
        findViewById(R.id.classify_expense_receipt_layout).setOnClickListener(this::receiptClicked);
        // The header delete icon and the bottom delete button both route to deleteClicked, so they
        // behave the same.
        findViewById(R.id.delete).setOnClickListener(this::deleteClicked);
        findViewById(R.id.delete_button).setOnClickListener(this::deleteClicked);
        findViewById(R.id.cancel).setOnClickListener(this::cancelClicked);
    }

    /**
     * Every watcher writes into the expense field, so updateView must have set it before any of
     * these inputs changes. Programmatic setText calls fire these watchers too.
     */
    private void setupTextWatchers() {
        Utils.TextWatcherAdapter pstWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parses on every change: "12.5" stores 12.5, while an empty field or "1,5" throws
                // and stores NaN. isValid later turns an empty field into 0 but leaves NaN for
                // other unparsable text.
                try {
                    expense.setPst(Double.valueOf(s.toString()));
                } catch (NumberFormatException e) {
                    expense.setPst(Double.NaN);
                }
            }
        };

        Utils.TextWatcherAdapter hstWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    expense.setHst(Double.valueOf(s.toString()));
                } catch (NumberFormatException e) {
                    expense.setHst(Double.NaN);
                }
            }
        };

        Utils.TextWatcherAdapter gstWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    expense.setGst(Double.valueOf(s.toString()));
                } catch (NumberFormatException e) {
                    expense.setGst(Double.NaN);
                }
            }
        };

        // The description input has two watchers, this one and smartDescriptionWatcher; both fire
        // on each change, so the expense and its smart match get the same text.
        Utils.TextWatcherAdapter descriptionWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                expense.setDescription(s.toString());
            }
        };

        // Keeps the smart match location and the read-only vendor label in step with the vendor
        // input, including when setLocationText fills it.
        Utils.TextWatcherAdapter vendorWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                expense.getSmartMatch().setLocation(s.toString());
                vendorText.setText(s.toString());
            }
        };

        Utils.TextWatcherAdapter whoWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                expense.getSmartMatch().setWho(s.toString());
            }
        };

        Utils.TextWatcherAdapter smartDescriptionWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                expense.getSmartMatch().setDescription(s.toString());
            }
        };

        ((TextView) findViewById(R.id.classify_pst)).addTextChangedListener(pstWatcher);
        ((TextView) findViewById(R.id.classify_hst)).addTextChangedListener(hstWatcher);
        ((TextView) findViewById(R.id.classify_gst)).addTextChangedListener(gstWatcher);
        ((TextView) findViewById(R.id.classify_expense_description_input)).addTextChangedListener(descriptionWatcher);
        ((TextView) findViewById(R.id.classify_expense_vendor_input)).addTextChangedListener(vendorWatcher);
        ((TextView) findViewById(R.id.classify_expense_who_input)).addTextChangedListener(whoWatcher);
        ((TextView) findViewById(R.id.classify_expense_description_input)).addTextChangedListener(smartDescriptionWatcher);
    }

    public void hideDividers() {
        unclassifiedExpenseView.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
    }

    /**
     * Same as the five-argument form with antifraud false.
     */
    public void updateView(ClassifiableExpense clasifiableExpense, boolean isUsa, boolean isInEditMode, boolean forceUpdateReceipt) {
        updateView(clasifiableExpense, isUsa, isInEditMode, forceUpdateReceipt, false);
    }

    public void updateView(ClassifiableExpense clasifiableExpense, boolean isUsa, boolean isInEditMode, boolean forceUpdateReceipt, boolean antifraud) {
        // Replaces the current expense; every later handler works on this object, while the stacks
        // keep their entries from earlier calls.
        expense = clasifiableExpense;
        this.isUsa = isUsa;
        this.isInEditMode = isInEditMode;
        isQueue = antifraud;

        dateBlock.set(expense.getSmartMatch().getDate());

        if (expense.getCategory() != null) {
            mCategoryStack.push(expense.getCategory());
        }

        if (expense.getBusiness() != null) {
            mBusinessStack.push(expense.getBusiness());
        }

        // A queued expense opens the save area only for its delete button: save and cancel are
        // hidden and the events button is removed.
        if (expense.isQueue()) {
            findViewById(R.id.classify_expense_events).setVisibility(GONE);
            showSaveLayout(true);
            deleteButton.setVisibility(VISIBLE);
            saveLayout.findViewById(R.id.save).setVisibility(GONE);
            saveLayout.findViewById(R.id.cancel).setVisibility(GONE);
        }

        setTotalText(expense);
        setCameraIconVisibility(expense);
        setBalanceVisibility();

        // In edit mode the receipt images already on screen are kept unless the caller forces a
        // reload.
        if (!isInEditMode || forceUpdateReceipt) {
            loadReceipt();
        }

        // Order matters: setVendorText shows the old location, and setDescriptionEditText copies
        // that same location into the description for non-meals expenses with a transaction. Only
        // then does setLocationText put the transaction vendor into the vendor input, whose
        // watcher overwrites the smart match location and label. Example: location "Cafe" and
        // vendor "CAFE 123" end with description "Cafe" and location "CAFE 123".
        updateInfoText();
        setVendorText();
        setDescriptionEditText();
        setLocationText();
        updateFieldViews();

        SmartMatch smartMatch = clasifiableExpense.getSmartMatch();
        UnclassifiedReceipt receipt = smartMatch.getReceipt();
        Transaction transaction = smartMatch.getTransaction();

        // Example: no transaction shows the unmatched-transaction text; a transaction without a
        // receipt shows the unmatched-receipt text; both present hides the view.
        showTransactionMissingText(transaction == null);
        if (transaction != null) showReceiptMissingText(receipt == null);

        // The info button appears only when a listener was set before this call and either
        // antifraud is true or the expense has both a receipt and a transaction. Example: receipt
        // and transaction present but no listener gives GONE.
        int receiptInfoViewVisibility = (antifraud || (receipt != null && transaction != null)) ? VISIBLE : GONE;
        int receiptInfoScreenVisibility = mClassifyListener != null ? receiptInfoViewVisibility : GONE;
        receiptInfoView.setVisibility(receiptInfoScreenVisibility);

        // Edit mode hides both unmatched messages and opens the save area. Meals or entertainment
        // expenses focus the who input; others focus the description.
        if (isInEditMode) {
            showReceiptMissingText(false);
            showTransactionMissingText(false);

            if (categoryNotNull() && Category.isMealsOrEntertainment(getCategory())) {
                showMealsEntertainmentFields();
                whoInput.requestFocus();
            } else {
                descriptionInput.requestFocus();
            }

            showVendor();
            showSaveLayout(true);
        }

        System.out.println("### " + classificationLayout.getVisibility());

    }

    public void setReceiptScale(float scale) {
        receiptScale = scale;
    }

    private void setVendorText() {
        vendorText.setText(expense.getSmartMatch().getLocation());
    }

    private void setLocationText() {
        if (expense.getSmartMatch().getTransaction() != null) {
            vendorInput.setText(expense.getSmartMatch().getTransaction().getVendor());
        }
    }

    private void setDescriptionEditText() {
        // The description is prefilled from the smart match location only for non-meals expenses
        // that have a transaction, and the watchers then copy it into the expense.
        if (!Category.isMealsOrEntertainment(expense.getCategory()) && expense.getSmartMatch().getTransaction() != null) {
            descriptionInput.setText(expense.getSmartMatch().getLocation());
        }
    }

    private void updateInfoText() {
        // Outside edit mode, an expense without a transaction gets empty info text; otherwise the
        // category and business links are shown. LinkMovementMethod is what lets taps on the
        // ClickableSpans reach the listener.
        if (!isInEditMode) {
            if (expense.getSmartMatch().getTransaction() == null) {
                expenseInfoText.setText("");
            } else {
                expenseInfoText.setText(getInfoSpannable(expense));
                expenseInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            expenseInfoText.setText(getInfoSpannable(expense));
            expenseInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Checks run purpose, then who, then vendor, and each true check overwrites indexToFocus, so
     * the last match wins. Example: needing description and who highlights both and focuses who.
     * If nothing is needed, focusForField gets -1 and does nothing.
     */
    public void checkFields() {
        int indexToFocus = -1;

        if (expense.getSmartMatch().needsDescription()) {
            changeDescriptionHighlight(true);
            indexToFocus = PURPOSE_FIELD_INDEX;
        } else {
            changeDescriptionHighlight(false);
        }

        if (expense.getSmartMatch().needsWho()) {
            changeWhoHighlight(true);
            indexToFocus = WHO_FIELD_INDEX;
        } else {
            changeWhoHighlight(false);
        }

        if (expense.getSmartMatch().needsVendor()) {
            changeVendorHighlight(true);
            indexToFocus = VENDOR_FIELD_INDEX;
        } else {
            changeVendorHighlight(false);
        }

        focusForField(indexToFocus);
    }

    public void hideReceiptInfoButton() {
        findViewById(R.id.classify_expense_receipt_info).setVisibility(GONE);
    }

    private void focusForField(int index) {

        EditText editText = null;

        switch (index) {
            case VENDOR_FIELD_INDEX:
                editText = vendorInput;
                editText.requestFocus();
                break;
            case WHO_FIELD_INDEX:
                editText = whoInput;
                editText.requestFocus();
                break;
            case PURPOSE_FIELD_INDEX:
                editText = descriptionInput;
                editText.requestFocus();
                break;
        }

        // The soft keyboard is requested, with SHOW_FORCED, only when a field was chosen.
        if (editText != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void changeDescriptionHighlight(boolean shouldHighlight) {
        changeViewHighlight(descriptionLayout, shouldHighlight);
    }

    public void changeWhoHighlight(boolean shouldHighlight) {
        changeViewHighlight(whoLayout, shouldHighlight);
    }

    public void changeVendorHighlight(boolean shouldHighlight) {
        changeViewHighlight(vendorLayout, shouldHighlight);
    }

    /**
     * Highlighted rows get the accent border drawable; clearing sets a transparent color rather
     * than restoring a previous drawable.
     */
    private void changeViewHighlight(View view, boolean shouldHighlight) {
        if (shouldHighlight) {
            view.setBackgroundResource(R.drawable.accent_border);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setClassifyExpenseListener(ClassifyExpenseViewListener listener) {
        this.mClassifyListener = listener;
    }

    /**
     * Builds the category and business line from a format string with two spanned arguments. A
     * missing category or business shows a fill-in prompt string and stays clickable, so the user
     * can pick one.
     */
    public CharSequence getInfoSpannable(ClassifiableExpense expense) {
        Business business = expense.getBusiness();
        Category category = expense.getCategory();
        String categoryName = category == null ? getResources().getString(R.string.fill_category) : category.getName();
        String businessName = business == null ? getResources().getString(R.string.fill_business) : business.getName();
        String vendor = expense.getVendor();
        if (vendor == null || vendor.isEmpty()) {
            vendor = getResources().getString(R.string.fill_vendor);
        }

        ClickableSpan businessSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }

            @Override
            public void onClick(View widget) {
                if (mClassifyListener != null) {
                    mClassifyListener.onBusinessClicked(ClassifyExpenseView.this.expense);
                }
            }
        };

        ClickableSpan categorySpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }

            @Override
            public void onClick(View widget) {
                if (mClassifyListener != null) {
                    mClassifyListener.onCategoryClicked(ClassifyExpenseView.this.expense);
                }
            }
        };

        return SpanFormatter.format(getResources().getString(R.string.unclassified_expense_format_no_location),
                SpanFormatter.makeSpannedString(categoryName, categorySpan),
                SpanFormatter.makeSpannedString(businessName, businessSpan));
    }

    public void saveClicked(View v) {
        // The listener is told only after isValid passes; a failed check has already shown its
        // toast.
        if (isValid()) {
            if (mClassifyListener != null) {
                mClassifyListener.onSaveClicked(expense);
            }
        }
    }

    public void contactsClicked(View v) {
        if (mClassifyListener != null) {
            mClassifyListener.onContactsClicked(expense);
        }
    }

    public void eventsClicked(View v) {
        if (mClassifyListener != null) {
            mClassifyListener.onEventsClicked(expense);
        }
    }

    public void receiptInfoClicked(View v) {
        if (mClassifyListener != null) {
            mClassifyListener.onReceiptInfoClicked(expense);
        }
    }

    public void receiptClicked(View v) {
        // A smart match without a receipt shows a toast instead of calling the listener; a null
        // smart match falls through to the listener.
        if (expense.getSmartMatch() != null && expense.getSmartMatch().getReceipt() == null) {
            Toast.makeText(getContext(), R.string.smartmatch_no_receipt, Toast.LENGTH_LONG).show();
        } else {
            if (mClassifyListener != null) {
                mClassifyListener.onReceiptClicked(expense);
            }
        }
    }

    public void deleteClicked(View v) {
        if (mClassifyListener != null) {
            mClassifyListener.onDeleteClicked(expense);
        }
    }

    public boolean isValid() {
        // The inputs are copied into the expense first, so the validation code sees what is on
        // screen.
        setPropertiesOnExpenseFromInputFields();

        boolean valid = false;
        int messageResource = -1;

        switch (expense.isValid()) {
            case 0:
                //Valid
                valid = true;
                break;
            case 1:
                //Category Not Set
                messageResource = R.string.select_category;
                break;
            case 2:
                //Vendor/Who not set
                messageResource = R.string.prompt_enter_contact;
                break;
            case 3:
                //Vendor/Where Not Set
                messageResource = R.string.prompt_enter_location;
                break;
            case 4:
                //Business not set
                messageResource = R.string.select_business;
                break;
            case 5:
                //Taxes not set
                messageResource = R.string.validation_canada_field_invalid;
                break;
        }

        // A code outside the cases above leaves messageResource at -1, so the method returns false
        // without any toast.
        if (!valid && messageResource != -1) {
            toastMessage(messageResource);
        }

        return valid;
    }

    private void setPropertiesOnExpenseFromInputFields() {
        // Who and location are copied only while the smart match still needs a who; otherwise the
        // watchers have already written them.
        if (expense.getSmartMatch().needsWho()) {
            expense.getSmartMatch().setWho(whoInput.getText().toString());
            expense.getSmartMatch().setLocation(vendorInput.getText().toString());
        }

        expense.setDescription(descriptionInput.getText().toString());

        // Empty tax inputs count as 0 instead of the NaN their watchers stored; other unparsable
        // text stays NaN.
        if (pstInput.getText().toString().isEmpty()) {
            expense.setPst(0d);
        }

        if (hstInput.getText().toString().isEmpty()) {
            expense.setHst(0d);
        }

        if (gstInput.getText().toString().isEmpty()) {
            expense.setGst(0d);
        }
    }

    private void toastMessage(@StringRes int messageId) {
        Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
    }

    public void cancelClicked(View v) {
        // Restores the oldest pushed category, only when there is a transaction, and the oldest
        // business in every case. Example: updateView with A, then setCategory(B); cancel sets A
        // again. setCategory also pushes A onto the stack again and refreshes the fields.
        if (mCategoryStack.size() > 0 && expense.getSmartMatch().getTransaction() != null) {
            setCategory(mCategoryStack.firstElement());
        }

        if (mBusinessStack.size() > 0) {
            expense.setBusiness(mBusinessStack.firstElement());
        }

        if (mClassifyListener != null) {
            mClassifyListener.onCancelClicked();
        }
    }

    private void loadReceipt() {
        UnclassifiedReceipt receipt = expense.getSmartMatch().getReceipt();

        // The width is measured before loading so the transformation can cap the bitmap width; the
        // full-receipt frame is hidden here.
        int width = measureWidth();
        fullReceipt.setVisibility(GONE);
        ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();

        if (receipt != null) {
            // With a receipt, the image area gets its fixed height and both halves are cleared so
            // the previous receipt does not show while loading. Without one, the height drops to 0
            // and the area collapses.
            layoutParams.height = (int) getResources().getDimension(R.dimen.classify_expense_receipt_height);
            bottomReceipt.setImageBitmap(null);
            topReceipt.setImageBitmap(null);

            receiptProgress.setVisibility(View.VISIBLE);

            // Only topReceipt is the Glide target; glideListener splits the loaded bitmap into
            // both halves itself.
            GlideApp.with(getContext())
                .load(receipt.getImageUrl())
                .transform(new MaxSizeTransformation(width, scaleListener))
                .addListener(glideListener)
                .into(topReceipt);

            bottomReceipt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            topReceipt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            showReceiptMissingText(false);
        } else {
            layoutParams.height = 0;
        }
    }

    private int measureWidth() {
        // UNSPECIFIED specs ignore the size of 1, so this returns the width the content asks for
        // rather than the laid-out width.
        measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(1, MeasureSpec.UNSPECIFIED));
        return getMeasuredWidth();
    }

    private void setBalanceVisibility() {
        // INVISIBLE, unlike GONE, keeps the icon's space so the row does not shift.
        int visibility = expense.getSmartMatch().getTransaction() != null ? VISIBLE : INVISIBLE;
        balanceIcon.setVisibility(visibility);
    }

    private void setTotalText(ClassifiableExpense expense) {
        totalText.setText(expense.getTotalString());
    }

    private void setCameraIconVisibility(ClassifiableExpense expense) {
        int visibility = expense.getSmartMatch().getReceipt() != null ? View.VISIBLE : View.INVISIBLE;
        cameraIcon.setVisibility(visibility);
    }

    public ClassifiableExpense getExpense() {
        return expense;
    }

    public void showSaveLayout(boolean show) {
        // The save area and the classification buttons are shown one at a time.
        saveLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        classificationLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * This method and showTransactionMissingText share matchInfoText, so updateView calls only
     * the one for the missing side last. For a queued expense the text is always hidden.
     */
    public void showReceiptMissingText(boolean show) {
        int visibility = show ? VISIBLE : GONE;

        if (!expense.isQueue()) {
            matchInfoText.setVisibility(visibility);
        } else {
            matchInfoText.setVisibility(GONE);
        }

        // The text is set whether or not the view is visible, so whichever of the two methods runs
        // last decides the wording.
        matchInfoText.setText(R.string.unmatched_receipt);
    }

    public void showTransactionMissingText(boolean show) {
        int visibility = show ? VISIBLE : GONE;

        if (!expense.isQueue()) {
            matchInfoText.setVisibility(visibility);
        } else {
            matchInfoText.setVisibility(GONE);
        }

        matchInfoText.setText(R.string.unmatched_transaction);
    }

    public void setContactVisibility(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        whoInput.setVisibility(visibility);
    }

    /**
     * Pushes onto the business stack for cancelClicked and refreshes the info text so the link
     * shows the new name.
     */
    public void setBusiness(Business business) {
        expense.setBusiness(business);
        mBusinessStack.push(business);
        updateInfoText();
    }

    private void updateFieldViews() {
        // The total row is hidden on every call.
        totalLayout.setVisibility(View.GONE);

        // Edit mode opens the vendor and who rows and, outside the USA, the Canadian tax fields;
        // nothing in this method hides the tax fields again.
        if (isInEditMode) {
            showVendor();
            vendorLayout.setVisibility(View.VISIBLE);
            whoLayout.setVisibility(VISIBLE);

            if (!isUsa) {
                showCanadaFields();
            }
        } else {
            vendorLayout.setVisibility(View.GONE);
            whoLayout.setVisibility(View.GONE);
        }

        // This runs after the edit-mode block, so for a non-meals category it hides the who row
        // just opened. In edit mode, only meals or entertainment expenses keep the who and
        // description rows. INVISIBLE on the events button keeps its space.
        if (categoryIsMealsOrEntertainment() && isInEditMode) {
            showMealsEntertainmentFields();
            showEventsButton();
        } else {
            hideMealsEntertainmentFields();
            hideEventsButton();
        }
    }

    private void showCanadaFields() {
        findViewById(R.id.canada_layout).setVisibility(View.VISIBLE);
    }

    private boolean categoryIsMealsOrEntertainment() {
        return getCategory() != null && Category.isMealsOrEntertainment(getCategory());
    }

    private void hideEventsButton() {
        findViewById(R.id.classify_expense_events).setVisibility(View.INVISIBLE);
    }

    private void showEventsButton() {
        findViewById(R.id.classify_expense_events).setVisibility(View.VISIBLE);
    }

    void hideReceipt() {
        imageLayout.setVisibility(View.GONE);
    }

    void showReceipt() {
        imageLayout.setVisibility(View.VISIBLE);
    }

    public void hideMealsEntertainmentFields() {
        descriptionLayout.setVisibility(View.GONE);
        whoLayout.setVisibility(View.GONE);
    }

    public void showMealsEntertainmentFields() {
        descriptionLayout.setVisibility(View.VISIBLE);
        whoLayout.setVisibility(View.VISIBLE);
    }

    public void showVendor() {
        vendorLayout.setVisibility(View.VISIBLE);
    }

    public void hideVendor() {
        vendorLayout.setVisibility(View.GONE);
    }

    private boolean categoryNotNull() {
        return getCategory() != null;
    }

    /**
     * Reads the category from the smart match, while setCategory writes it through the expense.
     */
    private Category getCategory() {
        return getExpense().getSmartMatch().getCategory();
    }

    /**
     * Pushes for cancelClicked, then reruns updateFieldViews so the meals rows and events button
     * follow the new category, and refreshes the link text.
     */
    public void setCategory(Category category) {
        expense.setCategory(category);
        mCategoryStack.push(category);
        updateFieldViews();
        updateInfoText();
    }

    public void setContact(String contact) {
        // Setting whoInput fires whoWatcher, which writes the same value to the smart match again.
        expense.getSmartMatch().setWho(contact);
        whoInput.setText(contact);
    }

    public void setDescription(String description) {
        // The input's watchers already set the description on both the expense and its smart
        // match; the explicit call sets the expense again.
        descriptionInput.setText(description);
        getExpense().setDescription(description);
    }

    public void setLocation(String location) {
        // Updates the model only; the vendor input and label keep their text.
        expense.getSmartMatch().setLocation(location);
    }

    private void showDefaultImages() {
        // Fallback shown when the image fails to load; CENTER_INSIDE keeps the placeholder icon
        // whole.
        topReceipt.setImageResource(R.drawable.ic_no_receipt);
        topReceipt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bottomReceipt.setImageResource(R.drawable.ic_no_receipt);
        bottomReceipt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    private MaxSizeTransformation.ScaleListener scaleListener = new MaxSizeTransformation.ScaleListener() {
        @Override public void bitmapScale(float scale) {
            // Glide applies transformations before onResourceReady, so the scale stored here is in
            // place when that load computes its y offset.
            setReceiptScale(scale);
        }
    };

    RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Hides the spinner and shows placeholders; returning false lets Glide continue its
            // own failure handling on the target.
            receiptProgress.setVisibility(View.GONE);
            showDefaultImages();
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

            UnclassifiedReceipt receipt = expense.getSmartMatch().getReceipt();
            // Expects the loaded drawable to be a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();

            // If the smart match no longer has a receipt, nothing is drawn, but true is still
            // returned.
            if (receipt != null) {
                // Both dimensions are multiplied by 1.0f, so the copy keeps the decoded size.
                int scaledWidth = Math.round(bitmap.getWidth() * 1.0f);
                int scaledHeight = Math.round(bitmap.getHeight() * 1.0f);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                Bitmap transformedTopBitmap = Utils.transformTopReceipt(scaledBitmap);
                // Returning false when a split yields null hands the resource back to Glide, which
                // then sets the drawable into topReceipt itself.
                if (transformedTopBitmap == null) return false;
                topReceipt.setImageBitmap(transformedTopBitmap);

                // Converts the receipt's y coordinate to the transformed bitmap's scale and clamps
                // negatives to 0. Example: y 800 with scale 0.5 gives 400; y -20 gives 0.
                int yCoord = Math.round(receipt.getyCoordinate() * receiptScale);
                int yTranslation = yCoord < 0 ? 0 : yCoord;

                Bitmap transformedBottomBitmap = Utils.transformBottomReceipt(scaledBitmap, yTranslation);
                if (transformedBottomBitmap == null) return false;
                bottomReceipt.setImageBitmap(transformedBottomBitmap);

                receiptProgress.setVisibility(View.GONE);
            }

            // True tells Glide the resource was handled, so it does not replace the split top
            // image with the whole drawable.
            return true;
        }
    };

    /**
     * Callbacks for user actions; every one but onCancelClicked receives the view's expense, and
     * each is called only when a listener has been set.
     */
    public interface ClassifyExpenseViewListener {
        void onSaveClicked(ClassifiableExpense expense);

        void onReceiptClicked(ClassifiableExpense expense);

        void onDeleteClicked(ClassifiableExpense expense);

        void onReceiptInfoClicked(ClassifiableExpense expense);

        void onCancelClicked();

        void onEventsClicked(ClassifiableExpense expense);

        void onContactsClicked(ClassifiableExpense expense);

        void onBusinessClicked(ClassifiableExpense expense);

        void onCategoryClicked(ClassifiableExpense expense);
    }

}
