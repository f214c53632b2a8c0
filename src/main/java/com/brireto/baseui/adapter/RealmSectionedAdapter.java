/*
 * Keeps a sectioned list in step with a Realm. bindResults registers a listener on the whole
 * Realm, and each change clears the sections and rebuilds them from the bound results.
 */
package com.brireto.baseui.adapter;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Abstract class extending sectioned adapter that handles data in non-recycler views backed by Realm
 */
public abstract class RealmSectionedAdapter<D extends RealmModel, H> extends BaseSectionedAdapter<D, H> {

    protected Realm mRealm;
    public RealmResults<D> results = null;
    public RealmChangeListener<Realm> listener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {

            RealmSectionedAdapter.this.clear();
            ArrayList<D> realmResults = new ArrayList<>();

            for(D item : results){
                // Objects deleted since the query ran are no longer valid, so they are skipped
                // rather than passed to addData.
                if(!RealmObject.isValid(item)){
                    continue;
                }
                realmResults.add(item);
            }

            RealmSectionedAdapter.this.addData(realmResults);
            RealmSectionedAdapter.this.notifyDataSetChanged();
        }
    };

    public void bindResults(RealmResults<D> results, Realm realm){
        if(this.results != null){
            Log.v("SectionedAdapter", "remove pagedListener");
            // Detaches from the previous Realm so that a rebind does not leave two rebuilds
            // running for each change.
            this.mRealm.removeChangeListener(listener);
        }

        this.mRealm = realm;
        this.results = results;
        Log.v("SectionedAdapter", "add pagedListener");
        this.mRealm.addChangeListener(listener);
        // Runs one rebuild right away so the list is filled before any change arrives.
        listener.onChange(this.mRealm);
    }

    public void unbindResults(){
        // Needs an earlier bindResults, since mRealm is null until then.
        this.mRealm.removeChangeListener(listener);
    }

}
