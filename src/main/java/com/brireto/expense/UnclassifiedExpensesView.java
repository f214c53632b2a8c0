/*
 * Shows smart-matched bank transactions that still need classifying, in a RecyclerView fed by an
 * UnclassifiedExpenseManager that reports back through the listener methods here. The constructor
 * wires the adapter, swipe handling and listener. A reload through loadSmartMatches follows each
 * resume, save, delete and smart match form result. Card actions open other screens with a bundle
 * that holds the match as JSON plus its adapter index, and onResult uses that index to find the
 * item again. onDestroy disposes the swipe callback and the manager.
 */
package com.brireto.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonSyntaxException;
import com.brireto.R;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.expense.adapter.UnclassifiedExpenseAdapter;
import com.brireto.expense.smartmatchqueue.SmartMatchQueueView;
import com.brireto.expense.smartmatchreceipt.ExpenseReceiptSelect;
import com.brireto.library.Utils;
import com.brireto.model.ClassifiableExpense;
import com.brireto.model.Page;
import com.brireto.realm.Business;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.server.API;
import com.brireto.settings.SettingsView;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.recyclerview.ClassifiableTouchHelperCallback;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Unclassified tab: bank transactions matched by smart match, classified by swiping (left personal,
 * right business) or with the card's buttons.
 * Request 107 is the review screen, whose edited match is saved here as business; 110 is the
 * smart match form, which saves the match itself.
 */
public class UnclassifiedExpensesView extends TitledContainedView implements UnclassifiedExpenseManager.UnclassifiedExpenseListener {

    /**
     * Key under which a match travels as JSON, both out to other screens and back in their
     * results.
     */
    private static final String SMART_MATCH_JSON = "com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON";
    private RecyclerView recyclerView;
    private View progress;
    private View emptyLayout;
    private UnclassifiedExpenseManager manager;
    private UnclassifiedExpenseAdapter adapter;
    private ClassifiableTouchHelperCallback<ClassifiableExpense> touchCallback;
    /**
     * The current user's token, read once at construction and handed to the smart match form.
     */
    private String token;

