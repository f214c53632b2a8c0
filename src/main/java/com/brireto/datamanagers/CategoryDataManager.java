/*
 * Syncs Category records with the server, validating before save and checking usage before delete.
 * save requires a non-empty valid name not held by another non-deleted category, plus a non-empty
 * type. delete refuses while any non-deleted expense refers to the category. All other work goes
 * through the shared base logic.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.Validation;
import com.brireto.realm.Category;
import com.brireto.realm.Constants;
import com.brireto.realm.User;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

public class CategoryDataManager extends BaseDataManager<Category> {

    public CategoryDataManager(BaseContainedView context) {
        super(Category.class, context);
    }

    public CategoryDataManager(Context context, Realm realm) {
        super(Category.class, context, realm);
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
    protected int getFlags(Category category) {
        return category.getFlags();
    }

    @Override
    protected void setFlags(Category category, int flags) {
        category.setFlags(flags);
    }

    @Override
    protected Call<Category> getCreateCall(Category category, HashMap<String, Object> serverMap, User user) {
        // Chosen by the base class for categories whose id is zero or below.
        return API.getInstance().apiService.createNewCategory(User.tokenString(user), serverMap);
    }

    @Override
    protected Call<Category> getUpdateCall(Category category, HashMap<String, Object> serverMap, User user) {
        return API.getInstance().apiService.updateCategory(User.tokenString(user), category.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Category item) {
        return Category.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(Category category) {
        // The current user's token authorizes the call; only positive ids reach it, because the
        // base delete handles the others.
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteCategory(User.tokenString(user), category.getId());
    }


    @Override
    public void save(Category item, ActionListener<Category> callback) {
        // validation
        if (item.getName().isEmpty()) {
            // Each failed check reports a key string and a string resource, then stops before any
            // server call.
            callback.onError("validation_name_empty", R.string.validation_name_empty);
            return;
        }
        if (!Validation.isValidName(item.getName())) {
            callback.onError("validation_name_invalid", R.string.validation_name_invalid);
            return;
        }

        // A second manager on the same Realm; its query() already excludes deleted rows, so the
        // extra flags filter gives the same result.
        CategoryDataManager categoryDataManager = new CategoryDataManager(mContext, mRealm);

        Category alreadyUsed = categoryDataManager.query().notEqualTo("flags", Constants.FLAG_DELETED).equalTo("name", item.getName()).findFirst();

        // A same-id match means the category keeps its own name; any other id holding the name is
        // a conflict.
        if (alreadyUsed != null && alreadyUsed.getId() != item.getId()) {
            callback.onError("validation_name_taken", R.string.validation_name_taken);
            return;
        }

        // Type is checked after the name, so a category with both problems reports the name error
        // first.
        if (item.getType() == null || item.getType().isEmpty()) {
            callback.onError("validation_category_type_empty", R.string.validation_category_type_empty);
            return;
        }

        super.save(item, callback);
    }

    @Override
    public void delete(Category item, ActionListener<Void> listener) {
        int usages = 0;
        // Only expenses are counted, through category_obj.id; deleted expenses do not block the
        // delete.
        usages += new ExpenseDataManager(mContext, mRealm).query().equalTo("category_obj.id", item.getId())
                .count();

        if (usages > 0) {
            listener.onError("R.string.error_category_delete_usages", R.string.error_category_delete_usages);
            return;
        }

        super.delete(item, listener);
    }

    /**
     * Nothing is carried from a local-only category to the server copy.
     */
    @Override
    protected void mergeOldAndNewInstance(Category newItem, Category itemToDelete) {

    }

    @Override
    void onItemDeleted() {

    }

}
