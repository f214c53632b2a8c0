/*
 * Edits one income record, either new or already stored, and can also turn a bank deposit into a
 * new income. The constructor loads or creates the Income and fills the form through populateData.
 * Text watchers then write each edit straight into that object, while the category, business and
 * contact pickers return through onResult, which updates it and calls populateData again. Nothing
 * is stored until onSaveClick passes Income.isValid and IncomeDataManager saves it; the view then
 * closes and returns the deposit's transaction when there was one. The Income is parcelled on
 * instance save and restored afterwards.
 */
package com.brireto.income;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.datamanagers.IncomeDataManager;
import com.brireto.datamanagers.SalesCategoryDataManager;
import com.brireto.library.Utils;
import com.brireto.misc.Request;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.Business;
import com.brireto.realm.Income;
import com.brireto.realm.IncomeTransaction;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.Variables;
import com.brireto.settings.BusinessesView;
import com.brireto.ui.UnclassifiedDateBlock;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.oshkimaadziig.george.androidutils.SpanFormatter;

public class NewIncomeFormView extends BaseContainedView {

    public static final String EXTRA_INCOME = "income";
    public static final String EXTRA_INCOME_TRANSACTION_ID = "income_transaction_id";
    /**
     * US currency format used both to show the total as "$1,234.50" and to parse typed text back
     * to a double, so display and parsing stay consistent.
     */
    private NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.US);
    /**
     * Working copy changed by every watcher and picker; the constructor always assigns it, and
     * restore replaces it only with a non-null value.
     */
    private Income income;
    /**
     * Deposit being classified, or null when the form stands alone; it only seeds a new income and
     * is handed back on save.
     */
    private IncomeTransaction transaction;
    private SettingsVariables settings;

    UnclassifiedDateBlock viewDateBlock;
    TextView viewAccount;
    TextView viewBank;
    /**
     * Display mirror of inputTotal: the total watcher copies the typed text here and colours it
     * gray when it parses, red when it doesn't.
     */
    EditText viewTotal;
    EditText inputTotal;
    TextView viewInfoText;
    ViewGroup viewDescriptionLayout;
    EditText viewDescriptionInput;
    ViewGroup viewWhoLayout;
    EditText viewWhoInput;
    ViewGroup viewSaveLayout;
    View viewCancel;
    View viewDelete;
    View viewDeleteProgress;
    View viewSave;
    View viewSaveProgress;
    LinearLayout viewTotalInputLayout;
    View viewContactsButton;

    /**
     * The income id comes from EXTRA_INCOME, and 0 or an unknown id gives a new Income. An
     * optional IncomeTransaction is read from the "transaction" key and handed back on a
     * successful save.
     */
    public NewIncomeFormView(Context context, ViewContainer container, Bundle arguments) {
        super(context, container, arguments);

        long incomeId = arguments.getLong(EXTRA_INCOME, 0);
        Income realmIncome = container.getRealm().where(Income.class).equalTo("id", incomeId).findFirst();
        Parcelable Transaction = arguments.getParcelable("transaction");
        if (realmIncome != null) {
            // copyFromRealm gives an unmanaged copy, so the setters called by the watchers change
            // only memory and need no write transaction until save.
            income = container.getRealm().copyFromRealm(realmIncome);
        }
        if (Transaction != null) {
            // The cast throws ClassCastException if the caller stored any other Parcelable under
            // "transaction".
            transaction = (IncomeTransaction) Transaction;
        }
        if (income == null) {
            income = new Income();
            if (transaction != null) {
                // A deposit being classified: the income starts from its amount, date and description.
                income.setTotal(transaction.getTotal());
                income.setDate(transaction.getPostDate());
                income.setDescription(transaction.getDescription());
            }
        }
        Income.makeValid(container.getRealm(), income);

        settings = Variables.getCurrent(context);

        ScrollView scrollView = new ScrollView(context);
        inflate(getContext(), R.layout.classify_income_display, scrollView);
        addView(scrollView);

        viewDateBlock = (UnclassifiedDateBlock) findViewById(R.id.classify_income_date_block);
        viewAccount = (TextView) findViewById(R.id.classify_income_account);
        viewBank = (TextView) findViewById(R.id.classify_income_bank);
        viewTotal = (EditText) findViewById(R.id.classify_income_total);
        inputTotal = (EditText) findViewById(R.id.classify_income_total_input);
        viewInfoText = (TextView) findViewById(R.id.classify_income_info_text);
        viewDescriptionLayout = (ViewGroup) findViewById(R.id.classify_income_description_layout);
        viewDescriptionInput = (EditText) findViewById(R.id.classify_income_description_input);
        viewWhoLayout = (ViewGroup) findViewById(R.id.classify_income_who_layout);
        viewWhoInput = (EditText) findViewById(R.id.classify_income_who_input);
        viewSaveLayout = (ViewGroup) findViewById(R.id.save_layout);
        viewCancel = findViewById(R.id.cancel);
        viewDelete = findViewById(R.id.delete);
        viewDeleteProgress = findViewById(R.id.delete_progress);
        viewSave = findViewById(R.id.save);
        viewSaveProgress = findViewById(R.id.save_progress);
        viewTotalInputLayout = (LinearLayout) findViewById(R.id.classify_income_total_layout);
        viewContactsButton = findViewById(R.id.contacts_button);

        // Watchers are attached before populateData, so the setText calls there run through them
        // and write the same values back into income, re-parsing the total.
        setupClickListeners();
        setupTextWatchers();

        viewTotalInputLayout.setVisibility(VISIBLE);

        populateData();
    }

    private void setupTextWatchers() {
        Utils.TextWatcherAdapter descriptionTextWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                income.setDescription(charSequence.toString());
            }
        };
        Utils.TextWatcherAdapter clientTextWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                income.setClient(charSequence.toString());
                // The info text is rebuilt on each client change, and its movement method is set
                // again so the category and business links keep receiving taps.
                viewInfoText.setText(getSpannableInfoText());
                viewInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        };
        Utils.TextWatcherAdapter totalTextWatcher = new Utils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Forces a leading dollar sign. Typing "5" into an empty field becomes "$5", and
                // that setText re-enters this watcher with the prefixed text. The return keeps the
                // first pass from parsing the unprefixed string, and the cursor moves to the end
                // so typing continues after the prefix.
                if (!charSequence.toString().startsWith("$")) {
                    inputTotal.setText("$" + charSequence.toString());
                    inputTotal.setSelection(inputTotal.getText().length());
                    return;
                }
                viewTotal.setText(inputTotal.getText().toString());

                ///Необходимо для проверки Total на значение
                try {
                    // parse reads from the start of the string, so "$1,234.50" gives 1234.5 and
                    // turns the mirror gray. "$" alone or "$abc" throws, turns it red and leaves
                    // the previous total in income.
                    income.setTotal(currencyInstance.parse(charSequence.toString()).doubleValue());
                    viewTotal.setTextColor(Color.GRAY);
                } catch (Exception e) {
                    e.printStackTrace();
                    viewTotal.setTextColor(Color.RED);
                }
            }
        };
        TextView descriptionInput = (TextView) findViewById(R.id.classify_income_description_input);
        descriptionInput.addTextChangedListener(descriptionTextWatcher);
        TextView whoInput = (TextView) findViewById(R.id.classify_income_who_input);
        whoInput.addTextChangedListener(clientTextWatcher);
        TextView totalInput = (TextView) findViewById(R.id.classify_income_total_input);
        totalInput.addTextChangedListener(totalTextWatcher);


    }

    private void setupClickListeners() {
        findViewById(R.id.classify_income_date_block).setOnClickListener(this::onDateClick);
        findViewById(R.id.contacts_button).setOnClickListener(this::onContactsClick);
        findViewById(R.id.save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.delete).setOnClickListener(this::onDeleteClick);
    }

    /**
     * Pushes every field of income into the views; it runs after construction, after each picker
     * result, after a date change and after restore, so it must work when repeated.
     */
    private void populateData() {

        viewDateBlock.set(Income.getDate(income));

        // A zero total leaves the input as it was, so a new income shows an empty field rather
        // than "$0.00"; the mirror then copies whatever the input holds.
        if (income.getTotal() != 0.0d) {
            inputTotal.setText(currencyInstance.format(income.getTotal()));
        }
        inputTotal.setSelection(inputTotal.getText().length());
        viewTotal.setText(inputTotal.getText().toString());

        viewInfoText.setText(getSpannableInfoText());
        viewInfoText.setMovementMethod(LinkMovementMethod.getInstance());


        viewDescriptionInput.setText(income.getDescription());
        viewWhoInput.setText(income.getClient());
        viewSaveLayout.setVisibility(VISIBLE);
        viewWhoLayout.setVisibility(VISIBLE);
        viewDescriptionLayout.setVisibility(VISIBLE);

        // An id of 0 means the income was never stored, so there is nothing to delete.
        viewDelete.setVisibility(income.getId() == 0 ? GONE : VISIBLE);

    }

    /**
     * Fills a format string's two placeholders, category first and business second. A missing
     * category or business is replaced by a prompt string, and each name becomes a ClickableSpan
     * that opens its picker.
     */
    private CharSequence getSpannableInfoText() {

        Business business = income.getBusiness_obj();
        SalesCategory category = income.getCategory_obj();
        String categoryName = category == null ? getResources().getString(R.string.fill_category) : category.getName();
        String businessName = business == null ? getResources().getString(R.string.fill_business) : business.getName();

        ClickableSpan categoryClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onCategoryClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }
        };

        ClickableSpan businessClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onBusinessClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }
        };

        String text = getResources().getString(R.string.unclassified_income_format_short);
        return SpanFormatter.format(text, SpanFormatter.makeSpannedString(categoryName, categoryClickableSpan), SpanFormatter.makeSpannedString(businessName, businessClickableSpan));
    }

    /**
     * Seeds the picker with the income's date; Calendar and DatePicker both count months from 0,
     * so values pass through unchanged. Only year, month and day are replaced, which keeps the
     * time of day of the original date.
     */
    void onDateClick(View view) {
        final Calendar cal = new GregorianCalendar();
        cal.setTime(Income.getDate(income));
        DatePickerDialog pickerDialog = new DatePickerDialog(getContext(), R.style.BriretoTheme_Dialog, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DATE, dayOfMonth);
                Income.setDate(income, cal.getTime());
                populateData();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        pickerDialog.show();
    }

    /**
     * resolveActivity avoids starting an intent no app can handle; the picked contact comes back
     * in onResult under SELECT_CONTACT_REQUEST.
     */
    void onContactsClick(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            container.startActivityForResult(intent, Request.SELECT_CONTACT_REQUEST);
        } else {
            Toast.makeText(getContext(), R.string.no_contacts_activity, Toast.LENGTH_LONG).show();
        }
    }

    void onBusinessClick() {
        Bundle args = new Bundle();
        args.putInt("mode", 1);
        // no business yet: open the list without a preselected item
        if (income.getBusiness_obj() != null) {
            args.putLong("id", income.getBusiness_obj().getId());
        }
        container.goToModal(BusinessesView.class, Request.SELECT_BUSINESS_REQUEST, args);
    }

    /**
     * Uses the literal request code 100, which must match the first case in onResult or the chosen
     * category is ignored.
     */
    void onCategoryClick() {
        Bundle args = new Bundle();
        args.putInt("mode", 1);
        if (income.getCategory_obj() != null) {
            args.putLong("id", income.getCategory_obj().getId());
        }
        container.goToModal(SalesCategoriesView.class, 100, args);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100: {
                if (resultCode == Activity.RESULT_OK) {
                    income.setCategory_obj(new SalesCategoryDataManager(this).getFromId(data.getLongExtra("id", 0)));
                    populateData();
                }
                break;
            }
            case Request.SELECT_BUSINESS_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    income.setBusiness_obj(new BusinessDataManager(this).getFromId(data.getLongExtra("id", 0)));
                    populateData();
                }
                break;
            }
            case Request.SELECT_CONTACT_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    // Takes the display name from the first row only; a null or empty cursor
                    // changes nothing, and finally closes the cursor on every path.
                    Cursor c = getContext().getContentResolver().query(data.getData(), null, null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            income.setClient(name);
                            // populateData writes the name into the who input, whose watcher
                            // stores it on income again and rebuilds the info text.
                            populateData();
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Income.isValid returns 0 when the income can be saved, otherwise a string resource id that
     * becomes the toast text directly.
     */
    void onSaveClick(View view) {
        int error = Income.isValid(income);
        if (error == 0) {
            viewSaveProgress.setVisibility(VISIBLE);
            new IncomeDataManager(this).save(income, new ActionListener<Income>() {
                @Override
                public void onSuccess(Income data) {
                    viewSaveProgress.setVisibility(GONE);

                    // Only a save started from a deposit returns data, the transaction under
                    // "transaction"; otherwise the result intent is null.
                    Intent intent = null;
                    if (transaction != null) {
                        intent = new Intent();
                        intent.putExtra("transaction", transaction);
                    }
                    Utils.toastIt(getContext(), R.string.income_saved_successfully);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(String errorText, int errorInt) {
                    viewSaveProgress.setVisibility(GONE);
                    // Server text is preferred when present; a null or empty text falls back to
                    // the resource id in errorInt.
                    String message = (errorText == null || errorText.isEmpty()) ? getResources().getString(errorInt) : errorText;
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }

    }

    void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Deletes by fetching the stored record again through the manager, since income is a detached
     * copy. An unsaved income with id 0 has nothing stored, so the view just closes. Either way
     * the caller receives RESULT_CANCELED, the same result as cancel.
     */
    void onDeleteClick(View view) {
        long id = income.getId();
        if (id != 0) {
            final IncomeDataManager manager = new IncomeDataManager(this);
            viewDeleteProgress.setVisibility(VISIBLE);
            Income incomeDelete = manager.getFromId(id);
            manager.delete(incomeDelete, new ActionListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    viewDeleteProgress.setVisibility(GONE);
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }

                @Override
                public void onError(String errorText, int errorInt) {
                    viewDeleteProgress.setVisibility(GONE);
                    String message = getResources().getString(errorInt);
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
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
        Bundle out = new Bundle();
        out.putParcelable("super", super.onSaveInstanceState());
        if (income != null) {
            out.putParcelable("item", income);
        }
        return out;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle out = (Bundle) state;
        super.onRestoreInstanceState(out.getParcelable("super"));
        Parcelable parcelable = out.getParcelable("item");
        if (parcelable != null) {
            income = (Income) parcelable;
        }
        // Refreshes the views from the restored income; the setText calls pass through the
        // watchers again.
        populateData();
    }
}
