/*
 * Realm storage for businesses: it lists only rows not flagged deleted, and unsaved businesses get
 * the base class's negative local ids.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Business;
import com.brireto.realm.Constants;

import io.realm.Realm;
import io.realm.RealmResults;

public class BusinessRealmStorage extends BaseRealmStorage<Business> {
    public BusinessRealmStorage(Realm realm) {
        super(realm);
    }

    @Override
    public long getId(Business business) {
        return business.getId();
    }

    @Override
    protected RealmResults<Business> getDefaultRealmResults() {
        // Rows flagged deleted stay in the database but are left out of the list, count,
        // positional access and observable.
        return realm.where(Business.class).notEqualTo("flags", Constants.FLAG_DELETED).findAll();
    }

    @Override
    protected Class<Business> getItemClass() {
        return Business.class;
    }

    @Override
    protected void setLocalId(Business business) {
        business.setId(getNewLocalId());
    }
}
