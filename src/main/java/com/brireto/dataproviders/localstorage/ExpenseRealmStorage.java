/*
 * Realm storage for expenses that lists rows not flagged deleted and, unlike its siblings, never
 * assigns a negative local id.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Constants;
import com.brireto.realm.Expense;

import io.realm.Realm;
import io.realm.RealmResults;

public class ExpenseRealmStorage extends BaseRealmStorage<Expense> {

    public ExpenseRealmStorage(Realm realm) {
        super(realm);
    }

    @Override
    protected RealmResults<Expense> getDefaultRealmResults() {
        return realm.where(Expense.class).notEqualTo("flags", Constants.FLAG_DELETED).findAll();
    }

    @Override
    protected Class<Expense> getItemClass() {
        return Expense.class;
    }

    @Override
    public long getId(Expense expense) {
        return expense.getId();
    }

    @Override
    public void setLocalId(Expense expense) {
        // createOrUpdate calls this only when the id is 0, and the override below sets it to 0
        // again, so an unsaved expense is written under primary key 0.
        expense.setId(getNewLocalId());
    }

    @Override
    //Expenses don't get local ids; the id stays 0.
    public long getNewLocalId() {
        return 0;
    }
}
