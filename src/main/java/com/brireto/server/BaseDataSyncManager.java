/*
 * Pushes locally changed Realm objects of one type to the server and applies the server's answers
 * to the local store. push selects items flagged dirty or carrying a negative id. It sends each
 * one through a create or update call chosen by getPushCall, and only if every push succeeds does
 * it run deleteItems for items flagged deleted. Subclasses supply field access, the server map,
 * the Retrofit calls and the way references move from a local placeholder to its server copy. All
 * work is blocking network calls plus writes to the given Realm, so it runs off the main thread,
 * on that Realm's thread.
 */
package com.brireto.server;

import android.content.Context;
import android.util.Log;

import com.brireto.application.BriretoApplication;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.Constants;
import com.brireto.realm.IncomeTransaction;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public abstract class BaseDataSyncManager<T extends RealmModel> {

	protected Class<?extends T> mType;
	protected Context mContext;
	protected Realm mRealm;

	protected User getUser(){
		return BriretoSession.getInstance(mContext).getUser(mRealm);
	}

	public BaseDataSyncManager(Class<T> type, Context ctx, Realm realm){
		init(ctx, realm, type);
	}

	private void init(Context context, Realm realm, Class<?extends T> type){
		mType = type;
		mContext = context;
		mRealm = realm;
	}

	public boolean push() {
		// Example: an item with id -3 made offline and an item with id 42 flagged dirty are both
		// selected; -3 gets a create call and 42 an update call.
		RealmResults<? extends T> itemsToPush = mRealm.where(mType)
				.equalTo("flags", Constants.FLAG_DIRTY)
				.or()
				.lessThan("id", 0)
				.findAll();

		if(itemsToPush.size() > 0){
			String message = "number of items: "+itemsToPush.size()+" Type: "+mType;
			BriretoApplication.debugInfoNotification(mContext, "Pushing items", message, UUID.randomUUID().hashCode());
		}

		boolean success = true;
		// Walks from the end, so earlier indexes stay valid if the live results shrink as pushItem
		// deletes placeholders. Once a push fails, && short-circuits and the remaining items are
		// not attempted in this run.
		for (int i=itemsToPush.size()-1; i>=0; i--) {
			success = success && pushItem(itemsToPush.get(i)) != null;
		}

		Timber.d("PUSH RESULT "+success);
		// Deletes run only after a fully successful push, so after any failure the deleted items
		// wait for the next run.
		if(success){
			success = deleteItems() && success;
		}
		return success;
	}

	public boolean deleteItems(){

		if(mType.getClass().getSimpleName().equals(IncomeTransaction.class.getSimpleName())){
			System.out.println("HERE");
		}

		RealmResults<? extends T> itemsToDelete = mRealm.where(mType)
				.equalTo("flags", Constants.FLAG_DELETED)
				.findAll();

		Timber.d("DELETE OBJECTS "+itemsToDelete.size());
		// Nothing to delete counts as success.
		if(itemsToDelete.size() == 0){
			return true;
		}
		Timber.d("DELETE STUFF");

		boolean success = true;
		for(int i=itemsToDelete.size()-1; i>=0; i--){
			success = success && deleteItem(itemsToDelete.get(i));
		}
		return success;
	}

	/**
	 * Returns the stored server copy after a create, the server body after an update, and the item
	 * itself when there is no call or the error was handled. It returns null after an unhandled
	 * server error or an I/O failure, and push treats only null as a failure.
	 */
	protected T pushItem(T item){
		Call<T> call = getPushCall(item);
		if(call == null){
			return item;
		}

		try {
			Response<T> response = call.execute();
			if(response.isSuccessful()){
				T itemFromServer = response.body();
				mRealm.beginTransaction();
				// For a negative id, references move to the server object first, then it is stored
				// and the placeholder deleted, all in the transaction opened above. For any other
				// id, only the local flags are reset.
				if(getId(item) < 0 ){
					mergeOldAndNewInstance(itemFromServer, item);
					itemFromServer = mRealm.copyToRealmOrUpdate(itemFromServer);
					RealmObject.deleteFromRealm(item);
				}else{
					setFlags(item, Constants.FLAG_DEFAULT);
				}
				mRealm.commitTransaction();
				return itemFromServer;
			}else{
				return handlePushServerError(item, response) ? item : null;
			}

		} catch (IOException e) {
			// something bad happened
			e.printStackTrace();
			// execute throws before any transaction is opened, so none needs to be cancelled here.
			return null;
		}
	}

	/**
	 * Returning true means the error was dealt with and pushItem counts the push as successful;
	 * false makes the push fail.
	 */
	protected boolean handlePushServerError(T item, Response<T> response) throws IOException{

		// Only a positive id with a 404 is treated as gone from the server and dropped locally. Id
		// 0, a negative id and every other code are logged to the crash tracker and fail.
		if(getId(item) > 0 && response.code() == 404){
			// something with item, but still server returns 404.
			// so there is no reason to still send it to the server.
			mRealm.beginTransaction();
			RealmObject.deleteFromRealm(item);
			mRealm.commitTransaction();
		}else{
			String message = "response code: "+response.code();
			String serverMessage = "content: "+new String(response.errorBody().bytes());
			BriretoCrashLogger.INSTANCE.logMessageToServerTracker(message);
			BriretoCrashLogger.INSTANCE.logMessageToServerTracker(serverMessage);
			BriretoCrashLogger.INSTANCE.logException(new RuntimeException("Brireto Sync Exception"));

			Log.e("Base Sync", message);
			Log.e("Base Sync", serverMessage);

			// something went horribly wrong pushing items
			return false;
		}

		return true;
	}

	private boolean deleteItem(T item){

		Call<Void> call = getDeleteCall(item);
		Log.e("Base Sync", "deleting item: " + call.request().url());
		try {
			Response<Void> response = call.execute();
			// A 404 also removes the local copy, since the server has nothing left to delete.
			if(response.isSuccessful() || response.code() == 404){
				mRealm.beginTransaction();
				RealmObject.deleteFromRealm(item);
				mRealm.commitTransaction();
			}else{
				String message = "response code: "+response.code();
				String serverMessage = "content: "+new String(response.errorBody().bytes());
				BriretoCrashLogger.INSTANCE.logMessageToServerTracker(message);
				BriretoCrashLogger.INSTANCE.logMessageToServerTracker(serverMessage);
				BriretoCrashLogger.INSTANCE.logException(new RuntimeException("Brireto Sync Exception"));

				Log.e("Base Sync", message);
				Log.e("Base Sync", serverMessage);
				return false;
			}
			return true;
		} catch (IOException e) {
			// On an I/O failure the item stays flagged deleted and is retried on a later run.
			return false;
		}
	}

	protected abstract HashMap<String, Object> createServerMap(T item);

	protected abstract void mergeOldAndNewInstance(T newItem, T oldItem);

	/**
	 * Stores the server copy, hands the local placeholder's references over to it and deletes the
	 * placeholder, all in one transaction, which is cancelled if any step throws.
	 */
	protected void replaceWithServerCopy(T serverItem, T localItem) {
		mRealm.beginTransaction();
		try {
			mergeOldAndNewInstance(mRealm.copyToRealmOrUpdate(serverItem), localItem);
			RealmObject.deleteFromRealm(localItem);
			mRealm.commitTransaction();
		} catch (RuntimeException e) {
			// Checked so that cancelTransaction is called only while a transaction is still open,
			// before the exception is rethrown.
			if (mRealm.isInTransaction()) {
				mRealm.cancelTransaction();
			}
			throw e;
		}
	}

	protected abstract long getId(T item);
	protected abstract void setId(T item, long id);

	protected abstract long getFlags(T item);
	protected abstract void setFlags(T item, int flags);

	protected abstract Call<T> getCreateCall(T item, HashMap<String, Object> map, User u);

	protected abstract Call<T> getUpdateCall(T item, HashMap<String, Object> map, User u);

	protected abstract Call<Void> getDeleteCall(T item);

	protected Call<T> getPushCall(T item){
		User u = getUser();

		HashMap<String, Object> map = createServerMap(item);
		// A negative id means the server has never assigned one, so the item is created; zero or
		// positive ids are updated.
		if(getId(item) < 0){
			return getCreateCall(item, map, u);
		}else{
			return getUpdateCall(item, map, u);
		}
	}
}
