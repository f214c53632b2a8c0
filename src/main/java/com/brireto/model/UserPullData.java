/*
 * Receives a full account pull from the server and mirrors it into Realm. For each model type in
 * turn, saveToRealm runs three separate transactions. First it marks every stored row not updated
 * unless it is flagged dirty. Then it copies the incoming rows in with copyToRealmOrUpdate, and
 * last it deletes rows still marked not updated. A row therefore survives if it was dirty locally
 * or if the pull rewrote it with other flags. The user record is saved last.
 */
package com.brireto.model;

import com.google.gson.annotations.SerializedName;
import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.Constants;
import com.brireto.realm.Expense;
import com.brireto.realm.HasFlags;
import com.brireto.realm.Income;
import com.brireto.realm.Odometer;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.Trip;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.User;
import com.brireto.realm.Vehicle;
import com.brireto.taxbotvoice.VoiceDebugLog;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

public class UserPullData {

    private User user;
    private List<Category> categories;
    @SerializedName("sales_categories")
    private List<SalesCategory> salesCategories;
    private List<Business> businesses;
    private List<Vehicle> vehicles;
    private List<Odometer> odometers;
    private UserPullTrip trips;
    private UserPullExpense expenses;
    private UserPullIncome incomes;
    @SerializedName("trip_unclassified")
    private UserPullUnclassifiedTrip unclassifiedTrip;
    /**
     * Has no SerializedName, so Gson maps it under the field name; setSmartMatches can also
     * replace it.
     */
    private List<SmartMatch> smartMatches;

    public void setSmartMatches(List<SmartMatch> smartMatches){
        this.smartMatches = smartMatches;
    }


    /**
     * Every list and the trips, expenses, incomes and unclassifiedTrip wrappers must be non-null,
     * because each is dereferenced without a check. An empty list still clears every non-dirty
     * stored row of that type. For example, with two stored Vehicles, one dirty, and an empty
     * vehicles list, the clean one is deleted and the dirty one stays. Each type commits on its
     * own, so a failure partway leaves earlier types already replaced.
     */
    public void saveToRealm(Realm realm, VoiceDebugLog debugLog) {
        performDbTasksForList(realm, Category.class, categories, categories, debugLog);
        performDbTasksForList(realm, SalesCategory.class, salesCategories, salesCategories, debugLog);
        performDbTasksForList(realm, Business.class, businesses, businesses, debugLog);
        performDbTasksForList(realm, Vehicle.class, vehicles, vehicles, debugLog);
        performDbTasksForList(realm, Odometer.class, odometers, odometers, debugLog);

        performDbTasksForList(realm, Trip.class, trips.trip_list, trips.trip_list, debugLog);
        performDbTasksForList(realm, Expense.class, expenses.expense_list, expenses.expense_list, debugLog);
        performDbTasksForList(realm, Income.class, incomes.income_list, incomes.income_list, debugLog);
        performDbTasksForList(realm, TripUnclassified.class, unclassifiedTrip.trip_unclassified_list,
                unclassifiedTrip.trip_unclassified_list, debugLog);
        performDbTasksForList(realm, SmartMatch.class, smartMatches, smartMatches, debugLog);

        saveUser(realm, user);
    }

    private void saveUser(Realm realm, User user) {
        //Do nothing if there is no user to save
        if (user == null) {
            return;
        }

        //Get the currently saved user. If its not the same as the new user,
        //delete the old data
        User currentUser = realm.where(User.class).findFirst();

        realm.beginTransaction();
        // Only the previous User row is deleted when the ids differ; with an equal id,
        // copyToRealmOrUpdate updates that row in place.
        if (currentUser != null && currentUser.getId() != user.getId()) {
            currentUser.deleteFromRealm();
        }
        //Then copy the new user and commit
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }


    /**
     * This does the three database needed tasks when setting a list from the server pull.
     * It first sets everything in a list to not updated.
     * It then saves the new items to the database.
     * Finally, it removes all items that are not updated, since they no longer exist on the server.
     */
    private <T extends RealmModel> void performDbTasksForList(Realm realm, Class<T> realmClass,
                                                              List<? extends HasFlags> list, List<T> requestedList,
                                                              VoiceDebugLog log) {
        //All items will initially be set to not updated
        setFlagNotUpdatedForType(realmClass, realm);
        //The items will then be saved to realm
        saveListToRealm(requestedList, realm, log);
        //Finally, all items that were not updated will be deleted
        clearNonUpdatedItemsForType(realmClass, realm);
    }

