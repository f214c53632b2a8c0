/*
 * Shows an editing form for one expense and works on a detached copy of it. The constructor loads
 * the expense by id or starts a blank one, binds the views, attaches the watchers and fills the
 * form through populateData. Text watchers write each typed value straight into the in-memory
 * expense. Each picker (date, category, business, contact, calendar event, receipt) either updates
 * the expense directly or returns through onResult, which changes it and calls populateData again
 * to redraw. Save validates the expense and hands it to ExpenseDataManager, while delete and
 * cancel end the view with RESULT_CANCELED. The working expense is also carried across
 * instance-state saves as a Parcelable.
 */
package com.brireto.expense;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.datamanagers.CategoryDataManager;
import com.brireto.datamanagers.ExpenseDataManager;
import com.brireto.expense.receipt.ExpenseEditReceipt;
import com.brireto.expense.receipt.ReceiptActivity;
import com.brireto.library.CalendarEvent;
import com.brireto.library.MaxSizeTransformation;
import com.brireto.library.Utils;
import com.brireto.misc.CalendarEventSelectView;
import com.brireto.misc.Request;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.Expense;
import com.brireto.realm.Receipt;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.server.API;
import com.brireto.settings.BusinessesView;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.UnclassifiedDateBlock;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import org.oshkimaadziig.george.androidutils.SpanFormatter;

