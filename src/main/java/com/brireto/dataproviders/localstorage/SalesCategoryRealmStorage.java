/*
 * Realm storage for sales categories that lists rows not flagged deleted and hands unsaved
 * categories negative local ids taken from the base class.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Constants;
import com.brireto.realm.SalesCategory;

import io.realm.Realm;
import io.realm.RealmResults;

public class SalesCategoryRealmStorage extends BaseRealmStorage<SalesCategory> {
    public SalesCategoryRealmStorage(Realm realm) {
        super(realm);
    }

    @Override
    public long getId(SalesCategory cat) {
        return cat.getId();
    }

    @Override
    protected RealmResults<SalesCategory> getDefaultRealmResults() {
        return realm.where(SalesCategory.class).notEqualTo("flags", Constants.FLAG_DELETED).findAll();
    }

    @Override
    protected Class<SalesCategory> getItemClass() {
        return SalesCategory.class;
    }

    @Override
    protected void setLocalId(SalesCategory salesCategory) {
        // Called from createOrUpdate when the id is 0; the new id is one below the lowest negative
        // id in the table.
        salesCategory.setId(getNewLocalId());
    }
}
