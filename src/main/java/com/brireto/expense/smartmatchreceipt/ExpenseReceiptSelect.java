/*
 * Lets the user choose which unclassified receipt belongs with a smart match's transaction, or
 * continue without a receipt, or upload a new photo instead. The constructor decodes the smart
 * match from bundle JSON and wires the views. It also creates a PossibleReceiptProvider whose
 * listener feeds receipt pages into ReceiptPagerAdapter. The pager's page-change listener records
 * mReceiptIndex, which the select button and the receipt tap read. Choosing a receipt, skipping
 * one, or finishing an upload each sets the receipt on smartMatch, serializes it, and pushes a
 * SmartMatchFormVG with the same index. Uploads run through the UnclassifiedReceiptUploader
 * service, whose event stream is observed through a weakly referenced consumer.
 */
package com.brireto.expense.smartmatchreceipt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.brireto.GlideApp;
import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.ViewContainer;
import com.brireto.expense.PreviewReceiptView;
import com.brireto.expense.SmartMatchFormVG;
import com.brireto.expense.receipt.ReceiptActivity;
import com.brireto.library.ReceiptUploadEvent;
import com.brireto.library.ReceiptUploadNetworkError;
import com.brireto.library.ReceiptUploadSuccess;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.library.UnclassifiedReceiptUploader;
import com.brireto.library.Utils;
import com.brireto.misc.Request;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.UnclassifiedReceipt;
import com.brireto.realm.User;
import com.brireto.server.API;
import com.brireto.ui.UnclassifiedDateBlock;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Works only when built through the (Context, ViewContainer, Bundle) constructor; the XML
 * constructor leaves every view and the provider unset.
 */
public class ExpenseReceiptSelect extends BaseContainedView {

    Button cancelButton;
    TextView titleText;
    ViewPager receiptPager;
    LinearLayout indicatorLayout;
    UnclassifiedDateBlock dateBlock;
    TextView vendorTextView;
    TextView totalTextView;
    TextView infoTextView;
    TextView helperText;
    TextView progressText;
    RelativeLayout receiptHeader;
    RelativeLayout receiptContainer;

    ProgressBar progressBar;
    TextView emptyInfoText;
    View selectedBorder;

    public static final String EXTRA_DISPLAY_MODE = "com.brireto.bigview.EXTRA_DISPLAY_MODE";

    /**
     * Rebuilt on each initializeViews call, so after showEmptyView this refers to a new provider.
     */
    PossibleReceiptProvider receiptProvider;
    /**
     * Position of this match in the caller's list, or -1 when the bundle has no "index"; it is
     * passed unchanged to every form and result.
     */
    private int mIndex;
    /**
     * Current pager page, updated only by onPageSelected; it starts at 0, which is the first page
     * before any swipe.
     */
    private int mReceiptIndex;
    /**
     * Decoded once in the constructor and mutated in place by setReceipt before each
     * serialization.
     */
    private SmartMatch smartMatch;

    /**
     * Bridges provider callbacks to the pager and the progress views; callbacks go through this
     * field, so they reach whatever layout is currently inflated.
     */
    PossibleReceiptProvider.Listener providerListener = new PossibleReceiptProvider.Listener() {
        @Override
        public void showReceipts(List<UnclassifiedReceipt> receipts) {
            // Assumes initializeReceiptPager has already installed a ReceiptPagerAdapter on the
            // pager.
            ReceiptPagerAdapter pagerAdapter = (ReceiptPagerAdapter) receiptPager.getAdapter();
            pagerAdapter.updateList(receipts);
            // updateList runs first, so getCount already equals receipts.size(); an empty result
            // is what swaps in the no-receipt layout.
            if (receipts.size() == 0 && pagerAdapter.getCount() == 0) {
                showEmptyView();
            }
        }

        @Override
        public void loading(boolean loading) {
            if (loading) {
                showProgress(R.string.loading);
            } else {
                hideProgress();
            }
        }

        @Override
        public void onNetworkError() {
            Utils.toastNoNetwork(getContext());
        }

        @Override
        public void onServerError(Response<?> response) {
            // An empty string is the fallback passed when no message can be read from the
            // response.
            String errorMessage = Utils.getErrorMessageFromResponse(response, getResources(), "");
            Utils.toastIt(getContext(), errorMessage);
        }
    };

