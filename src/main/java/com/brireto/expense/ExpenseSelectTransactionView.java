/*
 * Shows a smart match's receipt image and an editable total, then sends the user on to a
 * transaction search with that total. The constructor requires the smart match as JSON plus its
 * index in the arguments, parses the match, and fills the total and image from its receipt, with a
 * Glide listener toggling the progress bar. The search screen's result is handed straight back to
 * this screen's caller, and backing out returns a cancelled result carrying the same index.
 */
package com.brireto.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputEditText;
import com.brireto.GlideApp;
import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.ViewContainer;
import com.brireto.library.MaxSizeTransformation;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.UnclassifiedReceipt;
import com.brireto.server.API;
import com.brireto.ui.TouchImageView;

public class ExpenseSelectTransactionView extends BaseContainedView {

    private ExpenseSelectTransactionManager mManager = new ExpenseSelectTransactionManager();
    private int mSmartMatchIndex;
    private SmartMatch mSmartMatch;

    TextInputEditText mTotalText;
    TouchImageView mReceiptImageView;
    ProgressBar mImageProgress;
    FrameLayout receiptContainer;
    /**
     * Both callbacks hide the progress bar, and a failed load also swaps in the no-receipt image.
     * Returning false lets Glide go on with its normal handling of the target.
     */
    private RequestListener<Drawable> mImageCallback = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            hideProgress();
            setDefaultImage();
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            hideProgress();
            return false;
        }
    };

    public ExpenseSelectTransactionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpenseSelectTransactionView(Context context, ViewContainer container, Bundle arguments) {
        super(context, container, arguments);
        this.inflate(context, R.layout.classify_expense_select_transaction, this);

        mTotalText = findViewById(R.id.select_transaction_total_input);
        mReceiptImageView = findViewById(R.id.select_transaction_receipt_image);
        mImageProgress = findViewById(R.id.select_transaction_image_progress);
        receiptContainer = findViewById(R.id.select_transaction_receipt_container);

        ((View)findViewById(R.id.select_transaction_search_button)).setOnClickListener(this::searchClicked);

        // The -1 and empty-string defaults mark a missing argument, and either one aborts
        // construction with a RuntimeException instead of showing a screen without a match.
        int smartMatchIndex = arguments.getInt("index", -1);
        String json = arguments.getString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", "");
        if (json.isEmpty() || smartMatchIndex == -1) {
            throw new RuntimeException("Smart match json and smart match index must be passed into the arguments.");
        }
        mSmartMatch = API.getInstance().gson.fromJson(json, SmartMatch.class);
        mSmartMatchIndex = smartMatchIndex;
        handleReceipt();
    }

    private void setDefaultImage() {
        mReceiptImageView.setImageResource(R.drawable.ic_no_receipt);
    }

    private void hideProgress() {
        mImageProgress.clearAnimation();
        mImageProgress.setVisibility(GONE);
    }

    /**
     * Without a receipt the default image is shown and the spinner hidden, since no load will run
     * to hide it. A receipt's cost prefills the total only when it is non-empty, and email
     * receipts get the plain background colour behind the image.
     */
    private void handleReceipt() {
        UnclassifiedReceipt receipt = mSmartMatch.getReceipt();
        if (receipt != null) {
            if (UnclassifiedReceipt.isEmailReceipt(receipt)) {
                receiptContainer.setBackgroundResource(R.color.backgroundColor);
            }
            if (receipt.getCost() != null && !receipt.getCost().isEmpty()) {
                mTotalText.setText(receipt.getCost());
            }
            showProgress();
            // The placeholder shows while loading; the callback then hides the spinner whether the
            // load succeeds or fails.
            GlideApp.with(this)
                    .load(receipt.getImageUrl())
                    .transform(new MaxSizeTransformation())
                    .placeholder(R.drawable.ic_no_receipt)
                    .listener(mImageCallback).into(mReceiptImageView);
        } else {
            setDefaultImage();
            hideProgress();
        }
    }

    private void showProgress() {
        mImageProgress.setVisibility(VISIBLE);
        mImageProgress.animate();
    }

    @Override
    public void onDestroy() {
        mImageCallback = null;
        super.onDestroy();
    }

    /**
     * An empty total and an unparseable one each get their own message, and the text is parsed
     * here only after both checks pass, so this parse cannot throw. The match and index go out
     * under the same keys they arrived with, so the search screen receives the arguments this
     * screen itself required.
     */
    public void searchClicked(View view) {
        if (mTotalText.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), R.string.prompt_enter_transaction_total, Toast.LENGTH_LONG).show();
            return;
        }

        if (!mManager.validTotal(mTotalText.getText().toString())) {
            Toast.makeText(getContext(), R.string.prompt_total_invalid_format, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle b = new Bundle();
        b.putInt("index", mSmartMatchIndex);
        b.putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", API.getInstance().gson.toJson(SmartMatch.createHashMap(mSmartMatch)));
        double total = Double.parseDouble(mTotalText.getText().toString());
        b.putDouble("com.brireto.EXTRA_TOTAL", total);

        getContainer().goTo(TransactionSearchView.class, 107, b, BaseViewContainerActivity.pushPop);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Hands the search screen's result code and data back unchanged, then closes this screen
        // with the pop animation.
        setResult(resultCode, data);
        finish();
        getContainer().getContainerActivity().overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
    public void onBackPressed() {
        // The index lets the caller tell which smart match was cancelled.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("index", mSmartMatchIndex));
        super.onBackPressed();
        getContainer().getContainerActivity().overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    public static class ExpenseSelectTransactionManager {
        /**
         * Accepts any string that Double.parseDouble parses to a finite number.
         */
        boolean validTotal(String total) {
            // For example "12.50" and " 12.5 " are accepted, while "abc" throws and "1e400" parses
            // to infinity, so both of those are rejected.
            try {
                double d = Double.parseDouble(total);
                return !Double.isNaN(d) && !Double.isInfinite(d);
            }
            catch (NumberFormatException nfe) { return false; }
        }
    }
}
