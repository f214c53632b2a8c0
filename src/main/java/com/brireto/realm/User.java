/*
 * Stores a user account as a Realm object and uploads its settings to the server. Static helpers
 * build the "jwt" credential string, give incoming variables JSON a fixed id before import, and
 * fetch the first stored User. PushUserEmitter is an RxJava Observable source: it opens its own
 * Realm and aligns the stored auto-tracking setting with AutoTripService. It then uploads the
 * Variables only when their flags equal 1, and clears them to 0 after success.
 */
package com.brireto.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.brireto.application.BriretoApplication;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.server.API;
import com.brireto.trip.service.AutoTripService;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class User extends RealmObject implements HasFlags {
	@PrimaryKey
	private long id;
	private long thirdparty;
	private int flags;
	private String token;
	private String email;
	private String firstname;
	private String lastname;
	private String phone_number;
	private Variables variables;
	private String expiration_date;
	private String logo;

	/**
	 * Strings start empty and flags start at 0, so a new User has no null text; id, thirdparty and
	 * variables keep their Java defaults.
	 */
	public User() {
		this.setFlags(0);
		this.setToken("");
		this.setEmail("");
		this.setFirstname("");
		this.setLastname("");
		this.setPhone_number("");
		this.setExpiration_date("");
		this.setLogo("");
	}

	/**
	 * A token "abc" yields "jwt abc", the credential passed to API calls such as
	 * saveUserVariables.
	 */
	public static String tokenString(final User user) {
		return "jwt " + user.getToken();
	}

	/**
	 * Mutates and returns the same object, setting the nested "variables" id to 1 so it always
	 * maps to one Variables primary key; throws IllegalStateException when "variables" is absent.
	 */
	public static JsonObject setIdOfVariablesObject(JsonObject user) throws JSONException, IllegalStateException {
		JsonObject variablesObject = null;
		if(user.has("variables")) {
			variablesObject = user.getAsJsonObject("variables");
		} else {
			throw new IllegalStateException("No variables object contained in the user object");
		}

		variablesObject.addProperty("id", 1L);
		return user;
	}

	/**
	 * Any RealmException or IndexOutOfBoundsException (first() on an empty result) is logged and
	 * turned into null, so callers must check for null.
	 */
	public static User getCurrent(Realm realm) {
		User user = null;
		try {
			user = realm.where(User.class).findAll().first();
		} catch (RealmException | IndexOutOfBoundsException e) {

			BriretoCrashLogger.INSTANCE.logException(e);
			user = null;
		}

		return user;
	}

	public long getThirdparty() {
		return thirdparty;
	}

	public void setThirdparty(long thirdparty) {
		this.thirdparty = thirdparty;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(String expiration_date) {
		this.expiration_date = expiration_date;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public Variables getVariables() {
		return variables;
	}

	public void setVariables(Variables variables) {
		this.variables = variables;
	}


	/**
	 * Emits at most one Boolean, then completes. It emits false without a stored User or on
	 * IOException, true when nothing is pending, and otherwise whether the server accepted the
	 * upload. The network call blocks the subscribing thread.
	 */
	public static class PushUserEmitter implements ObservableOnSubscribe<Boolean> {
		private Context context;

		public PushUserEmitter(Context context) {
			// Keeps only the application context, so a pending subscription holds no Activity.
			this.context = context.getApplicationContext();
		}

		@Override
		public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
			try (Realm realm = BriretoApplication.getRealm(context)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final User current = realm.where(User.class).findFirst();
				if (current == null) {
					completeWithResult(emitter, false);
					return;
				}
				if (AutoTripService.isAutoTrackPrefSet(context)) {
					final boolean isServiceEnabled = AutoTripService.isEnabled(context);
					// A mismatch write sets flags to 1, so the block below uploads it in this same
					// call.
					if (isServiceEnabled != current.getVariables().isAuto_trip_tracking()) {
						// sync the stored setting with the service state and mark it for upload
						try {
							realm.beginTransaction();
							current.getVariables().setAuto_trip_tracking(isServiceEnabled);
							current.getVariables().setFlags(1);
							realm.commitTransaction();
						} catch (Exception neverMind){
							BriretoCrashLogger.INSTANCE.logException(neverMind);
							if (realm.isInTransaction()){
								realm.cancelTransaction();
							}
						}
					}
				}
				if (current.getVariables().getFlags() == 1) {
					final HashMap<String, Object> map = new HashMap<>();
					// toHashMap may begin its own transactions, which works because none is open
					// here.
					map.put("variables", Variables.toHashMap(realm, current.getVariables()));
					map.put("show_review_popup", prefs.getBoolean("com.brireto.SHOW_REVIEW_DIALOG", true));
					final boolean success = API.getInstance().apiService.saveUserVariables(tokenString(current), current.getId(), map).execute().isSuccessful();
					// Flags stay at 1 after a failed or rejected push, so the next run retries.
					if (success) {
						realm.beginTransaction();
						current.getVariables().setFlags(0);
						realm.commitTransaction();
					}
					completeWithResult(emitter, success);
				} else {
					completeWithResult(emitter, true);
				}
			} catch (IOException e) {
				completeWithResult(emitter, false);
			}
		}

		/**
		 * Skips both calls once the subscriber has disposed.
		 */
		private void completeWithResult(ObservableEmitter<Boolean> emitter, boolean result) {
			if (!emitter.isDisposed()) {
				emitter.onNext(result);
				emitter.onComplete();
			}
		}
	}

}
