/*
 * Lists the user's classified expenses in a RecyclerView, each row showing day, category,
 * description, total and a personal or business colour, with a header on the first row of each
 * month giving that month's total. Month sections come from ExpenseListManager and are rebuilt by
 * a Realm change listener, which also redraws the whole list because the adapter is created with
 * auto-update off. Tapping a row opens the expense form, long-pressing asks for confirmation and
 * deletes through the data manager, and binding the last row asks the data manager for another
 * page when one exists.
 */
package com.brireto.expense;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brireto.R;
import com.brireto.baseui.BaseViewContainerActivity;
import com.brireto.baseui.TitledContainedView;
import com.brireto.baseui.TopTabContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.datamanagers.ActionListener;
import com.brireto.datamanagers.ExpenseDataManager;
import com.brireto.realm.Expense;
import com.brireto.realm.User;
import com.brireto.ui.ConfirmationDialog;

import io.realm.OrderedRealmCollection;
import io.realm.RealmChangeListener;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ExpensesView extends TitledContainedView implements TopTabContainedView.ExternalActionButtons {

    public static final String KEY_UNCLASSIFIED = "com.brireto.KEY_UNCLASSIFIED";
    RecyclerView recyclerView;
    private ExpenseDataManager expenseDataManager;
    private ExpenseListManager expenseManager;
    /**
     * Bridges row events to navigation and deletion: a selection opens the form for that expense's
     * id, the add action opens it with id 0, and a delete first shows a confirmation dialog.
     */
    private ExpensesViewInterface listener = new ExpensesViewInterface() {
        @Override
        public void onItemSelected(Expense expense) {
            goToExpenseForm(expense.getId());
        }

        @Override
        public void onDelete(final Expense item) {
            new ConfirmationDialog(getContext(), R.string.label_confirm, R.string.prompt_confirm_delete, new Runnable() {
                @Override
                public void run() {
                    // The DeleteActionListener holds the context weakly, so an error that arrives
                    // after the context is collected is dropped instead of showing a toast.
                    expenseDataManager.delete(item, new DeleteActionListener(getContext()));
                }
            }).show();
        }

        @Override
        public void onAddClicked() {
            goToExpenseForm(0);
        }
    };
    private String token;
    private RealmResults<Expense> expenseList;
    private RealmChangeListener<RealmResults<Expense>> listChangeListener;

    /**
     * This constructor only inflates the layout; no adapter, data manager, token or change
     * listener is set up.
     */
    public ExpensesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.expenses_list, this);
    }

    public ExpensesView(Context context, ViewContainer viewContainer, Bundle arguments) {
        super(context, viewContainer, arguments);
        // The user's token is read once here and passed to every expense form opened from this
        // list.
        token = User.tokenString(User.getCurrent(viewContainer.getRealm()));
        inflate(context, R.layout.expenses_list, this);
        recyclerView = findViewById(R.id.expenses_list);
        expenseDataManager = new ExpenseDataManager(this);
        final RealmResults<Expense> list = expenseDataManager.getList();
        expenseManager = new ExpenseListManager(list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Auto-update is false, so Realm changes reach the list only through listChangeListener
        // below.
        ExpensesAdapter expensesAdapter =
                new ExpensesAdapter(getContext(), list, false, expenseManager, expenseDataManager);
        expenseList = list;
        listChangeListener = new RealmChangeListener<RealmResults<Expense>>() {
            @Override
            public void onChange(RealmResults<Expense> expenses) {
                ExpensesAdapter adapter = (ExpensesAdapter) recyclerView.getAdapter();
                adapter.updateSections(expenses);
                adapter.notifyDataSetChanged();
            }
        };
        // Registered on the same results the adapter shows; onDestroy removes it.
        list.addChangeListener(listChangeListener);
        expensesAdapter.setOnItemSelectedListener(listener);
        recyclerView.setAdapter(expensesAdapter);
    }

    /**
     * Id 0 opens the form for a new expense, as onAddClicked does; the form slides up.
     */
    private void goToExpenseForm(long id) {
        getContainer().goTo(new ExpenseFormVG(id, token), BaseViewContainerActivity.slideUpDown);
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops change callbacks from reaching the RecyclerView of a
        // destroyed view.
        if (expenseList != null && listChangeListener != null) {
            expenseList.removeChangeListener(listChangeListener);
        }
        listener = null;
        super.onDestroy();
    }

    @Override
    public void makeActionButtons(FrameLayout frameLayout) {
        ExpenseListAddButtonDelegate.INSTANCE.makeActionButtons(getContainer(), frameLayout);
    }

    @Override
    public int getTitle() {
        return R.string.label_expenses;
    }

    public interface ExpensesViewInterface {

        void onAddClicked();

        void onItemSelected(Expense expense);

        void onDelete(Expense item);
    }

    private static class ExpensesAdapter extends RealmRecyclerViewAdapter<Expense, ExpenseViewHolder> {
        /**
         * The day prints two digits, so day 7 shows as "07", headers show a short month name and
         * four-digit year, and amounts always use US dollars, so 12.5 shows as "$12.50".
         */
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat headerDateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
        GregorianCalendar calendar = new GregorianCalendar();
        private ExpensesViewInterface itemSelectedListener;
        private ArrayMap<Date, ExpenseListManager.ExpenseListSection> sectionMap;
        private ExpenseListManager expenseListManager;
        private ExpenseDataManager expenseDataManager;

        public ExpensesAdapter(Context context, OrderedRealmCollection<Expense> data, boolean autoUpdate,
                               ExpenseListManager expenseListManager, ExpenseDataManager expenseDataManager) {
            super(data, autoUpdate);
            this.expenseListManager = expenseListManager;
            this.sectionMap = expenseListManager.getSections();
            this.expenseDataManager = expenseDataManager;
        }

        public void setOnItemSelectedListener(ExpensesViewInterface listener) {
            this.itemSelectedListener = listener;
        }

        /**
         * Replaces the manager's sections and keeps this copy of the map in step with them.
         */
        public void updateSections(OrderedRealmCollection<Expense> expenses) {
            sectionMap = expenseListManager.updateSections(expenses);
        }

        @Override
        public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_expense, parent, false);

            return new ExpenseViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ExpenseViewHolder holder, int position) {
            Expense data = getItem(position);
            if (data != null) {
                calendar.setTime(Expense.getDate(data));
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);

                // The tag stores the bound position for the click listeners below, which look the
                // item up again at click time instead of keeping the bound object.
                holder.expenseLayout.setTag(position);

                ExpenseListManager.ExpenseListSection section = expenseListManager.getSectionForMonth(year, month);
                if (section != null && section.getIndex() == position) {
                    holder.sectionLayout.setVisibility(View.VISIBLE);
                    holder.headerLeftText.setText(headerDateFormat.format(section.getDate()));
                    holder.headerRightText.setText(numberFormat.format(section.getTotal()));
                } else {
                    holder.sectionLayout.setVisibility(View.GONE);
                }

                int color =
                        data.isPersonal() ? R.color.personalColor : R.color.businessColor;

                holder.colorView.setBackgroundResource(color);
                holder.dayText.setText(dayFormat.format(Expense.getDate(data)));
                holder.totalText.setText(numberFormat.format(data.getTotal()));
                holder.descriptionText.setText(data.getDescription());
                holder.expenseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        if (getItem(index) != null && itemSelectedListener != null) {
                            itemSelectedListener.onItemSelected(getItem(index));
                        }
                    }
                });

                holder.expenseLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int index = (int) v.getTag();
                        deleteExpense(index);
                        return true;
                    }
                });

                // Expenses without a category object show the uncategorized label.
                String categoryText = data.getCategory_obj() != null
                        ? data.getCategory_obj().getName() :
                        holder.itemView.getResources().getString(R.string.uncategorized);
                holder.categoryText.setText(categoryText);

                //check if its the last item in the list
                if (getItemCount() - 1 == position && expenseDataManager.morePagesAvailable()) {
                    expenseDataManager.pullMore();
                }
            }
        }

        /**
         * Does nothing when the position no longer has an item or no listener is set.
         */
        private void deleteExpense(int index) {
            Expense expense = getItem(index);
            if (expense != null && itemSelectedListener != null) {
                itemSelectedListener.onDelete(expense);
            }
        }
    }

    public static class ExpenseViewHolder extends RecyclerView.ViewHolder {
        TextView dayText,
                categoryText;

        View colorView;
        TextView descriptionText, totalText;
        LinearLayout expenseLayout;
        RelativeLayout sectionLayout;
        TextView headerLeftText, headerRightText;

        /**
         * Looks up every row view once per holder so that binding does not repeat the lookups.
         */
        public ExpenseViewHolder(View itemView) {
            super(itemView);
            expenseLayout = itemView.findViewById(R.id.expense_layout);
            dayText = itemView.findViewById(R.id.row_expense_day);
            colorView = itemView.findViewById(R.id.row_expense_color);
            categoryText = itemView.findViewById(R.id.row_expense_category);
            descriptionText = itemView.findViewById(R.id.row_expense_description);
            totalText = itemView.findViewById(R.id.row_expense_total);
            sectionLayout = itemView.findViewById(R.id.row_expense_section_header);
            headerLeftText = (TextView) itemView.findViewById(R.id.two_part_header_left);
            headerRightText = (TextView) itemView.findViewById(R.id.two_part_header_right);
        }
    }

    /**
     * Deletion success needs no action here; only errors are reported, as a toast with the given
     * string resource.
     */
    private static class DeleteActionListener implements ActionListener<Void> {
        private WeakReference<Context> contextRef;

        DeleteActionListener(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onError(String realmError, int stringId) {
            if (contextRef.get() != null) {
                Toast.makeText(contextRef.get(), stringId, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSuccess(Void result) {
            //expense has been deleted
        }
    }

}