public class NewExpenseFormView extends BaseContainedView {
    /**
     * Key of the long expense id read in the constructor; when no expense with that id is found, a
     * new blank one is used instead.
     */
    public static final String EXTRA_EXPENSE = "expense";
    /**
     * Key of an optional bundle of receipt extras; when present, the constructor replays it
     * through onResult as a successful receipt result, so the form opens with that receipt
     * attached.
     */
    public static final String EXTRA_START_RECEIPT = "start_receipt";
    public static final String EXTRA_DEDUCTION = "deduction";
    /**
     * SharedPreferences flag that reads true (the default when absent) until the first camera tap,
     * which shows the helper dialog once and clears it.
     */
    public static final String FIRST_CAMERA_CLICK_KEY = "com.brireto.FIRST_CAMERA_CLICK";
    String lastURL = "";
    /**
     * Working copy changed by every input; it is either an unmanaged copy or a new object, so
     * edits need no write transaction and persist only through ExpenseDataManager on save.
     */
    private Expense expense;
    /**
     * US currency format used both to display amounts and to parse typed ones, so fields hold text
     * like "$12.50"; parsing needs the leading dollar sign that the amount watchers enforce.
     */
    private NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.US);
    private MaxSizeTransformation.ScaleListener scaleListener;
    /**
     * Read once in the constructor; its cash unit decides whether the Canadian tax fields are
     * shown.
     */
    private SettingsVariables settings;

    UnclassifiedDateBlock viewDateBlock;
    TextView viewVendorText;

    /**
     * Header copy of the total, kept in step with the total field by its watcher.
     */
    TextView viewHeaderTotal;
    EditText viewTotal;
    TextView viewInfoText;

    EditText viewDescriptionInput;
    EditText viewVendorInput;
    EditText viewWhoInput;
    EditText viewPst;
    EditText viewHst;
    EditText viewGst;

    ImageView viewCamera;
    ImageView viewBalance;
    ImageView viewFullReceipt;

    View viewImageProgress;
    View viewSaveProgress;
    View viewDeleteProgress;

    ViewGroup viewReceiptLayout;
    ViewGroup viewCanadaLayout;
    ViewGroup viewVendorLayout;
    ViewGroup viewWhoLayout;
    ViewGroup viewDescriptionLayout;
    ViewGroup viewSaveLayout;
    ImageView viewContactsButton;
    ImageButton viewReceiptInfo;
    ImageButton viewEvents;
    View viewCancel;
    View viewDelete;
    View viewSave;

    ViewGroup viewPersonalLayout;
    SwitchCompat viewPersonal;

    /**
     * Shown when the expense has no receipt, hidden when it has one.
     */
    View receiptAttachedView;
    LinearLayout classificationLayout;

    public NewExpenseFormView(@NonNull Context context, @NonNull ViewContainer container, @NonNull Bundle args) {
        super(context, container, args);

        // A missing key gives 0; findFirst returns null when no row matches, leaving expense null
        // for the fallback below.
        Long id = args.getLong(EXTRA_EXPENSE, 0);
        Expense e = container.getRealm().where(Expense.class).equalTo("id", id).findFirst();

        if (e != null){
            // copyFromRealm returns an unmanaged copy, so setters can be called on it freely and
            // cancelling leaves the stored row untouched.
            expense = container.getRealm().copyFromRealm(e);
        }

        if (expense == null){
            expense = new Expense();
        }

        Expense.makeValid(container.getRealm(), expense);

        settings = Variables.getCurrent(context);

        // Inflation must come before every findViewById below, which would otherwise return null.
        inflate(getContext(), R.layout.view_expense_form, this);

        viewDateBlock = findViewById(R.id.classify_expense_date_block);
        viewVendorText = findViewById(R.id.classify_expense_vendor_text);
        viewHeaderTotal = findViewById(R.id.expenseTotal);
        viewTotal = findViewById(R.id.classify_expense_total);
        viewInfoText = findViewById(R.id.classify_expense_info_text);
        viewDescriptionInput = findViewById(R.id.classify_expense_description_input);
        viewVendorInput = findViewById(R.id.classify_expense_vendor_input);
        viewWhoInput = findViewById(R.id.classify_expense_who_input);
        viewPst = findViewById(R.id.classify_pst);
        viewHst = findViewById(R.id.classify_hst);
        viewGst = findViewById(R.id.classify_gst);
        viewCamera = findViewById(R.id.classify_expense_camera);
        viewBalance = findViewById(R.id.classify_expense_balance);
        viewFullReceipt = findViewById(R.id.classify_expense_full_receipt);
        viewImageProgress = findViewById(R.id.classify_expense_image_progress);
        viewSaveProgress = findViewById(R.id.save_progress);
        viewDeleteProgress = findViewById(R.id.delete_progress);
        viewReceiptLayout = findViewById(R.id.classify_expense_receipt_layout);
        viewCanadaLayout = findViewById(R.id.canada_layout);
        viewVendorLayout = findViewById(R.id.classify_expense_vendor_layout);
        viewWhoLayout = findViewById(R.id.classify_expense_who_layout);
        viewDescriptionLayout = findViewById(R.id.classify_expense_description_layout);
        viewSaveLayout = findViewById(R.id.save_layout);
        viewContactsButton = findViewById(R.id.contacts_button);
        viewReceiptInfo = findViewById(R.id.classify_expense_receipt_info);
        viewEvents = findViewById(R.id.classify_expense_events);
        viewCancel = findViewById(R.id.cancel);
        viewDelete = findViewById(R.id.delete);
        viewSave = findViewById(R.id.save);
        viewPersonalLayout = findViewById(R.id.classify_expense_personal_layout);
        viewPersonal = findViewById(R.id.classify_expense_personal_input);
        receiptAttachedView = findViewById(R.id.receipt_not_attached);
        classificationLayout = findViewById(R.id.classification_layout);

        // Both the full receipt image and the receipt info button lead into the same camera flow.
        findViewById(R.id.classify_expense_date_block).setOnClickListener(this::onDateClick);
        findViewById(R.id.classify_expense_events).setOnClickListener(this::onEventsClick);
        findViewById(R.id.contacts_button).setOnClickListener(this::onContactsClick);
        findViewById(R.id.classify_expense_full_receipt).setOnClickListener(this::onFullReceiptClick);
        findViewById(R.id.classify_expense_receipt_info).setOnClickListener(this::onCameraClick);
        findViewById(R.id.save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);

        // Watchers are attached before populateData, so filling the fields fires them and writes
        // the same values back into expense, rebuilding the info text as a side effect.
        setupTextWatchers();

        viewReceiptInfo.setVisibility(GONE);
        classificationLayout.setVisibility(GONE);
        populateData();

        // Replayed only after views, watchers and data are in place, because the receipt branch of
        // onResult calls populateData again; request code 110 is the one onCameraClick uses.
        Bundle startReceipt = args.getBundle(EXTRA_START_RECEIPT);
        if (startReceipt != null){
            // The Intent with an empty action only carries the extras that onResult reads.
            Intent data = new Intent("");
            data.putExtras(startReceipt);
            onResult(110, Activity.RESULT_OK, data);
        }
    }

    private void setupTextWatchers() {
        ((CompoundButton) findViewById(R.id.classify_expense_personal_input)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch writes straight to expense; populateData's setChecked also fires this
                // listener, storing back the value it just read.
                NewExpenseFormView.this.expense.setPersonal(isChecked);
            }
        });

        ((TextView) findViewById(R.id.classify_expense_description_input)).addTextChangedListener(onExpenseDescriptionInputChanged);
        ((TextView) findViewById(R.id.classify_expense_vendor_input)).addTextChangedListener(onExpenseVendorInputChanged);
        ((TextView) findViewById(R.id.classify_expense_who_input)).addTextChangedListener(onExpenseWhoInputChanged);
        ((TextView) findViewById(R.id.classify_expense_total)).addTextChangedListener(onTotalChanged);
        ((TextView) findViewById(R.id.classify_pst)).addTextChangedListener(onPstChanged);
        ((TextView) findViewById(R.id.classify_hst)).addTextChangedListener(onHstChanged);
        ((TextView) findViewById(R.id.classify_gst)).addTextChangedListener(onGstChanged);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void finish() {
        super.finish();
    }

    /**
     * Redraws every field from expense and runs after any change that does not come from typing.
     * Amount fields are filled only when non-zero, so a zero amount leaves that field's current
     * text as it is. Visibility rules: who and description only for meals or entertainment,
     * Canadian taxes only for CAD, and delete only for an expense with a non-zero id.
     */
    private void populateData() {
        viewBalance.setVisibility(GONE);
        loadImage();

        viewDateBlock.set(Expense.getDate(expense));
        viewVendorText.setText(expense.getLocation());
        if (expense.getTotal() != 0) {
            // For a total of 12.5 the field shows "$12.50", which the total watcher parses back to
            // 12.5 and copies into the header total.
            viewTotal.setText(currencyInstance.format(expense.getTotal()));

        }
        viewTotal.setEnabled(true);
        // The cursor goes to the end so that typing continues after the formatted amount.
        viewTotal.setSelection(viewTotal.getText().length());
        viewInfoText.setText(getSpannableInfoText());
        // LinkMovementMethod is what lets the clickable category and business spans receive taps.
        viewInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        viewVendorInput.setText(expense.getLocation());
        viewWhoInput.setText(expense.getWho());
        if (expense.getPst() != 0) {
            viewPst.setText(currencyInstance.format(expense.getPst()));
        }
        if (expense.getHst() != 0) {
            viewHst.setText(currencyInstance.format(expense.getHst()));
        }
        if (expense.getGst() != 0) {
            viewGst.setText(currencyInstance.format(expense.getGst()));
        }
        viewDescriptionInput.setText(expense.getDescription());
        viewPersonal.setChecked(expense.isPersonal());

        viewFullReceipt.setVisibility(VISIBLE);
        viewSaveLayout.setVisibility(VISIBLE);
        viewEvents.setVisibility(VISIBLE);
        viewVendorLayout.setVisibility(VISIBLE);

        viewPersonalLayout.setVisibility(VISIBLE);

        Category category = expense.getCategory_obj();
        // A null category counts as not meals, which hides the who and description rows.
        boolean meals = category != null && Category.isMealsOrEntertainment(expense.getCategory_obj());

        viewWhoLayout.setVisibility(meals ? VISIBLE : GONE);
        viewDescriptionLayout.setVisibility(meals ? VISIBLE : GONE);
        viewReceiptLayout.setVisibility(GONE);
        // Only the exact cash unit string CAD shows the Canadian tax fields.
        viewCanadaLayout.setVisibility(settings.getCash_unit().equals("CAD") ? VISIBLE : GONE);
        // An id of 0 means the expense was never saved, so there is nothing to delete.
        viewDelete.setVisibility(expense.getId() != 0 ? VISIBLE : GONE);

        // Focus lands on the who field for meals or entertainment and on the description field
        // otherwise.
        if (Category.isMealsOrEntertainment(category)) {
            viewWhoInput.requestFocus();
        } else {
            viewDescriptionInput.requestFocus();
        }
    }

    /**
     * Looks only at the first receipt. When it has a URI, the not-attached notice is hidden and
     * the image progress indicator is shown; otherwise the notice is shown and a camera icon fills
     * the receipt slot.
     */
    private void loadImage() {
        List<Receipt> receipts = expense.getReceipt_objs();
        String uri = !receipts.isEmpty() ? Receipt.getUri(receipts.get(0)) : null;

        if (uri != null) {
            String authtoken = User.tokenString(User.getCurrent(getContainer().getRealm()));
            Pair<String, String> authtokenHeader = new Pair<>("Authorization", authtoken);

            receiptAttachedView.setVisibility(GONE);
            viewImageProgress.setVisibility(VISIBLE);
        } else {
            receiptAttachedView.setVisibility(VISIBLE);
            viewFullReceipt.setImageResource(R.drawable.ic_camera_orange);
        }
    }

    /**
     * Builds the summary sentence with tappable category and business names, using fill-in prompt
     * strings when either is missing. Expenses that are not meals use the short format with
     * category, location and business. Meals or entertainment use the long format, which also
     * takes who and description, in that argument order.
     */
    private CharSequence getSpannableInfoText() {
        Business business = expense.getBusiness_obj();
        Category category = expense.getCategory_obj();

        String categoryName = category == null ? getResources().getString(R.string.fill_category) : category.getName();
        String businessName = business == null ? getResources().getString(R.string.fill_business) : business.getName();

        ClickableSpan categorySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the category name opens the category picker, whose result comes back
                // through onResult.
                onCategoryClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }
        };

        ClickableSpan businessSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onBusinessClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }
        };

        if (category == null || !Category.isMealsOrEntertainment(expense.getCategory_obj())){
            return SpanFormatter.format(getResources().getString(R.string.unclassified_expense_format_short),
                    SpanFormatter.makeSpannedString(categoryName, categorySpan),
                    expense.getLocation(),
                    SpanFormatter.makeSpannedString(businessName, businessSpan)
            );
        }else{
            return SpanFormatter.format(getResources().getString(R.string.unclassified_expense_format),
                    SpanFormatter.makeSpannedString(categoryName, categorySpan),
                    expense.getLocation(),
                    SpanFormatter.makeSpannedString(businessName, businessSpan),
                    expense.getWho(),
                    expense.getDescription());
        }
    }

    /**
     * Opens a date picker preset to the expense date. Months are 0-based in both Calendar and
     * DatePicker, so the values pass through unchanged: March is 2 in both. Only year, month and
     * day are replaced, so the time of day already in cal is kept.
     */
    void onDateClick(View v) {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(Expense.getDate(expense));

        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                Expense.setDate(expense, cal.getTime());

                // Redraws so that the date block and the rest of the form reflect the new date.
                populateData();
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.BriretoTheme_Dialog,
                callback,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));
        dialog.show();
    }

    void onEventsClick(View v){
        Bundle bundle = new Bundle();
        // Sends the expense date as epoch milliseconds; the chosen event comes back under
        // CALENDAR_EVENT_REQUEST.
        bundle.putLong("com.brireto.DATE_IN_MILLISECONDS", Expense.getDate(expense).getTime());

        container.goToModal(CalendarEventSelectView.class, Request.CALENDAR_EVENT_REQUEST, bundle);
    }

    void onContactsClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // resolveActivity returns null when no app handles the pick intent; starting the intent
        // anyway would throw ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(getContext().getPackageManager()) != null){
            container.startActivityForResult(intent, Request.SELECT_CONTACT_REQUEST);
        }else{
            Toast.makeText(getContext(), R.string.no_contacts_activity, Toast.LENGTH_LONG).show();
        }
    }

    void onPstChanged(CharSequence after, int start, int length1, int length2) {
    }

    void onHstChanged(CharSequence after, int start, int length1, int length2) {
    }

    void onGstChanged(CharSequence after, int start, int length1, int length2) {
    }

    void onTotalChanged(CharSequence after, int start, int length1, int length2) {
    }

    void onExpenseWhoInputChanged(CharSequence s, int start, int before, int count) {
    }

    void onExpenseVendorInputChanged(CharSequence s, int start, int before, int count) {
    }

    void onExpenseDescriptionInputChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Each text watcher copies its field into expense and rebuilds the info text, because the
     * summary sentence includes location, who and description.
     */
    Utils.TextWatcherAdapter onExpenseDescriptionInputChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            expense.setDescription(s.toString());
            viewInfoText.setText(getSpannableInfoText());
            viewInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    };

    Utils.TextWatcherAdapter onExpenseVendorInputChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            expense.setLocation(s.toString());
            viewInfoText.setText(getSpannableInfoText());
            viewInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    };

    Utils.TextWatcherAdapter onExpenseWhoInputChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            expense.setWho(s.toString());
            viewInfoText.setText(getSpannableInfoText());
            viewInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    };

    /**
     * Keeps a leading dollar sign. Text without one is rewritten with it, which fires this watcher
     * again with the new text, so the early return leaves parsing to that second call. Typing 5
     * into an empty field becomes "$5", which parses to 5.0. Clearing the field yields "$", which
     * does not parse, so the text turns red and the stored total keeps its last value.
     */
    Utils.TextWatcherAdapter onTotalChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence after, int start, int length1, int length2) {
            //ensure cash unit text
            if (!after.toString().startsWith("$")){
                viewTotal.setText("$" + after.toString());
                viewTotal.setSelection(viewTotal.getText().length());
                return;
            }

            // The header mirrors the raw text, even when that text fails to parse.
            viewHeaderTotal.setText(after.toString());

            // NumberFormat.parse throws on text it cannot read; gray marks a readable value and
            // red an unreadable one.
            try {
                Number number = currencyInstance.parse(after.toString());
                Double total = number.doubleValue();
                expense.setTotal(total);
                viewTotal.setTextColor(Color.GRAY);

            } catch (Exception e) {
                e.printStackTrace();
                viewTotal.setTextColor(Color.RED);
            }
        }
    };

    /**
     * Follows the same dollar-prefix and parse rules as the total watcher, storing into pst with
     * no header copy.
     */
    Utils.TextWatcherAdapter onPstChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence after, int start, int length1, int length2) {
            //ensure cash unit text
            if (!after.toString().startsWith("$")){
                viewPst.setText("$" + after.toString());
                viewPst.setSelection(viewPst.getText().length());
                return;
            }

            try {
                Number number = currencyInstance.parse(after.toString());
                Double pst = number.doubleValue();
                expense.setPst(pst);
                viewPst.setTextColor(Color.GRAY);

            } catch (Exception e) {
                e.printStackTrace();
                viewPst.setTextColor(Color.RED);
            }
        }
    };

    /**
     * Same rules as the total watcher, storing into hst.
     */
    Utils.TextWatcherAdapter onHstChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence after, int start, int length1, int length2) {
            //ensure cash unit text
            if (!after.toString().startsWith("$")){
                viewHst.setText("$" + after.toString());
                viewHst.setSelection(viewHst.getText().length());
                return;
            }

            try {
                Number number = currencyInstance.parse(after.toString());
                Double hst = number.doubleValue();
                expense.setHst(hst);
                viewHst.setTextColor(Color.GRAY);

            } catch (Exception e) {
                e.printStackTrace();
                viewHst.setTextColor(Color.RED);
            }
        }
    };

    /**
     * Same rules as the total watcher, storing into gst.
     */
    Utils.TextWatcherAdapter onGstChanged = new Utils.TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence after, int start, int length1, int length2) {
            //ensure cash unit text
            if (!after.toString().startsWith("$")){
                viewGst.setText("$" + after.toString());
                viewGst.setSelection(viewGst.getText().length());
                return;
            }

            try {
                Number number = currencyInstance.parse(after.toString());
                Double gst = number.doubleValue();
                expense.setGst(gst);
                viewGst.setTextColor(Color.GRAY);

            } catch (Exception e) {
                e.printStackTrace();
                viewGst.setTextColor(Color.RED);
            }
        }
    };

    void onFullReceiptClick(View view) {
        // Tapping the receipt image runs the same flow as the camera button.
        onCameraClick(view);
    }

    /**
     * On the first use a helper dialog is shown, and its dismiss listener calls this method again.
     * With an existing first receipt, its details go to the edit screen as a modal; otherwise the
     * capture activity is opened with return_uri set. Both paths use request code 110, which
     * onResult handles.
     */
    void onCameraClick(final View v) {
        Bundle extras = new Bundle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContainer().getContainerActivity());
        boolean firstCameraClick = prefs.getBoolean(FIRST_CAMERA_CLICK_KEY, true);
        if (firstCameraClick) {
            // The flag is cleared before the dialog shows. apply updates the in-memory preferences
            // at once, so the re-entrant call reads false and continues to the receipt screens.
            prefs.edit().putBoolean(FIRST_CAMERA_CLICK_KEY, false).apply();
            ConfirmationDialog dialog = new ConfirmationDialog(this, R.string.title_dialog_new_feature, R.string.camera_helper_text, null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onCameraClick(v);
                }
            });
            dialog.show();
            return;
        }

        List<Receipt> receipts = expense.getReceipt_objs();
        Receipt receipt = receipts.isEmpty() ? null : receipts.get(0);
        if (receipt != null){
            extras.putString("image_uri", Receipt.getUri(receipt));
            extras.putLong("receipt_id", receipt.getId());
            extras.putInt("image_size", receipt.getSize());
            extras.putString("image_type", receipt.getType());
            extras.putLong("com.brireto.EXPENSE_ID", expense.getId());
            container.goToModal(ExpenseEditReceipt.class, 110, extras);
        }else {
            extras.putBoolean("return_uri", true);
            container.goTo(ReceiptActivity.class, 110, extras);
        }
    }

    /**
     * Opens the business list in mode 1, passing the current business id when one is set; the pick
     * returns under SELECT_BUSINESS_REQUEST.
     */
    void onBusinessClick() {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 1);
        if (expense.getBusiness_obj() != null) {
            bundle.putLong("id", expense.getBusiness_obj().getId());
        }

        container.goToModal(BusinessesView.class, Request.SELECT_BUSINESS_REQUEST, bundle);
    }

    /**
     * Opens the category list in mode 1, passing the current category id when one is set; the pick
     * returns under SELECT_CATEGORY_REQUEST.
     */
    void onCategoryClick() {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 1);
        if (expense.getCategory_obj() != null) {
            bundle.putLong("id", expense.getCategory_obj().getId());
        }

        container.goToModal(CategoriesView.class, Request.SELECT_CATEGORY_REQUEST, bundle);
    }

    /**
     * Applies a picker's result to expense and redraws the form; results that are not OK leave
     * expense unchanged, except the receipt-deleted result. It handles category, receipt (110),
     * business, contact and calendar event results.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case Request.SELECT_CATEGORY_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    // The returned id is resolved through CategoryDataManager; populateData then
                    // recomputes visibility, because the who and description rows depend on the
                    // category.
                    Category category = new CategoryDataManager(this).getFromId(data.getLongExtra("id", 0));
                    expense.setCategory_obj(category);
                    populateData();
                }
                break;
            }

            case 110:
                if (resultCode == Activity.RESULT_OK) {

                    String uriString = data.getStringExtra("image_uri");

                    // A missing URI is stored as an empty path rather than null.
                    if (uriString == null){
                        uriString = "";
                    }

                    Receipt receipt = new Receipt();
                    receipt.setPath(uriString);
                    receipt.setSize(data.getIntExtra("image_size", 0));
                    receipt.setType(data.getStringExtra("image_type"));

                    // Either branch ends with the list holding only the new receipt.
                    if (expense.getReceipt_objs().isEmpty()){
                        expense.getReceipt_objs().add(receipt);
                    }else {
                        expense.getReceipt_objs().clear();
                        expense.getReceipt_objs().add(receipt);
                    }

                    populateData();

                } else if (resultCode == ExpenseEditReceipt.RESULT_DELETED) {
                    // receipt was deleted
                    expense.getReceipt_objs().clear();
                    populateData();
                }
                break;
            case Request.SELECT_BUSINESS_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Business business = new BusinessDataManager(this).getFromId(data.getLongExtra("id", 0));

                    expense.setBusiness_obj(business);
                    populateData();
                }
                break;

            case Request.SELECT_CONTACT_REQUEST: {

                if (resultCode == Activity.RESULT_OK) {
                    Uri contactUri = data.getData();
                    // A null projection returns every column; the display name from the first row
                    // becomes the who value.
                    Cursor cursor = getContext().getContentResolver().query(contactUri, null, null, null, null);

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()){
                                int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                String name = cursor.getString(nameColumn);

                                expense.setWho(name);
                                populateData();

                                cursor.close();
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            break;
            case Request.CALENDAR_EVENT_REQUEST: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String eventString = data.getStringExtra("com.brireto.CALENDAR_EVENT");

                    if (eventString != null) {
                        // The extra holds a CalendarEvent as JSON, decoded with the API's Gson
                        // instance; the event title becomes the description.
                        CalendarEvent event = API.getInstance().gson.fromJson(eventString, CalendarEvent.class);

                        expense.setDescription(event.getTitle());
                        populateData();
                    }
                }
            }
            break;
        }
    }

    /**
     * Expense.isValid returns 0 for a valid expense; any other value is passed to Toast.makeText's
     * resource-id overload, so it is a string resource id. A valid expense goes to
     * ExpenseDataManager while the save progress shows. Success reports RESULT_OK and closes the
     * view; failure hides the progress and keeps the form open for another try.
     */
    void onSaveClick(final View v) {
        int isValid = Expense.isValid(expense);
        if (isValid == 0) {
            viewSaveProgress.setVisibility(VISIBLE);

            new ExpenseDataManager(this).save(expense, new ActionListener<Expense>() {
                @Override
                public void onSuccess(Expense newExpense) {
                    viewSaveProgress.setVisibility(GONE);
                    Utils.toastIt(getContext(), R.string.expense_saved_successfully);
                    setResult(Activity.RESULT_OK, null);
                    finish();
                }

                @Override
                public void onError(String error, int resId) {
                    viewSaveProgress.setVisibility(GONE);

                    // An empty error string falls back to the message from resId.
                    if (error.isEmpty()) {
                        error = getResources().getString(resId);
                    }

                    Toast.makeText(getContext(), error , Toast.LENGTH_LONG).show();
                }
            });
        }else{
            Toast.makeText(getContext(), isValid, Toast.LENGTH_SHORT).show();
        }
    }

    void onCancelClick(View v) {
        // Ends without saving, and the detached copy is dropped with the view.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * A saved expense (non-zero id) is fetched again by id through the data manager and then
     * deleted; an unsaved one is simply closed. Both outcomes return RESULT_CANCELED, the same
     * code cancel uses. On a delete error, the toast text comes from resId only.
     */
    void onDeleteClick(View v) {
        final long id = expense.getId();
        if (id != 0) {
            final ExpenseDataManager dataManager = new ExpenseDataManager(this);
            viewDeleteProgress.setVisibility(VISIBLE);

            dataManager.delete(dataManager.getFromId(id), new ActionListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    viewDeleteProgress.setVisibility(GONE);
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }

                @Override
                public void onError(String error, int resId) {
                    viewDeleteProgress.setVisibility(GONE);
                    error = getResources().getString(resId);
                    Toast.makeText(getContext(), error , Toast.LENGTH_LONG).show();
                }
            });
        } else {
            viewDeleteProgress.setVisibility(GONE);
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores the parent state under "super" and the working expense as a Parcelable under
        // "item", so unsaved edits survive recreation.
        Bundle savedViewState = new Bundle();
        savedViewState.putParcelable("super", super.onSaveInstanceState());
        savedViewState.putParcelable("item", expense);
        return savedViewState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The incoming state is cast to the Bundle built in onSaveInstanceState. The parent gets
        // back its own state, then the form is refilled from the restored expense.
        Bundle savedViewState = (Bundle) state;
        super.onRestoreInstanceState(savedViewState.getParcelable("super"));

        Parcelable parcelable = savedViewState.getParcelable("item");
        if (parcelable != null){
            expense = (Expense) parcelable;
            populateData();
        }
    }
}
