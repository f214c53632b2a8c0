/*
 * Realm storage for smart matches. Its list holds rows not flagged deleted, newest first. Bulk
 * inserts carry over the category and business already stored for matches with the same id before
 * the base class's asynchronous write.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Constants;
import com.brireto.realm.SmartMatch;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class SmartMatchRealmStorage extends BaseRealmStorage<SmartMatch> {

    public SmartMatchRealmStorage(Realm realm) {
        super(realm);
    }

    @Override
    protected RealmResults<SmartMatch> getDefaultRealmResults() {
        // The descending date sort sets the order used by getItem(int) and the emitted lists.
        return realm.where(SmartMatch.class)
                .notEqualTo("flags", Constants.FLAG_DELETED)
                .notEqualTo("flags", Constants.FLAG_DELETED)
                .findAll().sort("date", Sort.DESCENDING);
    }

    @Override
    //Preserve any manually-selected business / category assignments the user may have made for suggestions.
    public void addItems(List<SmartMatch> smartMatches) {
        for (SmartMatch m : smartMatches) {
            SmartMatch existing = getItem(m.getId());
            // getItem returns null for unknown ids and whenever the Realm is closed; such matches
            // are written unchanged.
            if (existing == null) continue;
            // A stored value always wins, even over a category or business the incoming match
            // already carries.
            if (existing.getCategory() != null) {
                m.setCategory(existing.getCategory());
            }
            if (existing.getBusiness() != null) {
                m.setBusiness(existing.getBusiness());
            }
        }
        super.addItems(smartMatches);
    }

    @Override
    protected Class<SmartMatch> getItemClass() {
        return SmartMatch.class;
    }

    @Override
    public long getId(SmartMatch match) {
        return match.getId();
    }

    @Override
    public void setLocalId(SmartMatch smartMatch) {
        smartMatch.setId(getNewLocalId());
    }
}
