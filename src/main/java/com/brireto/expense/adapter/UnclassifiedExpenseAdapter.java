package com.brireto.expense.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.brireto.R;
import com.brireto.datamanagers.BusinessDataManager;
import com.brireto.expense.ClassifyExpenseView;
import com.brireto.expense.UnclassifiedExpenseManager;
import com.brireto.model.ClassifiableExpense;
import com.brireto.realm.Business;
import com.brireto.realm.Transaction;
import com.brireto.ui.recyclerview.ClassifiableTouchHelperAdapter;

import java.util.List;

import timber.log.Timber;

public class UnclassifiedExpenseAdapter extends RecyclerView.Adapter<UnclassifiedExpenseAdapter.ExpenseViewHolder>
        implements ClassifiableTouchHelperAdapter<ClassifiableExpense> {

    private List<ClassifiableExpense> expenses;
    private UnclassifiedExpenseManager mViewManager;
    private UnclassifiedExpenseManager.UnclassifiedExpenseListener listener;
    private String personalDescription = "";
    private final Business charity;
    private final Business medical;
    private BusinessDataManager businessDataManager;

    public UnclassifiedExpenseAdapter(List<ClassifiableExpense> expenses,
                                      UnclassifiedExpenseManager mViewManager,
                                      BusinessDataManager businessDataManager,
                                      UnclassifiedExpenseManager.UnclassifiedExpenseListener listener,
                                      Business charity,
                                      Business medical) {
        this.expenses = expenses;
        this.mViewManager = mViewManager;
        this.listener = listener;
        this.charity = charity;
        this.medical = medical;
        this.businessDataManager = businessDataManager;
    }

    @Override
    public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_unclassified_expense, parent, false);
        // The label is read once from the first inflated view's resources, since the adapter holds
        // no Context. Both saveAsPersonal overloads write it as the description.
        if (personalDescription.isEmpty()) {
            personalDescription = view.getResources().getString(R.string.label_personal);
        }
        return new ExpenseViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ExpenseViewHolder holder, int position) {
        // Binding the last row is the signal to load more items.
        if (position == expenses.size() - 1) {
            mViewManager.hasMore();
        }
        ClassifiableExpense expense = expenses.get(position);
        Transaction targetTransaction = expense.getSmartMatch().getTransaction();
        if (targetTransaction != null && targetTransaction.getId() == 14723669L) {
            Timber.d("Target Transaction: vendor " + targetTransaction.getVendor() + " total " + targetTransaction.getTotal());
        }
        // The tag holds the smart match so code holding only the view can reach it.
        holder.itemView.setTag(expense.getSmartMatch());
        holder.classifyExpenseView.updateView(expense, mViewManager.isUSA, false, true);
        holder.classifyExpenseView.hideDividers();

        // Listeners are set on every bind because holders are recycled. Each lambda captures the
        // expense for this position.
        holder.classifyExpenseView.charityButton.setOnClickListener(v -> {
            saveAsPersonal(expense, charity);
        });
        holder.classifyExpenseView.medicalButton.setOnClickListener(v -> {
            saveAsPersonal(expense, medical);
        });
        // Personal keeps the expense's own business. Charity and medical replace it with the
        // business passed to the constructor.
        holder.classifyExpenseView.personalButton.setOnClickListener(v -> {
            saveAsPersonal(expense, expense.getBusiness());
        });
        holder.classifyExpenseView.businessButton.setOnClickListener(v -> {
            // An incomplete expense opens the editor instead of being saved as business.
            if (expense.isComplete()) {
                saveAsBusiness(expense);
            } else {
                requestEdit(expense);
            }
        });

        holder.classifyExpenseView.deleteBottomButton.setOnClickListener(v -> mViewManager.deleteItem(expense));

        // Reset rotation so a recycled view does not keep a leftover rotation.
        holder.itemView.setRotationY(0f);
    }

    public List<ClassifiableExpense> getExpenses() {
        // Returns the adapter's own list, which updateList clears and refills in place.
        return expenses;
    }

    @Override
    public int getItemCount() {
        return expenses.size();
    }

    static class ExpenseViewHolder extends RecyclerView.ViewHolder {
        ClassifyExpenseView classifyExpenseView;

        ExpenseViewHolder(View view, ClassifyExpenseView.ClassifyExpenseViewListener listener) {
            super(view);
            classifyExpenseView = view.findViewById(R.id.classify_expense_view);
            classifyExpenseView.setClassifyExpenseListener(listener);
        }
    }

    public void updateList(List<ClassifiableExpense> newExpenses) {
        // The diff must be computed before the list is changed, because the callback reads the old
        // list through the same reference.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ClassifiableExpenseDiff(newExpenses, expenses));
        // Contents are replaced in place, so the list given to the constructor changes too.
        expenses.clear();
        expenses.addAll(newExpenses);
        diffResult.dispatchUpdatesTo(this);
    }

    public int getIndex(ClassifiableExpense expense) {
        // Returns -1 when the expense is not in the list.
        return expenses.indexOf(expense);
    }

    @Override
    public void saveAsBusiness(ClassifiableExpense expense) {
        mViewManager.saveAsBusiness(expense);
    }

    @Override
    public void saveAsPersonal(ClassifiableExpense expense, Business business) {
        expense.setBusiness(business);
        expense.setDescription(personalDescription);
        mViewManager.saveAsPersonal(expense);
    }

    @Override
    public void saveAsPersonal(ClassifiableExpense expense) {
        expense.setDescription(personalDescription);
        mViewManager.saveAsPersonal(expense);
    }

    @Override
    public void requestEdit(ClassifiableExpense expense) {
        if (listener != null) {
            listener.editClassifiable(expense);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Reordering is not supported; every move is refused.
        return false;
    }

    public static class ClassifiableExpenseDiff extends DiffUtil.Callback {
        private List<ClassifiableExpense> newList;
        private List<ClassifiableExpense> oldList;

        public ClassifiableExpenseDiff(List<ClassifiableExpense> newList, List<ClassifiableExpense> oldList) {
            this.newList = newList;
            this.oldList = oldList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            ClassifiableExpense oldExpense = oldList.get(oldItemPosition);
            ClassifiableExpense newExpense = newList.get(newItemPosition);
            // Rows are the same item when their smart match ids match, even if other fields
            // changed.
            return oldExpense.getSmartMatch().getId() == newExpense.getSmartMatch().getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).getSmartMatch().sameContents(newList.get(newItemPosition).getSmartMatch());
        }
    }

    @Override
    public ClassifiableExpense getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        try {
            return expenses.get(position);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }
}
