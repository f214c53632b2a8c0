/*
 * Form for adding or renaming one sales category. An EXTRA_ID of 0 opens an empty add form; any
 * other id loads that category's name and shows the edit title. Save builds a new SalesCategory
 * from the stored id and the typed name and passes it to the data manager, while delete asks for
 * confirmation first. Both refuse while the background sync flag is set, and both listeners are
 * given actionRunnable, which finishes the view.
 */
package com.brireto.income;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.SalesCategoryDataManager;
import com.brireto.library.FormDeleteActionListener;
import com.brireto.library.FormSaveActionListener;
import com.brireto.realm.SalesCategory;
import com.brireto.server.BriretoBackgroundSyncService;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.EntryTextView;

public class SalesCategoryFormView extends BaseContainedView {

    public static final String EXTRA_ID = "category_id";
    public static final String ID_CATEGORY = "category";
    private long mId = 0;
    private final SalesCategoryDataManager mSalesCategoryDataManager;

    public SalesCategoryFormView(Context context, ViewContainer container, Bundle arguments) {
        super(context, container, arguments);
        mSalesCategoryDataManager = new SalesCategoryDataManager(this);

        inflate(getContext(), R.layout.view_sales_category_form, this);
        titleView = (TextView) findViewById(R.id.sales_category_form_title);
        nameView = (EntryTextView) findViewById(R.id.sales_category_form_name);

        setupClickListeners();

        long id = mArguments.getLong(EXTRA_ID, 0);
        mId = id;

        if (id != 0) {
            SalesCategory ec = mSalesCategoryDataManager.getFromId(id);
            nameView.setText(ec.getName());
            titleView.setText(R.string.label_category_edit);
        } else {
            titleView.setText(R.string.label_category_add);
        }
    }

    private void setupClickListeners() {
        findViewById(com.beltemex.butterfly.maps.R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.save_block_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.save_block_delete).setOnClickListener(this::onDeleteClick);
        findViewById(R.id.save_block_save).setOnClickListener(this::onSaveClick);
    }

    /**
     * Field initializers run in textual order, after the superclass constructor and before the
     * constructor body; actionRunnable must stay above the two listeners that capture it, or they
     * would receive null.
     */
    Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    FormDeleteActionListener deleteActionListener = new FormDeleteActionListener(mContext, this, actionRunnable);
    FormSaveActionListener saveActionListener = new FormSaveActionListener<>(this, actionRunnable);

    public static final int[] TYPE_IDS = {
            R.id.category_form_type_meals_entertainment,
            R.id.category_form_type_general,
            R.id.category_form_type_automobile
    };

    TextView titleView;
    EntryTextView nameView;

    /**
     * Carries mId so the saved category keeps the id the form was opened with, 0 for a new one.
     */
    private SalesCategory make() {
        SalesCategory category = new SalesCategory();
        category.setId(mId);
        category.setName(nameView.getText());
        return category;
    }

    void onBackClick(View v) {
        onBackPressed();
    }

    void onCancelClick(View v) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Drops this view's references to the runnable and both listeners before the superclass
        // teardown.
        actionRunnable = null;
        deleteActionListener = null;
        saveActionListener = null;
        super.onDestroy();
    }

    void onDeleteClick(View v) {
        // The static sync flag is read on every click; while it is true the action is refused with
        // a toast, not queued.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            new ConfirmationDialog(this, new Runnable() {
                @Override
                public void run() {
                    // Deletes by the id the form was opened with, only after the user confirms the
                    // dialog.
                    mSalesCategoryDataManager.delete(mId, deleteActionListener);
                }
            }).show();
        }
    }

    void onSaveClick(View v) {
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            SalesCategory category = make();
            mSalesCategoryDataManager.save(category, saveActionListener);
        }
    }
}