    public ExpenseReceiptSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires a non-empty smart match JSON string under the SMART_MATCH_JSON key, or throws
     * before any view is built.
     */
    public ExpenseReceiptSelect(Context context, ViewContainer container, Bundle bundle) {
        super(context, container, bundle);

        inflate(getContext(), R.layout.classify_expense_select_receipt, this);

        User user = User.getCurrent(getContainer().getRealm());

        String smartMatchJson = bundle.getString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", "");
        if (smartMatchJson.isEmpty()) {
            throw new RuntimeException("Must pass receipts json string into bundle");
        }

        mIndex = bundle.getInt("index", -1);

        // Must be parsed before initializeViews and populateHeader, because both read smartMatch.
        smartMatch = API.getInstance().gson.fromJson(smartMatchJson, SmartMatch.class);

        initializeViews(user);

        populateHeader();

        // View.post defers provider start until after construction, on the UI thread, so the
        // listener and adapter are fully wired before any results arrive.
        post(() -> receiptProvider.initialize());

    }

    /**
     * Called from the constructor and again by showEmptyView after the layout is swapped. Views
     * that one of the layouts may lack are null-checked before listeners are attached.
     */
    private void initializeViews(User user) {
        String token = User.tokenString(user);
        // The provider is created before the pager so that initializeReceiptPager can hand it to
        // the adapter.
        receiptProvider = new PossibleReceiptProvider(API.getInstance().possibleReceiptsApi,
                token, smartMatch, providerListener);

        receiptPager = findViewById(R.id.receipt_view_pager);
        if (receiptPager != null) {
            initializeReceiptPager();
        }

        cancelButton = findViewById(R.id.cancel);
        titleText = findViewById(com.facebook.R.id.title);
        indicatorLayout = findViewById(R.id.receipt_select_indicator_layout);

        progressBar = findViewById(R.id.progress);
        emptyInfoText = findViewById(R.id.receipt_select_empty_info);
        progressText = findViewById(R.id.progress_text);
        receiptContainer = findViewById(R.id.receipt_container);
        receiptHeader = findViewById(R.id.receipt_header_layout);

        dateBlock = findViewById(R.id.unclassified_date_block);
        vendorTextView = findViewById(R.id.receipt_select_transaction_vendor);
        infoTextView = findViewById(R.id.account_name);
        totalTextView = findViewById(R.id.receipt_select_total);
        helperText = findViewById(R.id.receipt_select_helper_text);

        selectedBorder = findViewById(R.id.receipt_selected_border);
        View withoutReceiptButton = findViewById(R.id.classify_expense_wo_receipt);

        View selectButton = findViewById(R.id.button_select_match);
        View uploadNewReceipt = findViewById(R.id.classify_expense_upload_new_receipt);

        if (withoutReceiptButton != null) {
            withoutReceiptButton.setOnClickListener(v -> goToReviewWithoutReceipt(v));
        }
        if (selectButton != null) {
            selectButton.setOnClickListener(this::previewButtonClicked);
        }
        if (uploadNewReceipt != null) {
            uploadNewReceipt.setOnClickListener(this::uploadNewReceipt);
        }

        findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);

