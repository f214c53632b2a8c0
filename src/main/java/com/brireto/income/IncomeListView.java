/*
 * A list of incomes shown in a view container, with a loading footer and paging driven by
 * scrolling. IncomeDataManager supplies the list that the adapter binds to. Reaching the end of
 * the list asks the manager for another page. The footer is hidden once no more pages are
 * available: this is checked at construction and again on every event from the shared paged-data
 * observable, which is subscribed only while the view is attached. Tapping a row opens the income
 * form for that income. A long press asks for confirmation and then deletes the income. The add
 * button supplied to the tab header opens a new form.
 */
package com.brireto.income;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brireto.R;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.BriretoVGActivity;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.TopTabContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.BasePagedDataManager;
import com.brireto.datamanagers.IncomeDataManager;
import com.brireto.income.adapter.IncomeAdapter;
import com.brireto.realm.Income;
import com.brireto.ui.BackgroundForStatus;
import com.brireto.ui.ConfirmationDialog;
import com.brireto.ui.ListItemClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class IncomeListView extends TitledContainedView implements AbsListView.OnScrollListener, TopTabContainedView.ExternalActionButtons {

    public final static String KEY_UNCLASSIFIED = "com.brireto.income.KEY_UNCLASSIFIED";
    /**
     * Every row tap and long press is passed to each listener here in turn. The constructor
     * registers the view's own listener, and onDestroy empties the list.
     */
    List<ListItemClickListener<Income>> itemClickListeners = new ArrayList<>();
    private IncomeDataManager mDataManager;
    private IncomeAdapter mAdapter;
    private View mLoadingFooter;
    ListView listView;

    private ActionListener<Void> deleteActionListener = new ActionListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {

        }

        @Override
        public void onError(String message, int errorCode) {
            Toast.makeText(getContext(), errorCode, Toast.LENGTH_LONG).show();
        }
    };


    private ListItemClickListener<Income> itemClickListener = new ListItemClickListener<Income>() {
        @Override
        public void onItemClicked(Income item, int position) {
            BriretoVGActivity.Companion.getVgStack();
            // Passing the income's id opens the form on that income, while the add button passes
            // 0L.
            getContainer().goTo(new IncomeFormVG(item.getId()), BaseViewContainerActivity.slideUpDown);
        }

        @Override
        public void onItemLongClicked(final Income item, int position) {
            new ConfirmationDialog(IncomeListView.this,
                    getResources().getString(R.string.label_confirm),
                    getResources().getString(R.string.prompt_confirm_delete),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The income may have been deleted or invalidated while the dialog was
                            // open, so a Realm object that is no longer valid is skipped.
                            if (RealmObject.isValid(item))
                                mDataManager.delete(item, deleteActionListener);
                        }
                    }).show();
        }
    };

    /**
     * Only the container constructor below inflates and wires the list; this one sets up none of
     * it.
     */
    public IncomeListView(Context context, AttributeSet as) {
        super(context, as);
    }

    public IncomeListView(Context context, ViewContainer container, Bundle args) {
        super(context, container, args);

        inflate(getContext(), R.layout.list_income, this);
        listView = (ListView) findViewById(R.id.income_list);
        // Registers the attach listener before the view can be attached, so the first attach
        // already subscribes.
        setupAttacheListener();
        itemClickListeners.add(itemClickListener);

        // The manager shares the container's Realm, the same one the adapter is bound with below.
        mDataManager = new IncomeDataManager(getContext(), getContainer().getRealm());
        mLoadingFooter = inflate(getContext(), R.layout.row_loading, null);
        // The footer is added before setAdapter further down.
        listView.addFooterView(mLoadingFooter);
        // If the first page is already everything, the footer is never shown.
        if (!mDataManager.morePagesAvailable())
            mLoadingFooter.setVisibility(GONE);

        mAdapter = new IncomeAdapter(getContext()) {
            @Override
            protected View getItemView(final Income item, View convertView, ViewGroup parent, final int position) {
                View view = super.getItemView(item, convertView, parent, position);

                view.findViewById(R.id.expense_layout).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is looked up at click time from the position captured when the
                        // row was bound, so a position with no item is ignored.
                        final Income item = (Income) getItem(position);
                        if (item == null)
                            return;

                        for (ListItemClickListener<Income> listener : itemClickListeners) {
                            listener.onItemClicked(item, position);
                        }
                    }
                });

                view.findViewById(R.id.expense_layout).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Income item = (Income) getItem(position);
                        if (item == null)
                            return false;

                        for (ListItemClickListener<Income> listener : itemClickListeners) {
                            listener.onItemLongClicked(item, position);
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
                BackgroundForStatus.apply(view, item);
                return view;
            }
        };
        // refresh() repeats this binding with a Realm passed in by the caller.
        mAdapter.bindResults(mDataManager.getList(), getContainer().getRealm());

        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onDestroy() {
        // After destroy, rows still on screen notify no listener and cannot start a delete.
        deleteActionListener = null;
        itemClickListener = null;
        itemClickListeners.clear();
        super.onDestroy();
    }

    /**
     * Set only while attached; the attach and detach handlers below create and dispose it.
     */
    Disposable pagedDataEventDisposable = null;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private void setupAttacheListener() {
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Disposes any earlier subscription, so a repeated attach does not leave two
                // subscribers.
                if (pagedDataEventDisposable != null)
                    pagedDataEventDisposable.dispose();
                // Events are moved to the main thread because the handler changes the footer's
                // visibility.
                pagedDataEventDisposable = BasePagedDataManager.pagedDataObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(IncomeListView.this::onPagedDataEvent);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                pagedDataEventDisposable.dispose();
                pagedDataEventDisposable = null;
            }
        });
    }

    public void refresh(Realm realm) {
        mAdapter.bindResults(mDataManager.getList(), realm);
    }


    /**
     * Every event, whatever its content, only rechecks whether more pages exist; this class hides
     * the footer but never shows it again.
     */
    public void onPagedDataEvent(BasePagedDataManager.PagedDataEvent event) {
        if (!mDataManager.morePagesAvailable()) {
            mLoadingFooter.setVisibility(GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // totalCount includes the footer row, so this holds once the footer is on screen; for
        // example, 10 + 5 >= 15.
        boolean loadMore = firstVisible + visibleCount >= totalCount;

        // onScroll fires many times during one fling, and isPulling keeps a request that is
        // already running from being repeated.
        if (loadMore && mDataManager.morePagesAvailable() && !mDataManager.isPulling()) {
            Timber.d("IncomesView Pulling...");
            mDataManager.pullMore();
        }
    }

    @Override
    public void makeActionButtons(FrameLayout buttonHolder) {
        // With a parent given, inflate returns buttonHolder itself, so the button is found inside
        // the holder and its params are FrameLayout params.
        View root = View.inflate(buttonHolder.getContext(), R.layout.view_add, buttonHolder);

        View button = root.findViewById(R.id.add);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BriretoVGActivity.Companion.getVgStack();
                // An id of 0L opens the form for a new income.
                getContainer().goTo(new IncomeFormVG(0L), BaseViewContainerActivity.slideUpDown);
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.label_incomes;
    }

}
