/*
 * Syncs Business records through the base push and delete flow, using the business endpoints of
 * the shared API service with the current user's token. When a business made offline receives its
 * server copy, every Expense, Trip and Income linked to the old local business is relinked to the
 * new one and flagged dirty, so those records are pushed again. A 400 for a business without a
 * server id triggers a lookup of the server's businesses by trimmed name. The first match is
 * adopted instead of failing.
 */
package com.brireto.server;

import android.content.Context;

import com.brireto.realm.Business;
import com.brireto.realm.Constants;
import com.brireto.realm.Expense;
import com.brireto.realm.Income;
import com.brireto.realm.Trip;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

class  BusinessSyncManager extends BaseDataSyncManager<Business>{
	BusinessSyncManager(Context ctx, Realm realm) {
		super(Business.class, ctx, realm);
	}

	@Override
	protected long getId(Business business) {
		return business.getId();
	}

	@Override
	protected void setId(Business business, long id) {
		business.setId(id);
	}

	@Override
	protected long getFlags(Business business) {
		return business.getFlags();
	}

	@Override
	protected void setFlags(Business business, int flags) {
		business.setFlags(flags);
	}

	@Override
	protected void mergeOldAndNewInstance(Business newItem, Business oldItem) {
		// Runs inside the caller's transaction and scans every row of each table, matching by id;
		// e.g. old id -3 relinks every expense whose business has id -3.
		RealmResults<Expense> allExpenses = mRealm.where(Expense.class).findAll();
		for(int i = 0; i < allExpenses.size(); i++){
			Expense expense = allExpenses.get(i);
			if(expense.getBusiness_obj().getId() == oldItem.getId()){
				expense.setBusiness_obj(newItem);
				// Flagged dirty so the next push sends the new business reference to the server.
				expense.setFlags(Constants.FLAG_DIRTY);
			}
		}

		RealmResults<Trip> allTrips = mRealm.where(Trip.class).findAll();
		for(int i = 0; i < allTrips.size(); i++){
			Trip trip = allTrips.get(i);
			if(trip.getBusiness_obj().getId() == oldItem.getId()){
				trip.setBusiness_obj(newItem);
				trip.setFlags(Constants.FLAG_DIRTY);
			}
		}

		RealmResults<Income> allIncomes = mRealm.where(Income.class).findAll();
		for(int i = 0; i < allIncomes.size(); i++){
			Income income = allIncomes.get(i);
			if(income.getBusiness_obj().getId() == oldItem.getId()){
				income.setBusiness_obj(newItem);
				income.setFlags(Constants.FLAG_DIRTY);
			}
		}
	}

	@Override
	protected Call<Business> getCreateCall(Business item, HashMap<String, Object> map, User u) {
		return API.getInstance().apiService.createNewBusiness(User.tokenString(u), map);
	}

	@Override
	protected Call<Business> getUpdateCall(Business item, HashMap<String, Object> map, User u) {
		// Update addresses the server record by the item's id; create above sends only the map.
		return API.getInstance().apiService.updateBusiness(User.tokenString(u), item.getId(), map);
	}

	@Override
	protected Call<Void> getDeleteCall(Business item) {
		User u = getUser();
		return API.getInstance().apiService.deleteBusiness(User.tokenString(u), item.getId());
	}

	@Override
	protected HashMap<String, Object> createServerMap(Business item) {
		return Business.toHashMap(item);
	}

	@Override
	protected boolean handlePushServerError(Business item, Response<Business> response) throws IOException {
		// The id test uses <= 0, so a business with id 0 also gets the name lookup, although push
		// only creates items with ids below zero.
		if(response.code() == 400 && item.getId() <= 0){
			/*
			* If you create an item while you are offline, it is possible that the item was entered into the server already
			* but you never received the id. So if you do get a 400 and your id has not be set, we will check for items in the server
			* that have the same name and assume that they are the same.
			* */
			Call<List<Business>> getAllBusinesses = API.getInstance().apiService.getBusinesses(User.tokenString(User.getCurrent(mRealm)));
			Response<List<Business>> getAllBusinessesResponse = getAllBusinesses.execute();
			// If the list request fails or no name matches, control falls through to the base
			// handler, which logs this 400 and returns false.
			if(getAllBusinessesResponse.isSuccessful()){
				for(Business be : getAllBusinessesResponse.body()){
					// Names are compared after trimming and are case-sensitive, so " Shop "
					// matches "Shop" but "shop" does not.
					if(be.getName().trim().equals(item.getName().trim())){
						replaceWithServerCopy(be, item);
						// Returning true makes pushItem count the push as successful, even though
						// the create call itself failed.
						return true;
					}
				}
			}
		}else{
			return super.handlePushServerError(item, response);
		}
		return super.handlePushServerError(item, response);
	}

}
