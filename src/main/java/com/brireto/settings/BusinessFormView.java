/*
 * Shows a modal form for adding or editing one business record, chosen by an id in the arguments
 * bundle. The constructor inflates the layout and wires back, cancel, delete and save. For a
 * nonzero id it loads the stored record to prefill the name field. Save builds a fresh Business
 * from the fields and hands it to BusinessDataManager, while delete asks for confirmation and
 * passes the stored id. Both writes are refused with a toast while the background sync flag is
 * set, and both listeners get one runnable that closes the form.
 */
package com.brireto.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.library.FormDeleteActionListener;
import com.brireto.library.FormSaveActionListener;
import com.brireto.realm.Business;
import com.brireto.server.BriretoBackgroundSyncService;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.EntryTextView;

public class BusinessFormView extends BaseContainedView {
    public static final String ID_CATEGORY = "business";
    /**
     * Key under which BusinessesView.edit passes the id to edit; when it is absent the form opens
     * in add mode.
     */
    public static final String EXTRA_ID = "business_id";

    /**
     * Handed to both action listeners below so they can close this form; these field initializers
     * run after super(...) returns and before the rest of the constructor body.
     */
    Runnable actionRunnable = BusinessFormView.this::finish;
    FormDeleteActionListener deleteActionListener = new FormDeleteActionListener(mContext, BusinessFormView.this, actionRunnable);
    FormSaveActionListener formSaveActionListener = new FormSaveActionListener<>(BusinessFormView.this, actionRunnable);

    /**
     * Zero means a new business is being created; any other value is the id of the record being
     * edited and is copied into the object that gets saved.
     */
    private long mId = 0;
    private final BusinessDataManager mBusinessDataManager;
    TextView mTitleView;
    EntryTextView mNameView;

    public BusinessFormView(Context c, ViewContainer container, Bundle arguments) {
        super(c, container, arguments);

        mBusinessDataManager = new BusinessDataManager(this);

        inflate(getContext(), R.layout.view_business_form, this);

        mTitleView = (TextView) findViewById(R.id.business_form_title);
        mNameView = (EntryTextView) findViewById(R.id.business_form_name);

        findViewById(com.beltemex.butterfly.maps.R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.save_block_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.save_block_delete).setOnClickListener(this::onDeleteClick);
        findViewById(R.id.save_block_save).setOnClickListener(this::onSaveClick);

        // A missing extra yields 0, which selects the add branch below.
        mId = mArguments.getLong(EXTRA_ID, 0);

        if (mId != 0) {
            // The stored record is only used to prefill the name; make() later builds a new object
            // from the fields.
            Business business = mBusinessDataManager.getFromId(mId);
            mNameView.setText(business.getName());
            mTitleView.setText(R.string.label_entity_edit);
        } else {
            mTitleView.setText(R.string.label_entity_add);
        }
    }

    /**
     * Builds a detached Business from the form: the id is mId, so 0 in add mode, and the name is
     * trimmed, e.g. "  Depot " becomes "Depot".
     */
    private Business make() {
        Business business = new Business();
        business.setId(mId);
        business.setName(mNameView.getText().trim());

        return business;
    }

    /**
     * Back and cancel both leave through onBackPressed without writing anything.
     */
    void onBackClick(View v) {
        onBackPressed();
    }

    void onCancelClick(View v) {
        onBackPressed();
    }

    /**
     * Clears the runnable and listener references before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        deleteActionListener = null;
        actionRunnable = null;
        formSaveActionListener = null;
        super.onDestroy();
    }

    void onDeleteClick(View v) {
        // Deleting is blocked while the background sync service reports it is syncing; the user
        // only sees a short toast and can try again.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            // The delete runs only if the user confirms, and it uses the stored id, not the edited
            // fields.
            new ConfirmationDialog(this, new Runnable() {
                @Override
                public void run() {
                    mBusinessDataManager.delete(mId, deleteActionListener);
                }
            }).show();
        }
    }

    void onSaveClick(View v) {
        // The same sync guard as delete; past it, no extra checks run before the data manager
        // receives the object.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(getContext(), R.string.wait_for_sync, Toast.LENGTH_SHORT).show();
        } else {
            Business business = make();
            mBusinessDataManager.save(business, formSaveActionListener);
        }
    }
}
