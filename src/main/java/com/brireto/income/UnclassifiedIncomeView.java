/*
 * Lists bank transactions not yet classified as income. They are paged from the server by an
 * UnclassifiedIncomePagedProvider backed by Realm storage, starting from a page restored from
 * preferences. The provider's list observable refills the ArrayAdapter on the main thread, and
 * when a scroll comes to rest at the end, the view asks for more. A tap opens the income form
 * modally and onResult then removes the transaction; a long press classifies it in place through
 * classify, filling defaults first. Provider errors become toasts, and onDestroy ends the list
 * subscription.
 */
package com.brireto.income;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.dataproviders.BasePagedProvider;
import com.brireto.dataproviders.ServerPagedEnumeratorImpl;
import com.brireto.dataproviders.UnclassifiedIncomePagedProvider;
import com.brireto.dataproviders.localstorage.IncomeRealmStorage;
import com.brireto.dataproviders.localstorage.UnclassifiedIncomeRealmStorage;
import com.brireto.misc.PageType;
import com.brireto.model.Page;
import com.brireto.realm.IncomeTransaction;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.server.API;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

/**
 * Bank transactions not yet classified as income. A tap opens NewIncomeFormView with the
 * transaction, and the saved income's transaction is then hidden; a long press classifies it at
 * once (classify-income) with its business and sales category, or the defaults.
 */
public class UnclassifiedIncomeView extends TitledContainedView implements AbsListView.OnScrollListener {

    private static final int REQUEST_CLASSIFY = 105;
    /**
     * Preferences key under which the paging position is read when the view is built.
     */
    private static final String PAGE_KEY = "com.brireto.unclassified_income.page";
    private UnclassifiedIncomePagedProvider provider;
    private ArrayAdapter<IncomeTransaction> adapter;
    private Disposable listDisposable;

    public UnclassifiedIncomeView(Context context, AttributeSet as) {
        super(context, as);
    }

    public UnclassifiedIncomeView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);
        Realm realm = container.getRealm();
        final String token = User.tokenString(User.getCurrent(realm));
        Page<IncomeTransaction> page = Page.getPageFromPrefs(context, PAGE_KEY, PageType.UNCLASSIFIED_INCOME);
        provider = new UnclassifiedIncomePagedProvider(new UnclassifiedIncomeRealmStorage(realm),
                new IncomeRealmStorage(realm), API.getInstance().apiService, token, page);
        // Always requests the first page of unclassified income with the same token, whatever page
        // was restored.
        provider.transactionsCount = new ServerPagedEnumeratorImpl<IncomeTransaction>(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("page", 1);
            return API.getInstance().apiService.getUnclassifiedIncome(token, params);
        }, BriretoApplication.getConfig(context));
        provider.setProviderListener(providerListener);

        ListView listView = new ListView(context);
        addView(listView);
        adapter = new ArrayAdapter<IncomeTransaction>(context, R.layout.row_expense) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given; its views are looked up with
                // findViewById every time, since no holder is kept.
                View view = convertView != null ? convertView : inflate(getContext(), R.layout.row_expense, null);
                IncomeTransaction t = getItem(position);
                // Every row gets the business color, and the category slot shows the client.
                view.findViewById(R.id.row_expense_color).setBackgroundColor(getResources().getColor(R.color.businessColor));
                ((TextView) view.findViewById(R.id.row_expense_day)).setText(DateFormat.format("dd", t.getDate()));
                ((TextView) view.findViewById(R.id.row_expense_total)).setText(t.totalString());
                ((TextView) view.findViewById(R.id.row_expense_description)).setText(t.getDescription());
                ((TextView) view.findViewById(R.id.row_expense_category)).setText(t.getClient());
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            // The tapped transaction goes to the form as a Parcelable, and onResult reads it back
            // under the same key.
            bundle.putParcelable("transaction", adapter.getItem(position));
            getContainer().goToModal(NewIncomeFormView.class, REQUEST_CLASSIFY, bundle);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true consumes the long press.
            classify(realm, adapter.getItem(position).getId());
            return true;
        });

        listDisposable = provider.getListObs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showList);
        showList(provider.getItems());
    }

    private void showList(List<IncomeTransaction> list) {
        // Cleared and refilled on each emission, so the adapter mirrors the provider's latest
        // list.
        adapter.clear();
        adapter.addAll(list);
    }

    /**
     * Sends the transaction to classify-income; a missing business or sales category is filled
     * with the default business and the first sales category.
     */
    private void classify(Realm realm, long id) {
        IncomeTransaction t = provider.getItem(id);
        // The default business is applied only when the transaction has none (id 0) and a default
        // exists.
        if (t.getBusinessId() == 0 && Variables.getLive(realm).getDefault_business() != null) {
            provider.setBusiness(Variables.getLive(realm).getDefault_business().getId(), id);
        }
        // No sort is applied, so this is whichever sales category Realm returns first.
        SalesCategory category = realm.where(SalesCategory.class).findFirst();
        // Re-read after setBusiness so the category check sees the provider's current item.
        if (provider.getItem(id).getSalesCatId() == 0 && category != null) {
            provider.setCategory(category.getId(), id);
        }
        // Re-read again so isComplete judges the item with both defaults applied; if it is still
        // incomplete, a toast shows and nothing is sent.
        t = provider.getItem(id);
        if (!t.isComplete()) {
            Toast.makeText(getContext(), R.string.validation_category_empty, Toast.LENGTH_LONG).show();
            return;
        }
        provider.saveItem(id, t);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CLASSIFY && resultCode == Activity.RESULT_OK && data != null) {
            IncomeTransaction t = data.getParcelableExtra("transaction");
            // Looked up by id in the provider, so a transaction no longer held there is ignored.
            IncomeTransaction stored = t == null ? null : provider.getItem(t.getId());
            // The income now exists, so the transaction is hidden on the server.
            if (stored != null) provider.deleteItem(stored.getId(), stored);
        }
    }

    /**
     * Asks for the next page once a scroll comes to rest on the last row.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // For example, with 20 rows the request fires when the scroll stops with position 19 or
        // later visible.
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= adapter.getCount() - 1) {
            provider.hasMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
    }

    @Override
    public void onDestroy() {
        listDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public int getTitle() {
        return R.string.label_classify;
    }

    private final BasePagedProvider.PagedProviderListener providerListener = new BasePagedProvider.PagedProviderListenerAdapter() {
        @Override
        public void savePage(Page page, String errorLogMessage) {
        }

        @Override
        public void onNetworkFailure() {
            Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBadRequest(Response<?> response, String errorLogMessage) {
            // The toast text is errorLogMessage itself, not a message parsed from the response.
            Toast.makeText(getContext(), errorLogMessage, Toast.LENGTH_LONG).show();
        }
    };
}