    /**
     * This must run after the marking pass, because rows copied here take the incoming objects'
     * flags; marking afterwards would flag them too and the clearing pass would delete them.
     */
    private <T extends RealmModel> void saveListToRealm(List<T> list, Realm realm, VoiceDebugLog debugLog) {
        realm.executeTransaction(new ItemsTransaction(list, debugLog));
    }

    private <T extends RealmModel> void clearNonUpdatedItemsForType(Class<T> realmClass, Realm realm) {
        realm.executeTransaction(new ClearNonUpdatedTransaction(realmClass));
    }

    /**
     * Rows already at FLAG_DIRTY keep that flag, so the later clearing pass never removes them.
     */
    private <T extends RealmModel> void setFlagNotUpdatedForType(Class<T> realmClass, Realm realm) {
        realm.executeTransaction(new FlagNotUpdatedTransaction(realmClass));
    }

    /**
     * Shape of the nested trips object: a count and the list that saveToRealm uses; the count is
     * not read here.
     */
    @SuppressWarnings("unused")
    private class UserPullTrip {
        public long count;
        private List<Trip> trip_list;

    }

    @SuppressWarnings("unused")
    private class UserPullExpense {
        public long count;
        private List<Expense> expense_list;
    }

    @SuppressWarnings("unused")
    private class UserPullIncome {
        public long count;
        private List<Income> income_list;
    }

    @SuppressWarnings("unused")
    private class UserPullUnclassifiedTrip {
        public long count;
        private List<TripUnclassified> trip_unclassified_list;
    }

    /**
     * For a non-empty list, each element is logged to the VoiceDebugLog when the first element's
     * simple class name is Trip's, so the list is assumed to hold a single type. saveLog runs for
     * any non-empty list, and an empty list skips logging entirely.
     */
    private static class ItemsTransaction<T extends RealmModel> implements Realm.Transaction {
        private List<T> list;

        public ItemsTransaction(List<T> list, VoiceDebugLog log) {
            if(list.size() > 0){
                if(list.get(0).getClass().getSimpleName().equals(Trip.class.getSimpleName())){
                    for(int index = 0; index < list.size(); index++){
                        log.addLogToExistingTrip((Trip) list.get(index), "Trip from server UserPullData");
                    }
                }
                log.saveLog();
            }
            this.list = list;
        }

        @Override
        public void execute(Realm realm) {
            // Inserts new rows and overwrites stored rows with the same primary key.
            realm.copyToRealmOrUpdate(this.list);
        }
    }

    private static class ClearNonUpdatedTransaction<T extends RealmModel> implements Realm.Transaction {

        private Class<T> realmClass;

        public ClearNonUpdatedTransaction(Class<T> realmClass) {
            this.realmClass = realmClass;
        }

        @Override
        public void execute(Realm realm) {
            //Flag 4 marks items that were not updated
            RealmQuery<T> query = realm.where(realmClass)
                    .equalTo("flags", Constants.FLAG_NOT_UPDATED);
            // The query depends on each realmClass having a field named "flags".
            RealmResults<T> results = query.findAll();
            results.deleteAllFromRealm();
        }
    }

    private static class FlagNotUpdatedTransaction<T extends RealmModel> implements Realm.Transaction {

        Class<T> realmClass;

        public FlagNotUpdatedTransaction(Class<T> realmClass) {
            this.realmClass = realmClass;
        }

        @Override
        public void execute(Realm realm) {
            // Loads every row of the type; the loop edits each managed object in place within this
            // transaction.
            RealmResults<T> results = realm.where(realmClass).findAll();

            for (T item : results) {
                // Throws ClassCastException if realmClass does not implement HasFlags.
                HasFlags flagItem = (HasFlags) item;
                //Items not flagged 1 are marked with flag 4 (not updated)
                if (flagItem.getFlags() != Constants.FLAG_DIRTY) {
                    flagItem.setFlags(Constants.FLAG_NOT_UPDATED);
                }
            }
        }
    }
}