        // Email receipts get a plain background colour behind the receipt container.
        if (UnclassifiedReceipt.isEmailReceipt(smartMatch.getReceipt())) {
            receiptContainer.setBackgroundResource(R.color.backgroundColor);
        }
    }

    /**
     * Sets up the pager so that neighbouring receipts peek in at the sides.
     */
    private void initializeReceiptPager() {
        receiptPager.setAdapter(new ReceiptPagerAdapter(listener, receiptProvider));
        receiptPager.addOnPageChangeListener(mPageChangeAdapter);
        // Keeps up to three pages on each side of the current one alive, which also affects when
        // the adapter asks for more receipts.
        receiptPager.setOffscreenPageLimit(3);

        ViewGroup.LayoutParams layoutParams = receiptPager.getLayoutParams();
        // Narrow the pager so the neighbouring pages show at the sides
        int margin = Math.round(getResources().getDisplayMetrics().density * 128.0F);
        // Example: on a screen with density 2.0 and 1080 px width, the margin is 256 px, so the
        // pager is 824 px wide.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - margin;
        receiptPager.setLayoutParams(layoutParams);

        // Set for peek behavior
        receiptPager.setPageMargin(Math.round(getResources().getDisplayMetrics().density * 8.0F));
        // Turning off clipping lets the adjacent pages draw outside the narrowed pager bounds.
        receiptPager.setClipChildren(false);
    }

    /**
     * Fades to the no-receipt layout and rebuilds the view references, the provider and the header
     * against it.
     */
    private void showEmptyView() {
        TransitionManager.beginDelayedTransition(this, new Fade());
        removeAllViews();
        inflate(getContext(), R.layout.classify_expense_no_receipt, this);
        initializeViews(User.getCurrent(container.getRealm()));
        populateHeader();
    }

    /**
     * Sizes the highlight frame around the receipt only once; later calls return early because the
     * border is already visible.
     */
    private void setSelectedBorderSize(int receiptWidth) {
        if (selectedBorder.getVisibility() == VISIBLE) {
            return;
        }
        selectedBorder.setVisibility(VISIBLE);
        final int doubleBorder = Math.round(getResources().getDisplayMetrics().density * 4.0F);
        ViewGroup.LayoutParams layoutParams = selectedBorder.getLayoutParams();
        // Adds 2 dp on each side of the receipt. Example: a 600 px receipt at density 3.0 gets a
        // 612 px border.
        layoutParams.width = receiptWidth + doubleBorder;
        selectedBorder.setLayoutParams(layoutParams);
        selectedBorder.invalidate();
        selectedBorder.requestLayout();
    }

    /**
     * Fills the header from the smart match. With no transaction, only the date is set; with no
     * account, the label falls back to the "unknown" string.
     */
    private void populateHeader() {
        dateBlock.set(smartMatch.getDate());
        if (smartMatch.getTransaction() != null) {
            vendorTextView.setText(smartMatch.getTransaction().getVendor());
            String accountNickname = (smartMatch.getTransaction().getAccountObj() != null)
                    ? smartMatch.getTransaction().getAccountObj().getAccountNickname()
                    : getResources().getString(R.string.label_unknown);
            infoTextView.setText(accountNickname);
            totalTextView.setText(smartMatch.getTransaction().totalString());
        }
    }

    /**
     * Clears the receipt before serializing, so the form opens for the transaction alone.
     */
    private void goToReviewWithoutReceipt(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", mIndex);

        smartMatch.setReceipt(null);

        String smartMatchJson = API.getInstance().gson.toJson(SmartMatch.createHashMap(smartMatch));
        String token = User.tokenString(User.getCurrent(container.getRealm()));
        SmartMatchFormVG reviewView = new SmartMatchFormVG(smartMatchJson, token, mIndex);

        getContainer().goTo(reviewView, 110, BaseViewContainerActivity.pushPop);

    }

    /**
     * Sends the receipt on the current page to the review form, or shows a toast when the pager
     * has no receipts.
     */
    public void previewButtonClicked(View view) {
        List<UnclassifiedReceipt> possibleReceipts = null;
        if (receiptPager != null && receiptPager.getAdapter() != null) {
            possibleReceipts = ((ReceiptPagerAdapter) receiptPager.getAdapter()).unclassifiedReceipts;
        }
        if (possibleReceipts == null || possibleReceipts.size() == 0) {
            Toast.makeText(getContext(), R.string.no_receipts_to_select, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("index", mIndex);

        // Example: after swiping to the third page, mReceiptIndex is 2, so the third receipt in
        // the list is attached.
        UnclassifiedReceipt selectedReceipt = possibleReceipts.get(mReceiptIndex);

        smartMatch.setReceipt(selectedReceipt);

        String json = API.getInstance().gson.toJson(SmartMatch.createHashMap(smartMatch));
        bundle.putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", json);

        bundle.putBoolean("com.brireto.EXTRA_SHOW_RECEIPT", true);

        String token = User.tokenString(User.getCurrent(container.getRealm()));
        SmartMatchFormVG reviewView = new SmartMatchFormVG(json, token, mIndex);
        getContainer().goTo(reviewView, 110, BaseViewContainerActivity.pushPop);
    }

    /**
     * Opens the receipt capture screen and asks it to return a URI. The result comes back through
     * onResult under RECEIPT_REQUEST_CODE.
     */
    public void uploadNewReceipt(View view) {
        Bundle receiptBundle = new Bundle();
        receiptBundle.putBoolean("return_uri", true);

        container.goTo(ReceiptActivity.class, Request.RECEIPT_REQUEST_CODE,
                receiptBundle, BaseViewContainerActivity.slideUpDown);
    }

    /**
     * For the receipt request, only RESULT_OK with a URI starts an upload; a cancelled capture is
     * ignored. For any other request code, a successful result is forwarded to this view's caller
     * and the view finishes.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Request.RECEIPT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uploadPhotoUri = data.getData();
                if (uploadPhotoUri != null) {
                    uploadReceipt(uploadPhotoUri);
                } else {
                    Toast.makeText(getContext(), R.string.error_obtaining_receipt, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /**
     * Handles each upload event on the main thread. Progress is hidden first, whatever the
     * outcome.
     */
    private void onUploadEvent(ReceiptUploadEvent event) {
        hideProgress();
        if (event instanceof ReceiptUploadSuccess) {
            // Looks up the receipt that matches the URI remembered in uploadReceipt; if there is
            // no match, a retrieval error is shown instead of the form.
            UnclassifiedReceipt receipt = ((ReceiptUploadSuccess) event).receiptForUri(uploadUri);
            if (receipt != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("index", mIndex);

                smartMatch.setReceipt(receipt);

                String json = API.getInstance().gson.toJson(SmartMatch.createHashMap(smartMatch));
                String token = User.tokenString(User.getCurrent(container.getRealm()));
                SmartMatchFormVG reviewView = new SmartMatchFormVG(json, token, mIndex);

                getContainer().goTo(reviewView, 110, BaseViewContainerActivity.pushPop);

            } else {
                errorRetrievingReceipt();
            }
        } else {
            errorUploadingReceipt(event);
        }
    }

    private void errorRetrievingReceipt() {
        Snackbar.make(this, R.string.error_retreiving_receipt, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Network failures get their own message; every other failure event uses the generic upload
     * error.
     */
    private void errorUploadingReceipt(ReceiptUploadEvent event) {
        int errorRes = R.string.error_uploading_receipt;
        if (event instanceof ReceiptUploadNetworkError) {
            errorRes = R.string.network_error_uploading_receipt;
        }
        Snackbar.make(this, errorRes, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Remembered so that a success event can be matched back to the photo this view uploaded.
     */
    private Uri uploadUri = null;
    private Disposable receiptUploadDisposable = null;
    /**
     * Starts the upload service for a single URI and subscribes to its shared event stream.
     */
    private void uploadReceipt(Uri uploadUri) {
        showProgress(R.string.uploading_receipt);
        Uri uris[] = new Uri[1];
        uris[0] = uploadUri;
        this.uploadUri = uploadUri;
        Intent uploadService = new Intent(getContext(), UnclassifiedReceiptUploader.class);
        uploadService.putExtra("com.brireto.receipt.EXTRA_RECEIPT_URIS", uris);
        uploadService.setAction("com.brireto.REQUEST_AUTO_UPDATES");
        getContext().startService(uploadService);
        // Any earlier subscription is disposed first, so a second upload does not deliver each
        // event twice.
        if (receiptUploadDisposable != null) {
            receiptUploadDisposable.dispose();
        }
        // Events are observed on the main thread because onUploadEvent touches views and
        // navigates.
        receiptUploadDisposable = UnclassifiedReceiptUploader.Companion.getReceiptUploadObs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new UploadEventConsumer(this));
    }

    /**
     * Hides the empty-state text while progress is shown. Each view is null-checked because the
     * current layout may not contain it.
     */
    private void showProgress(int resId) {
        if (emptyInfoText != null) {
            emptyInfoText.setVisibility(INVISIBLE);
        }
        if (progressBar != null && progressText != null) {
            progressBar.setVisibility(VISIBLE);
            progressText.setText(resId);
            progressText.setVisibility(VISIBLE);
        }
    }

    /**
     * Reverses showProgress: the empty-state text comes back and the spinner and its label are
     * removed from layout.
     */
    private void hideProgress() {
        if (emptyInfoText != null) {
            emptyInfoText.setVisibility(VISIBLE);
        }
        if (progressBar != null && progressText != null) {
            progressBar.setVisibility(GONE);
            progressText.setVisibility(GONE);
        }

    }

    public void onCancelClicked(View view) {
        onBackPressed();
    }

    /**
     * Stops the provider, unless it is already disposed, and the upload subscription, so neither
     * keeps calling into this view after it is destroyed.
     */
    @Override
    public void onDestroy() {
        mPageChangeAdapter = null;
        cancelButton = null;
        titleText = null;
        indicatorLayout = null;
        dateBlock = null;
        vendorTextView = null;
        infoTextView = null;
        totalTextView = null;
        helperText = null;
        receiptPager = null;
        listener = null;
        if (receiptProvider != null && !receiptProvider.isDisposed()) {
            receiptProvider.dispose();
        }
        if (receiptUploadDisposable != null) {
            receiptUploadDisposable.dispose();
        }
        receiptProvider = null;
        super.onDestroy();
    }

    /**
     * Reports a cancel together with the index, so the caller knows which match was left
     * unchanged.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("index", mIndex);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        getContainer().getContainerActivity().overridePendingTransition(R.anim.no_animation, R.anim.pop_out);
    }

    /**
     * Holds the view weakly, so the upload subscription does not keep a destroyed view alive;
     * events that arrive after it is collected are dropped.
     */
    private static class UploadEventConsumer implements Consumer<ReceiptUploadEvent> {

        WeakReference<ExpenseReceiptSelect> viewRef;

        UploadEventConsumer(ExpenseReceiptSelect view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void accept(ReceiptUploadEvent e) {
            if (viewRef.get() != null) {
                viewRef.get().onUploadEvent(e);
            }
        }
    }

    /**
     * No-op defaults, so the anonymous listener below only overrides onPageSelected.
     */
    private abstract static class PageChangeAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageScrollStateChanged(int state) { }
    }

    private ViewPager.OnPageChangeListener mPageChangeAdapter = new PageChangeAdapter() {
        @Override
        public void onPageSelected(int position) {
            // Stored for the select button and the preview tap, which both read the list at this
            // index.
            mReceiptIndex = position;

            // Highlights the indicator child whose index matches the page; if there are fewer
            // children than pages, no dot is highlighted.
            for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                indicatorLayout.getChildAt(i).setBackgroundResource(i == position ?
                        R.drawable.pager_indicator_selected : R.drawable.pager_indicator_unselected);
            }
        }
    };

    /**
     * Receives callbacks from the adapter and from the pager items it creates.
     */
    private ReceiptPagerAdapter.ReceiptPagerListener listener = new ReceiptPagerAdapter.ReceiptPagerListener() {
        @Override
        public void loading() {
            showProgress(R.string.loading_receipt);
        }

        @Override
        public void doneLoading() {
            hideProgress();
        }

        // Opens a full preview of the receipt at mReceiptIndex, not of the page that was tapped.
        @Override
        public void receiptSelected() {
            String imageUrl = ((ReceiptPagerAdapter) Objects.requireNonNull(receiptPager.getAdapter()))
                    .unclassifiedReceipts.get(mReceiptIndex).getImageUrl();
            Bundle bundle = new Bundle();
            bundle.putString("com.brireto.EXTRA_RECEIPT_URL", imageUrl);
            getContainer().goTo(PreviewReceiptView.class, bundle, BaseViewContainerActivity.slideUpDown);
        }

        @Override
        public void receiptViewSize(int width) {
            // The first reported receipt width sets the border size; later reports are ignored by
            // the visibility guard.
            setSelectedBorderSize(width);
        }
    };

    /**
     * Serves one inflated ReceiptPagerItem per receipt, asks the provider for more near the end of
     * the list, and preloads the next image.
     */
    public static class ReceiptPagerAdapter extends PagerAdapter {

        private final PossibleReceiptProvider provider;
        private List<UnclassifiedReceipt> unclassifiedReceipts;
        private final ReceiptPagerListener listener;

        public interface ReceiptPagerListener {
            void loading();
            void doneLoading();
            void receiptSelected();
            void receiptViewSize(int width);
        }

        public ReceiptPagerAdapter(
                ReceiptPagerListener listener,
                PossibleReceiptProvider provider) {
            super();
            this.provider = provider;
            unclassifiedReceipts = new ArrayList<>();
            this.listener = listener;
        }

        /**
         * Builds the page at the given position and adds it to the container; the view itself acts
         * as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ReceiptPagerItem item = (ReceiptPagerItem) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.item_receipt_pager, container, false);

            UnclassifiedReceipt unclassifiedReceipt = this.unclassifiedReceipts.get(position);

            // Instantiating the last page triggers the next load. Example: with 10 receipts and an
            // offscreen limit of 3, reaching page 6 builds page 9 and requests more.
            if (position == unclassifiedReceipts.size() - 1) {
                provider.loadMoreReceipts();
            }

            int nextIndex = position + 1;
            if (nextIndex < unclassifiedReceipts.size()) {
                UnclassifiedReceipt nextReceipt = unclassifiedReceipts.get(nextIndex);
                // Warms Glide's cache for the following receipt, so that swiping shows it sooner.
                GlideApp.with(container.getContext()).load(nextReceipt.getImageUrl()).preload();
            }

            // Pages without a receipt or image URL are still added, but stay blank and cannot be
            // tapped.
            if (unclassifiedReceipt != null && unclassifiedReceipt.getImageUrl() != null) {
                if (this.listener != null) {
                    this.listener.loading();
                }

                item.setOnClickListener(v -> listener.receiptSelected());

                item.setReceipt(unclassifiedReceipt, listener);
            }
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return unclassifiedReceipts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the rule in instantiateItem, which returns the page view itself as the key.
            return view == object;
        }

        /**
         * Only NullPointerException is caught here; other exceptions from the base call still
         * propagate.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (NullPointerException e) {
                // A NullPointerException here is logged instead of crashing the app
                BriretoCrashLogger.INSTANCE.logException(e);
                Timber.e(e);
            }
        }

        /**
         * Keeps the given list itself rather than a copy. Because getItemPosition is not
         * overridden, pages that already exist keep their views, and only the count is re-read.
         */
        public void updateList(List<UnclassifiedReceipt> receipts) {
            unclassifiedReceipts = receipts;
            notifyDataSetChanged();
        }
    }
}
