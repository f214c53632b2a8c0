/*
 * Realm storage for incomes: it lists rows not flagged deleted and gives unsaved incomes negative
 * local ids through the base class.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Constants;
import com.brireto.realm.Income;

import io.realm.Realm;
import io.realm.RealmResults;

public class IncomeRealmStorage extends BaseRealmStorage<Income> {

    public IncomeRealmStorage(Realm realm) {
        super(realm);
    }

    @Override
    public long getId(Income income) {
        return income.getId();
    }

    @Override
    protected RealmResults<Income> getDefaultRealmResults() {
        // This query sets what count, getItems, positional access and the observable see.
        return realm.where(Income.class).notEqualTo("flags", Constants.FLAG_DELETED).findAll();
    }

    @Override
    protected Class<Income> getItemClass() {
        return Income.class;
    }

    @Override
    protected void setLocalId(Income income) {
        income.setId(getNewLocalId());
    }
}