    public UnclassifiedExpensesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnclassifiedExpensesView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);
        inflate(context, R.layout.view_unclassified_expenses, this);
        recyclerView = findViewById(R.id.unclassified_expense_list);
        progress = findViewById(R.id.unclassified_progress);
        emptyLayout = findViewById(R.id.unclassified_empty);
        findViewById(R.id.receipt_queue).setOnClickListener(v -> getContainer().goTo(SmartMatchQueueView.class, BaseViewContainerActivity.pushPop));

        Realm realm = container.getRealm();
        token = User.tokenString(User.getCurrent(realm));
        manager = new UnclassifiedExpenseManager(container);
        // The adapter receives the manager, a business data manager on the same Realm, this view,
        // and the charity and medical businesses found by name or replaced by the default
        // business.
        adapter = new UnclassifiedExpenseAdapter(new ArrayList<>(), manager, new BusinessDataManager(context, realm), this,
                findBusiness(realm, R.string.charity), findBusiness(realm, R.string.medical));
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new UnclassifiedTouchHelper());
        // Both swipe directions get a bitmap from the same drawable, so they show the same icon.
        touchCallback = new ClassifiableTouchHelperCallback<>(context, adapter, swipeIcon(), swipeIcon(), false);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
        // Registered only after the adapter is set, since callbacks such as showMatches write into
        // the adapter.
        manager.addUnclassifiedExpenseListener(this);

        // The preference defaults to true, so the tutorial is pushed on a first visit and on every
        // visit until false is stored under this key.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsView.FIRST_SMART_MATCH_VISIT, true)) {
            getContainer().goTo(SmartMatchTutorial.class, BaseViewContainerActivity.slideUpDown);
        }
    }

    /**
     * The business named like the charity or medical label, else the default business.
     */
    private Business findBusiness(Realm realm, int nameRes) {
        // Matches the label text in the current language, so a business is found only if its name
        // is exactly that translated string.
        Business business = realm.where(Business.class).equalTo("name", getResources().getString(nameRes)).findFirst();
        return business != null ? business : Variables.getLive(realm).getDefault_business();
    }

    private Bitmap swipeIcon() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_swipe_classify);
        // Renders the drawable at its intrinsic size into an ARGB bitmap for the swipe callback.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Bundle matchBundle(ClassifiableExpense expense) {
        Bundle bundle = new Bundle();
        // The match is turned into a map first and then serialized with the app's Gson, so it can
        // travel as a string extra.
        bundle.putString(SMART_MATCH_JSON, API.getInstance().gson.toJson(SmartMatch.createHashMap(expense.getSmartMatch())));
        // The index is positional, so onResult gets back the right item only if the list has not
        // been reordered in the meantime.
        bundle.putInt("index", adapter.getIndex(expense));
        return bundle;
    }

    @Override
    public int getTitle() {
        return R.string.label_unclassified_expenses;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including a return from a pushed screen, reloads the matches.
        manager.loadSmartMatches();
    }

    @Override
    public void onDestroy() {
        touchCallback.dispose();
        manager.dispose();
        super.onDestroy();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == 107) {
            // The review screen only edits; the returned match is classified as business here.
            ClassifiableExpense item = adapter.getItem(data.getIntExtra("index", -1));
            // A missing index arrives as -1; if no item is found, the result is dropped without
            // saving.
            if (item == null) return;
            try {
                SmartMatch match = API.getInstance().gson.fromJson(data.getStringExtra(SMART_MATCH_JSON), SmartMatch.class);
                // Saves a new ClassifiableExpense built from the returned JSON and the manager's
                // isUSA flag rather than the adapter item, so the review screen's edits are what
                // get saved.
                manager.saveAsBusiness(new ClassifiableExpense(match, manager.isUSA, false, null));
            } catch (JsonSyntaxException e) {
                // Malformed JSON shows the generic error and saves nothing.
                Snackbar.make(this, R.string.error_unknown, Snackbar.LENGTH_LONG).show();
            }
        } else if (requestCode == 110) {
            // The smart match form has already saved, so only a reload is needed.
            manager.loadSmartMatches();
        }
    }

    @Override
    public void editClassifiable(ClassifiableExpense expense) {
        // Without a receipt one is picked first; that path ends in the smart match form.
        if (expense.getSmartMatch().getReceipt() == null) {
            getContainer().goTo(ExpenseReceiptSelect.class, 110, matchBundle(expense), BaseViewContainerActivity.pushPop);
        } else {
            // With a receipt, the review screen opens under 107, so its result is saved as
            // business in onResult.
            getContainer().goTo(ReviewClassifiableExpense.class, 107, matchBundle(expense), BaseViewContainerActivity.pushPop);
        }
    }

    @Override
    public void showMatches(List<ClassifiableExpense> smartMatches) {
        adapter.updateList(smartMatches);
        // Visibility follows the list on every update, so an empty layout shown by showEmptyLayout
        // is hidden again once a non-empty list arrives.
        emptyLayout.setVisibility(smartMatches.isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void savePage(Page page, String prefsKey) {
        // A null page writes nothing to preferences.
        if (page != null) page.savePageToPrefs(getContext(), prefsKey);
    }

    @Override
    public void showLoading() {
        progress.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        progress.setVisibility(GONE);
    }

    @Override
    public void showEmptyLayout() {
        emptyLayout.setVisibility(VISIBLE);
    }

    @Override
    public void onNetworkFailure() {
        // Every error callback here hides the progress view before showing its snackbar, so
        // loading does not stay visible after a failure.
        hideLoading();
        Snackbar.make(this, R.string.error_network_access_unavailable, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onUnexpectedError() {
        hideLoading();
        Snackbar.make(this, R.string.error_unknown, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBadRequest(Response<?> response, String errorLogMessage) {
        hideLoading();
        // The message comes from the shared helper, which receives the response, the resources and
        // errorLogMessage.
        Snackbar.make(this, Utils.getErrorMessageFromResponse(response, getResources(), errorLogMessage), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onItemSaved() {
        manager.loadSmartMatches();
    }

    @Override
    public void onItemDeleted() {
        manager.loadSmartMatches();
    }

    @Override
    public void onSaveClicked(ClassifiableExpense expense) {
        adapter.saveAsBusiness(expense);
    }

    @Override
    public void onReceiptClicked(ClassifiableExpense expense) {
        getContainer().goTo(ExpenseReceiptSelect.class, 110, matchBundle(expense), BaseViewContainerActivity.pushPop);
    }

    @Override
    public void onDeleteClicked(ClassifiableExpense expense) {
        // Deletion runs only after the user confirms the dialog.
        new ConfirmationDialog(getContext(), R.string.label_confirm, R.string.prompt_confirm_delete, () -> manager.deleteItem(expense)).show();
    }

    @Override
    public void onReceiptInfoClicked(ClassifiableExpense expense) {
        Bundle bundle = matchBundle(expense);
        // The form is built directly from the bundle's JSON, the stored token and the index, and
        // its result also arrives under request 110.
        getContainer().goTo(new SmartMatchFormVG(bundle.getString(SMART_MATCH_JSON), token, bundle.getInt("index")), 110, BaseViewContainerActivity.pushPop);
    }

    @Override
    public void onCancelClicked() {
    }

    @Override
    public void onEventsClicked(ClassifiableExpense expense) {
        // Event, contact, business and category taps all go through editClassifiable, so each
        // opens the receipt picker or the review screen depending on whether the match has a
        // receipt.
        editClassifiable(expense);
    }

    @Override
    public void onContactsClicked(ClassifiableExpense expense) {
        editClassifiable(expense);
    }

    @Override
    public void onBusinessClicked(ClassifiableExpense expense) {
        editClassifiable(expense);
    }

    @Override
    public void onCategoryClicked(ClassifiableExpense expense) {
        editClassifiable(expense);
    }
}
