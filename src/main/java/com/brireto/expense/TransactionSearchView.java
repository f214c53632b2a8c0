/*
 * Lists server transactions whose total matches a receipt and lets the user pick one, or go on
 * without one, to fill a smart match form. The constructor reads the total, a smart match JSON and
 * its index from the bundle, and fails fast if the total or index is missing. It then starts a
 * TransactionSearchManager request whose results pass through mListener into the adapter. Picking
 * a row, or entering a valid total, updates mSmartMatch, serializes it again and pushes a
 * SmartMatchFormVG with request code 107. Back press hands the index back with result code 0, and
 * onResult passes the form's result on to this view's caller.
 */
package com.brireto.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.ViewContainer;
import com.brireto.library.Utils;
import com.brireto.model.Page;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.Transaction;
import com.brireto.realm.User;
import com.brireto.server.API;
import com.brireto.ui.UnclassifiedDateBlock;

import io.realm.Realm;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionSearchView extends BaseContainedView {
    public static final String EXTRA_TOTAL = "com.brireto.EXTRA_TOTAL";

    RecyclerView mRecyclerView;

    TextView mTotalText;

    /**
     * Lets the user skip the transaction list and use the typed total instead. Text that is only
     * "$" or "," strips down to "", which the first parse rejects, so the invalid-format toast is
     * shown.
     */
    public void onCreateWithoutTransactionClicked(View v) {
        String totalString = mTotalText.getText().toString();
        if (totalString.isEmpty()) {
            Utils.toastIt(getContext(), R.string.prompt_enter_transaction_total);
            return;
        }

        // "$" and grouping commas are removed, so "$1,234.50" becomes "1234.50". This undoes the
        // US currency text set in the constructor.
        String noCurrencyString = totalString.replace("$", "").replace(",", "");
        try {
            // The parsed value is dropped; this only checks the text. The whole text must be a
            // number, so "12abc" is rejected.
            numberFormat.parse(noCurrencyString);
            ParsePosition position = new ParsePosition(0);
            numberFormat.parse(noCurrencyString, position);
            if (position.getIndex() != noCurrencyString.length()) {
                throw new ParseException(noCurrencyString, position.getIndex());
            }
        } catch (ParseException e) {
            Utils.toastIt(getContext(), R.string.prompt_total_invalid_format);
            return;
        }

        // The stripped text, such as "1234.50", is stored as the total, not the parsed number.
        mSmartMatch.setTotal(noCurrencyString);
        Bundle bundle = new Bundle();
        String smartBundleJson = API.getInstance().gson.toJson(SmartMatch.createHashMap(mSmartMatch));
        bundle.putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", smartBundleJson);
        bundle.putInt("index", mSmartMatchIndex);
        String token = getUserToken();
        // The form gets the JSON, token and index directly as constructor arguments.
        SmartMatchFormVG smartMatchForm = new SmartMatchFormVG(smartBundleJson, token, mSmartMatchIndex);
        // Uses request code 107, the same as the row-selection path, so both routes reach the form
        // the same way.
        getContainer().goTo(smartMatchForm, 107, BaseViewContainerActivity.pushPop);
    }

    /**
     * XML inflation constructor: it only calls super, so the layout, views, mSmartMatch and the
     * index stay unset.
     */
    public TransactionSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decoded from the bundle JSON, then changed in place with a total or a transaction before it
     * is serialized again for the form.
     */
    private SmartMatch mSmartMatch;
    /**
     * Comes from the caller's bundle and is never changed here; it is passed to the form and
     * returned on back press so the caller can tell which match this was.
     */
    private int mSmartMatchIndex;

    @SuppressWarnings("unchecked")
    public TransactionSearchView(Context context, ViewContainer container, Bundle bundle) {
        super(context, container, bundle);
        inflate(context, R.layout.classify_expense_transaction_list, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.transaction_search_list);
        mTotalText = (TextView) findViewById(R.id.transaction_search_total);
        findViewById(R.id.create_no_transaction).setOnClickListener(this::onCreateWithoutTransactionClicked);

        // Get the total from the bundle
        double total = getTotal(bundle);
        String smartBundleJson = bundle.getString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON");
        mSmartMatch = API.getInstance().gson.fromJson(smartBundleJson, SmartMatch.class);
        mSmartMatchIndex = bundle.getInt("index", -1);
        if (mSmartMatchIndex == -1) {
            throw new RuntimeException("Smart match index must be passed to " + this.getClass().getSimpleName());
        }

        // The manager starts its request in its constructor. The call is asynchronous, so its
        // buffer is still empty when the listener is set here, and the results arrive later
        // through mListener into the adapter set below.
        String token = getUserToken();
        new TransactionSearchManager(total, token).setTransactionSelectInterface(mListener);
        // A total of 1234.5 is shown as "$1,234.50".
        mTotalText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(total));

        // Configure RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(new TransactionSearchAdapter(mListener));
    }

    /**
     * Reads the current user from the container's Realm and returns its token string; the
     * constructor and both form-opening paths call it.
     */
    private String getUserToken() {
        Realm realm = container.getRealm();
        User user = User.getCurrent(realm);
        return User.tokenString(user);
    }

    /**
     * Forwards the form's result code and data unchanged to this view's own caller, then closes
     * with the pop animation.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
        getContainer().getContainerActivity().overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Uses the US number format, matching the US currency format used for display.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Field initializers run before the constructor body, so this is already set when it is passed
     * to the manager and the adapter.
     */
    private TransactionSearchInterface mListener = new TransactionSearchInterface() {
        @Override
        public void onTransactionSelected(Transaction transaction) {
            // The chosen transaction is written into the match, which is then serialized the same
            // way as in the no-transaction path.
            mSmartMatch.setTransaction(transaction);

            Bundle bundle = new Bundle();
            String smartBundleJson = API.getInstance().gson.toJson(SmartMatch.createHashMap(mSmartMatch));
            bundle.putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", smartBundleJson);
            bundle.putInt("index", mSmartMatchIndex);

            String token = getUserToken();
            SmartMatchFormVG filledMatch = new SmartMatchFormVG(smartBundleJson, token, mSmartMatchIndex);
            getContainer().goTo(
                    filledMatch,
                    107,
                    BaseViewContainerActivity.pushPop);
        }

        @Override
        public void onTransactionsRetrieved(List<Transaction> smartMatchUnclassifiedReceiptList) {
            // Each batch is added after the rows already shown; the adapter keeps its own list.
            getAdapter().addAll(smartMatchUnclassifiedReceiptList);
        }

        @Override
        public void onRequestError(String errorTag) {
            // Unknown tags are shown as they are
            String errorMsg = errorTag;
            // Maps known tags to localized text. The manager in this file only reports the network
            // tag.
            switch (errorTag) {
                case "com.brireto.NETWORK_ERROR":
                    errorMsg = getResources().getString(R.string.error_network_access_unavailable);
                    break;
                case "com.brireto.SERVER_ERROR":
                    errorMsg = getResources().getString(R.string.error_server);
                    break;
                case "com.brireto.UNKNOWN_ERROR":
                    errorMsg = getResources().getString(R.string.error_unknown);
                    break;
            }
            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Returns null until the constructor has set the adapter.
     */
    private TransactionSearchAdapter getAdapter() {
        return ((TransactionSearchAdapter) mRecyclerView.getAdapter());
    }

    /**
     * Holds the four views of one row_simple_transaction row so binding doesn't look them up
     * again.
     */
    public static class TransactionSearchViewHolder extends RecyclerView.ViewHolder {
        UnclassifiedDateBlock unclassifiedDateBlock;

        TextView descriptionText;

        TextView accountText;

        TextView totalText;

        TransactionSearchViewHolder(View itemView) {
            super(itemView);
            unclassifiedDateBlock = (UnclassifiedDateBlock) itemView.findViewById(R.id.row_transaction_date_block);
            descriptionText = (TextView) itemView.findViewById(R.id.row_transaction_description);
            accountText = (TextView) itemView.findViewById(R.id.row_transaction_account_number);
            totalText = (TextView) itemView.findViewById(R.id.row_transaction_total);
        }
    }

    /**
     * Keeps its own list, separate from the manager's buffer, and reports row clicks to the
     * listener.
     */
    private static class TransactionSearchAdapter extends RecyclerView.Adapter<TransactionSearchViewHolder> {
        List<Transaction> mTransactions = new ArrayList<Transaction>();
        TransactionSearchInterface mListener;

        TransactionSearchAdapter(TransactionSearchInterface transactionSelectInterface) {
            mListener = transactionSelectInterface;
        }

        /**
         * Notifies once per item, so adding 3 items to 2 rows reports inserts at positions 2, 3
         * and 4.
         */
        public void addAll(List<Transaction> smartMatchList) {
            for (Transaction sm : smartMatchList) {
                mTransactions.add(sm);
                notifyItemInserted(mTransactions.size() - 1);
            }

        }

        @Override
        public TransactionSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_simple_transaction, parent, false);
            return new TransactionSearchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TransactionSearchViewHolder holder, int position) {
            Transaction transaction = mTransactions.get(position);

            holder.unclassifiedDateBlock.set(transaction.getDate());
            holder.descriptionText.setText(transaction.getVendor());
            // Rows whose transaction has no account object show "Unknown".
            String accountNickname = transaction.getAccountObj() != null
                    ? transaction.getAccountObj().getAccountNickname()
                    : "Unknown";

            holder.accountText.setText(accountNickname);
            holder.totalText.setText(transaction.totalString());

            // The position is read when the click happens, not captured at bind time, so it stays
            // correct after later inserts.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onTransactionSelected(mTransactions.get(holder.getAdapterPosition()));
                }
            });
        }


        @Override
        public int getItemCount() {
            return mTransactions.size();
        }
    }

    /**
     * NaN is the getDouble default and stands for "not passed". A missing key throws, and so does
     * a NaN passed on purpose.
     */
    private double getTotal(Bundle bundle) {
        double total = bundle.getDouble(EXTRA_TOTAL, Double.NaN);
        if (Double.isNaN(total)) {
            throw new RuntimeException("Must pass total to " + this.getClass().getSimpleName());
        }
        return total;
    }

    @Override
    public void onDestroy() {
        // Clears this view's own reference; the adapter and the manager keep the references they
        // were given.
        mListener = null;
        super.onDestroy();
    }

    /**
     * Result code 0 plus the index tells the caller which match was left unchanged; it uses the
     * same pop animation as onResult.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("index", mSmartMatchIndex);
        setResult(0, intent);
        finish();
        getContainer().getContainerActivity().overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Fetches the transactions for one total once, in its constructor, and keeps every successful
     * batch in mTransactions so a listener attached later still receives them.
     */
    private static class TransactionSearchManager {
        private TransactionSearchInterface mListener;
        private double mTotal;
        private String mTokenString;
        private List<Transaction> mTransactions = new ArrayList<Transaction>();

        /**
         * The fields are assigned before getTransactions runs, because it reads mTotal and
         * mTokenString.
         */
        TransactionSearchManager(double total, String tokenString, TransactionSearchInterface listener) {
            this.mListener = listener;
            this.mTotal = total;
            this.mTokenString = tokenString;

            getTransactions();
        }

        TransactionSearchManager(double total, String tokenString) {
            this(total, tokenString, null);
        }

        private void getTransactions() {
            // Uses the US locale without grouping and at most two decimals, e.g. 1234.567 becomes
            // "1234.57", whatever the device locale.
            NumberFormat instance = NumberFormat.getInstance(Locale.US);
            instance.setGroupingUsed(false);
            instance.setMaximumFractionDigits(2);
            instance.setMaximumFractionDigits(2);
            String totalString = instance.format(mTotal);

            // Sends the token and the formatted total, for example "1234.57", to the find-by-total
            // endpoint.
            API.getInstance().apiService.findTransactionsForTotal(mTokenString, totalString).enqueue(new Callback<Page<Transaction>>() {
                @Override
                public void onResponse(Call<Page<Transaction>> call, Response<Page<Transaction>> response) {
                    if (response.isSuccessful()) {
                        // The batch is buffered even with no listener, so a later
                        // setTransactionSelectInterface can replay it.
                        mTransactions.addAll(response.body().getResults());
                        if (mListener != null) {
                            mListener.onTransactionsRetrieved(response.body().getResults());
                        }
                    } else {
                        // Any non-2xx reply is reported with the network tag. A failed call
                        // (onFailure) reports the same tag.
                        notifyListenerOfError("com.brireto.NETWORK_ERROR");
                    }
                }


                @Override
                public void onFailure(Call<Page<Transaction>> call, Throwable t) {
                    notifyListenerOfError("com.brireto.NETWORK_ERROR");
                }
            });
        }

        /**
         * Unlike results, errors are not buffered: one that arrives with no listener is dropped.
         */
        private void notifyListenerOfError(String error) {
            if (mListener != null) {
                mListener.onRequestError(error);
            }
        }

        /**
         * Replays the buffered results once; later responses go straight to the new listener, and
         * the buffer keeps growing.
         */
        void setTransactionSelectInterface(TransactionSearchInterface listener) {
            this.mListener = listener;

            // Feed listener what we have so far
            if (mTransactions.size() > 0) {
                mListener.onTransactionsRetrieved(mTransactions);
            }
        }
    }

    /**
     * Connects the parts: the adapter reports row picks, and the manager reports result batches
     * and error tags.
     */
    interface TransactionSearchInterface {
        void onTransactionSelected(Transaction smartMatch);

        void onTransactionsRetrieved(List<Transaction> smartMatchUnclassifiedReceiptList);

        void onRequestError(String error);
    }

}
