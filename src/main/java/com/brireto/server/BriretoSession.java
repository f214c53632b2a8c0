/*
 * Keeps the app's single login session. It sends login, sign-up and profile-patch requests through
 * the shared API service, stores the returned key and counts in the default SharedPreferences and
 * the user in Realm, and reports the outcome to registered listeners. getInstance builds one
 * instance bound to the application context, and its constructor loads the settings variables from
 * Realm once. Login and sign-up replies both pass through mLoginCallback into responseSuccess or
 * responseFailed, while patch replies use mPatchCallback. isLoggedIn and isExpired read the stored
 * user back, and clearData wipes both stores.
 */
package com.brireto.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.library.Utils;
import com.brireto.model.SettingsVariables;
import com.brireto.realm.User;
import com.brireto.realm.Variables;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class BriretoSession {
    /**
     * Used as the preference key for the API token and as the member name read from the login
     * response.
     */
    public static final String API_KEY = "apiKey";
    public static final String EMAIL = "EMAIL";
    /**
     * These two serve as preference keys and as the response member names whose integer values are
     * copied into preferences.
     */
    public static final String EXPENSE_COUNT = "expense_count";
    public static final String TRIP_COUNT = "trip_count";

    private static BriretoSession sInstance;

    private Context mContext;

    /**
     * Created lazily by addListener. A copy-on-write list lets a listener add or remove listeners
     * while the notifiers are iterating, without a ConcurrentModificationException.
     */
    private List<BriretoSessionListener> mListeners;

    /**
     * Cloned from the API's server format, so this class parses with its own instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = (SimpleDateFormat) API.SERVER_DATE_FORMAT.clone();

    public SettingsVariables settingsVariables;

    /**
     * Realm is opened only to copy the live Variables into SettingsVariables and is then closed.
     * If any step throws, the settings fall back to those built from an empty Variables, and the
     * realm is closed if it is still open.
     */
    private BriretoSession(Context context){
        mContext = context.getApplicationContext();
        Realm realm = null;
        try {
            realm = BriretoApplication.getRealm(context);
            Variables variables = Variables.getLive(realm);
            settingsVariables = new SettingsVariables(variables);
            realm.close();
        }
        catch(Exception e){
            settingsVariables = new SettingsVariables(new Variables());
            if (realm != null && !realm.isClosed()) realm.close();
        }
    }

    public static BriretoSession getInstance(Context context){
        // Not synchronized. The first caller creates the instance, and the contexts passed by
        // later callers are ignored.
        if (sInstance == null) sInstance = new BriretoSession(context.getApplicationContext());
        return sInstance;
    }

    public void addListener(BriretoSessionListener listener){
        if (mListeners == null) mListeners = new CopyOnWriteArrayList<>();
        mListeners.add(listener);
    }

    public void removeListener(BriretoSessionListener listener){
        if (mListeners != null){
            mListeners.remove(listener);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mListeners != null){
            mListeners.clear();
            mListeners = null;
        }
    }

    /**
     * Returns true only when a User row exists and a token is found. The token comes from the
     * API_KEY preference, or from the user's stored token when the preference is absent. A failed
     * query closes the realm and counts as logged out. As a side effect, the crash logger is
     * tagged with the user's id and email.
     */
    public boolean isLoggedIn(){
        Realm realm = BriretoApplication.getRealm(mContext);
        User user;
        try{
            user = realm.where(User.class).findFirst();
        }
        catch (RealmException | NullPointerException | IndexOutOfBoundsException e){
            e.printStackTrace();
            realm.close();
            return false;
        }
        if (user != null) {
            BriretoCrashLogger.INSTANCE.setUserIdentifier(user.getId() + "");
            BriretoCrashLogger.INSTANCE.setUserEmail(user.getEmail());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        String token  = preferences.getString(API_KEY, null);
        if (user != null && token == null) token = user.getToken();

        boolean known = token != null && user != null;

        if (user != null) Timber.d("Token present: " + (user.getToken() != null));
        else Timber.d("User is null");

        realm.close();
        return known;
    }

    /**
     * Parses the stored user's expiration_date with the server format. A date that fails to parse
     * counts as not expired. The realm is closed in the finally block, so parsing happens while
     * the user is still readable.
     */
    public boolean isExpired(){
        Realm realm = BriretoApplication.getRealm(mContext);
        Date now = new Date(System.currentTimeMillis());
        Date expirationDate;
        try {
            expirationDate = DATE_FORMAT.parse(getUser(realm).getExpiration_date());
        }
        catch (ParseException e){
            e.printStackTrace();
            return false;
        }
        finally {
            realm.close();
        }
        // Date.compareTo returns exactly -1 only when the expiration is earlier than now, so an
        // expiration equal to the current millisecond is not expired.
        return expirationDate.compareTo(now) == -1;
    }

    public void loginUser(String email, String password){
        performLoginRequest(createLoginObject(email, password));
    }

    private void performLoginRequest(HashMap<String, String> params){
        API.getInstance().apiService.loginUser(params).enqueue(mLoginCallback);
    }

    /**
     * Base parameter map shared by login, receipt login and the full sign-up. It holds the
     * credentials, a fixed client value and this device's ANDROID_ID.
     */
    private HashMap<String, String> createLoginObject(String email, String password){
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("client", "android");
        params.put("deviceid", getDeviceId());
        return params;
    }

    private HashMap<String, String> createLoginObjectWithReceipt(String email, String password, String receipt, String sku){
        HashMap<String, String> params = createLoginObject(email, password);
        params.put("receipt", receipt);
        params.put("sku", sku);
        return params;
    }

    /**
     * phone_number is added only when it is non-empty, but the names are put even when they are
     * null.
     */
    private HashMap<String, String> createSignUpObject(String email, String password, String phoneNumber, String firstname, String lastname){
        HashMap<String, String> params = createLoginObject(email, password);
        if(phoneNumber != null && !phoneNumber.isEmpty()) params.put("phone_number", phoneNumber);
        params.put("lastname", lastname);
        params.put("firstname", firstname);
        return params;
    }

    /**
     * Applies the same rules as the sign-up map but carries no credentials, because the patch call
     * authenticates with the token.
     */
    private HashMap<String, Object> createPatchObject(String phoneNumber, String firstname, String lastname){
        HashMap<String, Object> params = new HashMap<>();
        if(phoneNumber != null && !phoneNumber.isEmpty()) params.put("phone_number", phoneNumber);
        params.put("lastname", lastname);
        params.put("firstname", firstname);
        return params;
    }

    public void loginUserWithReceipt(String email, String password, String receipt, String sku){
        performLoginRequest(createLoginObjectWithReceipt(email, password, receipt, sku));
    }

    /**
     * Shared by login, receipt login and both signupUser overloads, so every successful reply is
     * stored through responseSuccess. A transport failure reports a generic network-unavailable
     * message.
     */
    private Callback<JsonObject> mLoginCallback = new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (response.isSuccessful()) {
                Timber.d("SIGN-UP: Create user sucess");
                responseSuccess(response);
            } else {
                Timber.d("SIGN-UP: Create user failed");
                responseFailed(response);
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            String message = mContext.getString(R.string.error_network_access_unavailable);
            loginFailed(message);
        }
    };

    /**
     * A successful patch fires onLoginSuccess without reading the body, because patchUser has
     * already written the same values locally.
     */
    private Callback<JsonObject> mPatchCallback = new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (response.isSuccessful()) {
                loginSuccess();
            } else {
                responseFailed(response);
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            String message = mContext.getString(R.string.error_network_access_unavailable);
            loginFailed(message);
        }
    };

    public void signupUser(String email, String password){
            // This overload sends only the base login parameters to the create endpoint.
            HashMap<String, String> params = createLoginObject(email, password);
            Timber.d("SIGN-UP: Create user called");
            API.getInstance().apiService.createUser(params).enqueue(mLoginCallback);

    }
    /**
     * Writes the new names and phone number to the local User first, then sends the same values to
     * the server, with the result arriving through mPatchCallback. Nothing happens when there is
     * no user or the query fails. A failed local transaction is only printed, and the request is
     * still sent.
     */
    public void patchUser(String phoneNumber, String firstName, String lastName){
        Realm realm = BriretoApplication.getRealm(mContext);
        final User user;
        try {
            user = realm.where(User.class).findFirst();
        } catch (RealmException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            realm.close();
            return;
        }
        if(user == null){
            realm.close();
            return;
        }
        String token = User.tokenString(user);

        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    user.setFirstname(firstName);
                    user.setLastname(lastName);
                    // The local user gets the phone number even when it is null or empty, while
                    // createPatchObject leaves it out of the request.
                    user.setPhone_number(phoneNumber);

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, Object> params = createPatchObject(phoneNumber,firstName,lastName);
        API.getInstance().apiService.patchUser(token, user.getId(), params).enqueue(mPatchCallback);
        // The realm is closed only after user.getId() has been read, because a managed User cannot
        // be read once its realm is closed.
        realm.close();
    }
    public void signupUser(String email, String password, String phoneNumber, String firstName, String lastName){
        HashMap<String, String> params = createSignUpObject(email, password, phoneNumber,firstName,lastName);
        API.getInstance().apiService.createUser(params).enqueue(mLoginCallback);
    }

    /**
     * Turns the error body into a message. A message containing "User is expired" goes to
     * onLoginExpired, and any other message goes to onLoginFailed.
     */
    private void responseFailed(Response<JsonObject> response) {
        Resources res = mContext.getResources();
        String message = Utils.getErrorMessageFromResponse(response, res, null);
        if(message.contains("User is expired")){
            loginExpired();
        }else {
            loginFailed(message);
        }
    }

    private void responseSuccess(Response<JsonObject> response) {
        JsonObject object = response.body();
        JsonObject userObj = object.getAsJsonObject("user");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (userObj != null) {
            try {
                // A stored email that differs from the returned one, including the "" default when
                // none is stored, wipes all data of the previous account before anything new is
                // written.
                if (!preferences.getString(EMAIL, "").equals(userObj.get("email").getAsString())) {

                    Timber.d("SIGN-UP: Clear Data");
                    clearData();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            Timber.d("SIGN-UP: Save user to local");
            JsonElement apiKey = object.get(API_KEY);
            // A missing key or email is stored as "none". All puts share one try block, so a
            // missing count member throws and skips the puts after it, while earlier puts still
            // apply. For example, with expense_count absent, API_KEY and EMAIL are saved but
            // neither count is.
            editor.putString(API_KEY, apiKey != null ? apiKey.getAsString() : "none");
            JsonElement email = userObj != null ? userObj.get("email") : null;
            editor.putString(EMAIL, email != null ? email.getAsString() : "none");
            editor.putInt(EXPENSE_COUNT, object.get(EXPENSE_COUNT).getAsInt());
            Timber.d("SIGN-UP: " + email);
            editor.putInt(TRIP_COUNT, object.get(TRIP_COUNT).getAsInt());
        } catch(Exception e){
            Timber.d("SIGN-UP: Error saving user to local");
            e.printStackTrace();
        }
        editor.apply();

        if (userObj != null) {

            // Listeners hear of success only once the user JSON has been stored in Realm.
            if(saveUser(userObj))
                loginSuccess();
            else
                loginFailed(mContext.getString(R.string.user_save_error));
        }
        else {
            Timber.d("SIGN-UP: userObj null error saving user.");
            loginFailed(mContext.getString(R.string.user_save_error));
        }
    }

    /**
     * Each notifier does nothing until at least one listener has been added.
     */
    private void loginSuccess(){
        if (mListeners != null){
            for (BriretoSessionListener listener : mListeners){
                listener.onLoginSuccess();
            }
        }
    }

    private void loginFailed(String message){
        if (mListeners != null){
            for (BriretoSessionListener listener : mListeners){
                listener.onLoginFailed(message);
            }
        }
    }

    private void loginExpired(){
        if (mListeners != null){
            for (BriretoSessionListener listener : mListeners){
                listener.onLoginExpired();
            }
        }
    }

    /**
     * The returned User belongs to the caller's realm and stays readable only while that realm is
     * open. Null is returned when the realm is closed or holds no user.
     */
    public User getUser(Realm realm){
        if (!realm.isClosed()) return realm.where(User.class).findFirst();
        else return null;
    }

    /**
     * Passes the JSON through User.setIdOfVariablesObject, then creates or updates the User from
     * it in one transaction. Returns true only when that write succeeded. The flag decides between
     * commit and cancel in the finally block, and a conversion error returns false before any
     * transaction starts.
     */
    public boolean saveUser(final JsonObject userObject){
        Realm realm = BriretoApplication.getRealm(mContext);
        boolean spaceInCms = false;
        JsonObject altObject = null;
        try {
            altObject = User.setIdOfVariablesObject(userObject);
        } catch (JSONException | IllegalStateException e) {
            Timber.d("SIGN-UP: error saving user to realm");
            realm.close();
            return false;
        }
        try {
            realm.beginTransaction();
            realm.createOrUpdateObjectFromJson(User.class, altObject.toString());
            spaceInCms = true;
        } catch (RealmException e) {
            e.printStackTrace();
        }
        finally {
            if (spaceInCms) realm.commitTransaction();
            else if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
        return spaceInCms;
    }

    /**
     * A RealmException leaves the flag false, so the transaction is cancelled and false is
     * returned.
     */
    public boolean saveUser(final User user){
        Realm realm = BriretoApplication.getRealm(mContext);
        boolean spaceInCms = false;

        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(user);
            spaceInCms = true;
        } catch (RealmException e) {

        }
        finally {
            if (spaceInCms) realm.commitTransaction();
            else if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
        return spaceInCms;
    }

    /**
     * Removes every preference and every object of every Realm class, so the token, the counts and
     * the user are all gone. responseSuccess and loginUsingJwt write a new session after calling
     * this.
     */
    public void clearData(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().clear().apply();

        Realm realm = BriretoApplication.getRealm(mContext);
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

    private String mCachedDeviceId;

    /**
     * ANDROID_ID is read from the system once per session instance and then served from
     * mCachedDeviceId.
     */
    public String getDeviceId() {
        if (mCachedDeviceId == null) {
            mCachedDeviceId = Settings.Secure.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return mCachedDeviceId;
    }

    /**
     * Callbacks invoked on each registered listener by the notifier methods above.
     */
    public interface BriretoSessionListener {
        void onLoginSuccess();

        void onLoginFailed(String errorMessage);

        void onLoginExpired();

        void onUserSaved();
    }


    /**
     * Starts a session from a JWT alone. It clears old data, stores the token with commit, which
     * writes synchronously, and saves a User that holds only the token and a default Variables. No
     * listener is notified.
     */
    public void loginUsingJwt(String jwt) {
        clearData();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(API_KEY, jwt).commit();
        User user = new User();
        user.setToken(jwt);
        user.setVariables(new Variables());

        Realm realm = BriretoApplication.getRealm(mContext);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
    }
}
