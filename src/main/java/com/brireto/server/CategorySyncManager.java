package com.brireto.server;

import android.content.Context;

import com.brireto.realm.Category;
import com.brireto.realm.Constants;
import com.brireto.realm.Expense;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Category sync. Only expenses are re-pointed when a category is created.
 */
class CategorySyncManager extends BaseDataSyncManager<Category>{
	CategorySyncManager(Context ctx, Realm realm) {
		super(Category.class, ctx, realm);
	}

	@Override
	protected long getId(Category category) {
		return category.getId();
	}

	@Override
	protected void setId(Category category, long id) {
		category.setId(id);
	}

	@Override
	protected long getFlags(Category category) {
		return category.getFlags();
	}

	@Override
	protected void setFlags(Category category, int flags) {
		category.setFlags(flags);
	}

	@Override
	protected void mergeOldAndNewInstance(Category newItem, Category oldItem) {
		RealmResults<Expense> allExpenses = mRealm.where(Expense.class).findAll();
		for(int i = 0; i < allExpenses.size(); i++){
			Expense expense = allExpenses.get(i);
			// Caller must hold an open transaction. Moved expenses are flagged 1 so the new
			// category link is pushed next sync.
			if(expense.getCategory_obj().getId() == oldItem.getId()){
				expense.setCategory_obj(newItem);
				expense.setFlags(Constants.FLAG_DIRTY);
			}
		}
	}

	@Override
	protected Call<Category> getCreateCall(Category item, HashMap<String, Object> map, User u) {
		return API.getInstance().apiService.createNewCategory(User.tokenString(u), map);
	}

	@Override
	protected  Call<Category> getUpdateCall(Category item, HashMap<String, Object> map, User u) {
		return API.getInstance().apiService.updateCategory(User.tokenString(u), item.getId(), map);
	}

	@Override
	protected Call<Void> getDeleteCall(Category item) {
		User u = getUser();
		return API.getInstance().apiService.deleteCategory(User.tokenString(u), item.getId());
	}

	@Override
	protected HashMap<String, Object> createServerMap(Category item) {
		return Category.toHashMap(item);
	}

	@Override
	protected boolean handlePushServerError(Category item, Response<Category> response) throws IOException {
		// Trimmed, case-sensitive name match, and the first match wins.
		if(response.code() == 400 && item.getId() <= 0){
			/*
			* If you create an item while you are offline, it is possible that the item was entered into the server already
			* but you never received the id. So if you do get a 400 and your id has not be set, we will check for items in the server
			* that have the same name and assume that they are the same.
			* */
			Call<List<Category>> getAllCategories = API.getInstance().apiService.getCategories(User.tokenString(User.getCurrent(mRealm)));
			// An IOException propagates out, and pushItem then returns null.
			Response<List<Category>> getAllCategoriesResponse = getAllCategories.execute();
			if(getAllCategoriesResponse.isSuccessful()){
				for(Category be : getAllCategoriesResponse.body()){
					if(be.getName().trim().equals(item.getName().trim())){
						// The server copy is made managed before expenses are pointed at it and
						// the placeholder is deleted.
						replaceWithServerCopy(be, item);
						return true;
					}
				}
			}
		}else{
			return super.handlePushServerError(item, response);
		}
		// With no match, base handling logs this 400 and fails the push.
		return super.handlePushServerError(item, response);
	}

}
