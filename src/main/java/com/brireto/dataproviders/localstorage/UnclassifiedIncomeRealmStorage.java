/*
 * Realm storage for unclassified income transactions. The list holds rows that are neither deleted
 * nor dirty, with a total of at least zero, newest post date first. Bulk inserts keep business and
 * sales category ids already stored for the same transaction when the incoming copy leaves them at
 * 0, then hand off to the base class's asynchronous write.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Constants;
import com.brireto.realm.IncomeTransaction;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class UnclassifiedIncomeRealmStorage extends BaseRealmStorage<IncomeTransaction> {


    public UnclassifiedIncomeRealmStorage(Realm realm) {
        super(realm);
    }

    @Override
    protected RealmResults<IncomeTransaction> getDefaultRealmResults() {
        // Dirty rows are left out, so a transaction with pending local changes drops out of the
        // list and count until its flag changes.
        return realm.where(IncomeTransaction.class)
                .notEqualTo("flags", Constants.FLAG_DELETED)
                .notEqualTo("flags", Constants.FLAG_DIRTY)
                .greaterThanOrEqualTo("total", 0.0d)
                .findAll().sort("postDate", Sort.DESCENDING);
    }

    @Override
    //Preserve any manually-selected business / category assignments the user may have made for income transactions.
    public void addItems(List<IncomeTransaction> transactions) {
        for (IncomeTransaction t : transactions) {
            IncomeTransaction existing = getItem(t.getId());
            if (existing == null) continue;
            // Only a zero incoming id is filled in: incoming 0 with stored 12 becomes 12, while
            // incoming 5 with stored 12 stays 5.
            if (t.getBusinessId() == 0 && existing.getBusinessId() != 0) {
                t.setBusinessId(existing.getBusinessId());
            }
            if (t.getSalesCatId() == 0 && existing.getSalesCatId() != 0) {
                t.setSalesCatId(existing.getSalesCatId());
            }
        }
        super.addItems(transactions);
    }

    @Override
    protected Class<IncomeTransaction> getItemClass() {
        return IncomeTransaction.class;
    }

    @Override
    public long getId(IncomeTransaction incomeTransaction) {
        return incomeTransaction.getId();
    }

    @Override
    public void setLocalId(IncomeTransaction incomeTransaction) {
        incomeTransaction.setId(getNewLocalId());
    }
}
