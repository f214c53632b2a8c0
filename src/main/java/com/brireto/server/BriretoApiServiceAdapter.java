package com.brireto.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brireto.model.Account;
import com.brireto.model.Banks;
import com.brireto.model.EmailCredentials;
import com.brireto.model.Institution;
import com.brireto.model.NewsItem;
import com.brireto.model.Page;
import com.brireto.model.UserPullData;
import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.Expense;
import com.brireto.realm.FavoriteLocation;
import com.brireto.realm.Income;
import com.brireto.realm.IncomeTransaction;
import com.brireto.realm.Odometer;
import com.brireto.realm.Receipt;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.Transaction;
import com.brireto.realm.Trip;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.UnclassifiedReceipt;
import com.brireto.realm.Vehicle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Implements every BriretoApiService method without touching the network, so a subclass can
 * override just the endpoints it uses. The methods down to getFavoriteLocations throw an unchecked
 * RuntimeException as soon as they are invoked, before any Call object exists. Callers are
 * therefore not forced by the compiler to catch it, and the failure appears at the call site
 * rather than in a Retrofit callback. The remaining methods return null instead of a Call.
 */
public class BriretoApiServiceAdapter implements BriretoApiService {
    /**
     * The arguments are never read, so a null token or null params map still reaches the throw
     * statement. The outcome does not depend on input.
     */
    @Override
    public Call<Business> createNewBusiness(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        // The exception is a plain RuntimeException, not an UnsupportedOperationException, so
        // catch blocks written for that narrower type will not intercept it. An override that
        // calls super.createNewBusiness would hit this same throw, so overrides must build their
        // own Call rather than delegate upward.
        throw new RuntimeException("function createNewBusiness not implemented");
    }

    @Override
    public Call<List<Business>> getBusinesses(@Header("Authorization") String bearerToken) {
        // There is no parameter besides the token, so every invocation ends here in the same way.
        throw new RuntimeException("function getBusinesses not implemented");
    }

    /**
     * businessId is a boxed Long that is never unboxed here, so passing null causes no
     * NullPointerException before the RuntimeException is thrown.
     */
    @Override
    public Call<Business> updateBusiness(@Header("Authorization") String bearerToken, @Path("id") Long businessId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateBusiness not implemented");
    }

    /**
     * A Call<Void> carries no response body, so an override can report only success or failure
     * through the Call itself. This stub reports neither and throws first.
     */
    @Override
    public Call<Void> deleteBusiness(@Header("Authorization") String bearerToken, @Path("id") Long businessId) {
        throw new RuntimeException("function deleteBusiness not implemented");
    }

    @Override
    public Call<Category> createNewCategory(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewCategory not implemented");
    }

    /**
     * A subclass that overrides getCategories must return Call<List<Category>> exactly, because
     * Java generics forbid widening or narrowing the type argument in an override.
     */
    @Override
    public Call<List<Category>> getCategories(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getCategories not implemented");
    }

    /**
     * Unlike most neighbours, these parameters carry no Retrofit annotations. On this class that
     * changes nothing, since nothing reads annotations here. The five multipart parts are never
     * consumed, so no file data is read before the throw.
     */
    @Override
    public Call<JsonObject> patchUserWithLogo(String bearerToken, Long id, MultipartBody.Part file, MultipartBody.Part hstReg, MultipartBody.Part address, MultipartBody.Part name, MultipartBody.Part city) {
        // The exception message is the only detail a caller receives. Code that branches on
        // failures should key on the method it called, not on this text.
        throw new RuntimeException("function getCategories not implemented");
    }

    @Override
    public Call<Category> updateCategory(@Header("Authorization") String bearerToken, @Path("id") Long id, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateCategory not implemented");
    }

    @Override
    public Call<Void> deleteCategory(@Header("Authorization") String bearerToken, @Path("id") Long categoryId) {
        throw new RuntimeException("function deleteCategory not implemented");
    }

    /**
     * The params map is neither read nor stored, so a caller may reuse or mutate it after the
     * exception without affecting anything here.
     */
    @Override
    public Call<Expense> createNewExpense(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewExpense not implemented");
    }

    @Override
    public Call<Expense> updateExpense(@Header("Authorization") String bearerToken, @Path("id") Long expenseId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateExpense not implemented");
    }

    @Override
    public Call<Void> deleteExpense(@Header("Authorization") String bearerToken, @Path("id") Long expenseId) {
        throw new RuntimeException("function deleteExpense not implmeneted");
    }

    /**
     * page is a primitive long, so callers cannot pass null. Zero, negative and very large values
     * all reach the throw unchanged, since no range is checked.
     */
    @Override
    public Call<Page<Expense>> getExpenses(@Header("Authorization") String bearerToken, @Query("page") long page) {
        throw new RuntimeException("function getExpenses not implemented");
    }

    /**
     * Neither the RequestBody nor the MultipartBody.Part is written or read here, so no upload
     * work starts before the exception escapes.
     */
    @Override
    public Call<ResponseBody> saveReceipt(@Header("Authorization") String bearerToken, @Part("expense") RequestBody expenseId, @Part MultipartBody.Part file) {
        throw new RuntimeException("function saveReceipt not implemented");
    }

    @Override
    public Call<UnclassifiedReceipt> uploadUnclassifiedReceipt(@Header("Authorization") String bearerToken, @Part("name") RequestBody name, @Part MultipartBody.Part file) {
        throw new RuntimeException("function uploadUnclassifiedReceipt not implemented");
    }

    /**
     * receiptId is a primitive long here, while getReceipt and deleteReceipt take a boxed Long. An
     * override must keep each declared type exactly, or it will not compile as an override.
     */
    @Override
    public Call<Void> deleteUnclassifiedReceipt(@Header("Authorization") String bearerToken, @Path("id") long receiptId) {
        throw new RuntimeException("function deleteUnclassifiedReceipt not implemented");
    }

    @Override
    public Call<Receipt> getReceipt(@Header("Authorization") String bearerToken, @Path("id") Long receiptId) {
        throw new RuntimeException("function getReceipt not implemented");
    }

    @Override
    public Call<Void> deleteReceipt(@Header("Authorization") String bearerToken, @Path("id") Long receiptId) {
        throw new RuntimeException("function deleteReceipt not implemented");
    }

    /**
     * The odometer create, update and delete trio below mirrors the business and category groups
     * above. Each throws regardless of its id or map.
     */
    @Override
    public Call<Odometer> createNewOdometer(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewOdometer not implemented");
    }

    @Override
    public Call<Odometer> updateOdometer(@Header("Authorization") String bearerToken, @Path("id") Long odometerId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateOdometer not implemented");
    }

    @Override
    public Call<Void> deleteOdometer(@Header("Authorization") String bearerToken, @Path("id") Long odometerId) {
        throw new RuntimeException("function deleteOdometer not implemented");
    }

    @Override
    public Call<Trip> createNewTrip(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewTrip not implemented");
    }

    /**
     * Eight multipart parts arrive, and none is inspected. A null audio part and a populated one
     * lead to the same exception.
     */
    @Override
    public Call<Trip> createNewTripWithAudio(String bearerToken, MultipartBody.Part routeJson, MultipartBody.Part fuelId, MultipartBody.Part totalKm, MultipartBody.Part audio, MultipartBody.Part purpose, MultipartBody.Part date, MultipartBody.Part odometerValue, MultipartBody.Part extras) {
        throw new RuntimeException("function createNewTripWithAudio not implemented");
    }

    @Override
    public Call<Page<Trip>> getTrips(@Header("Authorization") String bearerToken, @Query("page") long page) {
        throw new RuntimeException("function getTrips not implemented");
    }

    /**
     * This takes a JsonObject body, while updateIncome takes a HashMap. Overrides must keep these
     * distinct parameter types to match the interface.
     */
    @Override
    public Call<Income> createNewIncome(@Header("Authorization") String bearerToken, @Body JsonObject params) {
        throw new RuntimeException("function createNewIncome not implemented");
    }

    @Override
    public Call<Income> updateIncome(@Header("Authorization") String bearerToken, @Path("id") Long incomeId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateIncome not implemented");
    }

    @Override
    public Call<Void> deleteIncome(@Header("Authorization") String bearerToken, @Path("id") Long incomeId) {
        throw new RuntimeException("function Header not implemented");
    }

    /**
     * getRouteBack is one of the few methods with no bearer-token parameter, yet it behaves like
     * the rest and throws at once.
     */
    @Override
    public Call<JsonObject> getRouteBack(HashMap<String, Object> params) {
        throw new RuntimeException("getRouteBack not implemented");
    }

    @Override
    public Call<Page<Income>> getIncome(@Header("Authorization") String bearerToken, @Query("page") long page) {
        throw new RuntimeException("function getIncome not implemented");
    }

    /**
     * The sales-category methods take a categoryId, the same parameter name that deleteCategory
     * uses. The adapter handles both groups identically because neither reads the id.
     */
    @Override
    public Call<SalesCategory> createNewSalesCategory(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewSalesCategory not implemented");
    }

    @Override
    public Call<SalesCategory> updateSalesCategory(@Header("Authorization") String bearerToken, @Path("id") Long categoryId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateSalesCategory not implemented");
    }

    @Override
    public Call<Void> deleteSalesCategory(@Header("Authorization") String bearerToken, @Path("id") Long categoryId) {
        throw new RuntimeException("function deleteSalesCategory not implemented");
    }

    @Override
    public Call<TripUnclassified> createNewUnclassifiedTrip(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewUnclassifiedTrip not implemented");
    }

    @Override
    public Call<TripUnclassified> updateUnclassifiedTrip(@Header("Authorization") String bearerToken, @Path("id") Long unclassifiedId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateUnclassifiedTrip not implemented");
    }

    @Override
    public Call<Void> deleteUnclassifiedTrip(@Header("Authorization") String bearerToken, @Path("id") Long tripId) {
        throw new RuntimeException("function deleteUnclassifiedTrip not implemented");
    }

    /**
     * The page value is ignored, so requesting page zero or any later page gives the same
     * exception.
     */
    @Override
    public Call<Page<TripUnclassified>> getUnclassifiedTrips(@Header("Authorization") String bearerToken, @Query("page") long page) {
        throw new RuntimeException("function TripUnclassified not implemented");
    }

    @Override
    public Call<Vehicle> createNewVehicle(@Header("Authorization") String bearerToken, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function createNewVehicle not implemented");
    }

    @Override
    public Call<Vehicle> updateVehicle(@Header("Authorization") String bearerToken, @Path("id") Long vehicleId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function updateVehicle not implemented");
    }

    @Override
    public Call<Void> deleteVehicle(@Header("Authorization") String bearerToken, @Path("id") Long vehicleId) {
        throw new RuntimeException("function deleteVehicle not implemented");
    }

    @Override
    public Call<List<Vehicle>> getVehicles(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getVehicles not implemented");
    }

    /**
     * There are no arguments at all, so nothing a caller supplies can change the result; every
     * call throws.
     */
    @Override
    public Call<Boolean> isCalculatingDeductions() {
        throw new RuntimeException("function isCalculatingDeductions not implemented");
    }

    /**
     * The credentials map is a HashMap<String, String> that this method never reads or keeps, so
     * nothing from it outlives the call.
     */
    @Override
    public Call<JsonObject> loginUser(@Body HashMap<String, String> params) {
        throw new RuntimeException("function loginUser not implemented");
    }

    @Override
    public Call<JsonObject> createUser(@Body HashMap<String, String> params) {
        throw new RuntimeException("function createUser not implemented");
    }

    /**
     * patchUser accepts any Map implementation, unlike the HashMap parameters elsewhere. Any map
     * type, empty or null, leads to the same exception.
     */
    @Override
    public Call<JsonObject> patchUser(String bearerToken, Long id, Map<String, Object> params) {
        throw new RuntimeException("function patchUser not implemented");
    }

    @Override
    public Call<JsonObject> getUser(@Header("Authorization") String bearerToken, @Path("id") Long userId) {
        throw new RuntimeException("function Object not implemented");
    }

    /**
     * The result type is Call<HashMap<String, Object>>, so an override must produce exactly that
     * parameterised type and not a Call of some other Map.
     */
    @Override
    public Call<HashMap<String, Object>> saveUserVariables(@Header("Authorization") String bearerToken, @Path("id") Long userId, @Body HashMap<String, Object> params) {
        throw new RuntimeException("function Object not implemented");
    }

    @Override
    public Call<Void> resetPassword(@Header("Authorization") String bearerToken, @Path("userId") Long userId, @Body JsonObject params) {
        throw new RuntimeException("function resetPassword not implemented");
    }

    @Override
    public Call<UserPullData> getUserData(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getUserData not implemented");
    }

    @Override
    public Call<Page<Transaction>> getUnclassifiedExpenses(@Header("Authorization") String bearerToken, @QueryMap HashMap<String, Object> params) {
        throw new RuntimeException("function getUnclassifiedExpenses not implemented");
    }

    @Override
    public Call<Page<IncomeTransaction>> getUnclassifiedIncome(@Header("Authorization") String bearerToken, @QueryMap HashMap<String, Object> params) {
        throw new RuntimeException("function getUnclassifiedIncome not implemented");
    }

    @Override
    public Call<Page<Transaction>> getTransactions(@Header("Authorization") String bearerToken, @QueryMap HashMap<String, Object> params) {
        throw new RuntimeException("function getTransactions not implemented");
    }

    @Override
    public Call<Void> hideTransaction(@Header("Authorization") String bearerToken, @Path("id") Long transactionId) {
        throw new RuntimeException("function hideTransaction not implemented");
    }

    @Override
    public Call<JsonObject> getDeductions(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getDeductions not implemented");
    }

    @Override
    public Call<List<Account>> getBankAccounts(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getBankAccounts not implemented");
    }

    @Override
    public Call<List<Banks>> getBanks(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getBanks not implemented");
    }

    @Override
    public Call<List<JsonObject>> getMxBanks(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getMxBanks not implemented");
    }

    @Override
    public Call<Page<SmartMatch>> getSmartMatches(@Header("Authorization") String bearerToken, @Query("page") long page) {
        throw new RuntimeException("function getSmartMatches not implemented");
    }

    @Override
    public Call<Page<SmartMatch>> getSmartMatchQueue(@Header("Authorization") String bearerToken, @Query("page") long page) {
        throw new RuntimeException("function getSmartMatchQueue not implemented");
    }

    @Override
    public Call<Expense> makeSmartMatch(@Header("Authorization") String bearerToken, @Body JsonObject body) {
        throw new RuntimeException("function makeSmartMatch not implemented");
    }

    /**
     * The search string is never parsed, so an empty or malformed query gives the same outcome as
     * a valid one.
     */
    @Override
    public Call<Page<Transaction>> findTransactionsForTotal(@Header("Authorization") String bearerToken, @Query("search") String search) {
        throw new RuntimeException("function findTransactionsForTotal not implemented");
    }

    @Override
    public Call<List<JsonObject>> searchForBanks(@Header("Authorization") String bearerToken, @Query("search") String search) {
        throw new RuntimeException("function searchForBanks not implemented");
    }

    @Override
    public Call<JsonArray> getBankDetail(@Header("Authorization") String bearerToken, @Query("guid") String guid) {
        throw new RuntimeException("function getBankDetail not implemented");
    }

    /**
     * bankLogin takes both a JSON body and a guid query value. Both are ignored, and their order
     * matters only for matching the interface signature.
     */
    @Override
    public Call<JsonObject> bankLogin(@Header("Authorization") String bearerToken, @Body JsonObject body, @Query("guid") String guid) {
        throw new RuntimeException("function bankLogin not implemented");
    }

    @Override
    public Call<JsonArray> getMfaCredentials(@Header("Authorization") String bearerToken, @Query("guid") String guid) {
        throw new RuntimeException("function getMfaCredentials not implemented");
    }

    @Override
    public Call<JsonObject> postMfaCredentials(@Header("Authorization") String bearerToken, @Body JsonObject body) {
        throw new RuntimeException("function postMfaCredentials not implemented");
    }

    @Override
    public Call<Banks> refreshBankAccount(@Header("Authorization") String bearerToken, @Path("id") long id) {
        throw new RuntimeException("function refreshBankAccount not implemented");
    }

    /**
     * Both a Banks body and a path id are accepted, and neither is compared with the other.
     * Mismatched values produce the same exception as matching ones.
     */
    @Override
    public Call<JsonObject> deleteBankAccount(@Header("Authorization") String bearerToken, @Body Banks banks, @Path("id") long id) {
        throw new RuntimeException("function deleteBankAccount not implemented");
    }

    @Override
    public Call<JsonObject> syncMxAccounts(@Header("Authorization") String bearerToken, @Body JsonObject body) {
        throw new RuntimeException("function syncMxAccounts not implemented");
    }

    @Override
    public Call<EmailCredentials> getEmailCredentials(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getEmailCredentials not implemented");
    }

    @Override
    public Call<JsonElement> revokeEmailAccess(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function revokeEmailAccess not implemented");
    }

    @Override
    public Call<Income> classifyIncome(@Header("Authorization") String bearerToken, @Path("id") long categoryId, @Body JsonObject incomeList) {
        throw new RuntimeException("function classifyIncome not implemented");
    }

    /**
     * Institution.Account is a nested type, so an override's signature must spell out the same
     * nested type for both the body and the Call's type argument.
     */
    @Override
    public Call<Institution.Account> putAccount(@Header("Authorization") String bearerToken, @Path("id") long accountId, @Body Institution.Account body) {
        throw new RuntimeException("function putAccount not implemented");
    }

    @Override
    public Call<Void> deleteInstitution(@Header("Authorization") String bearerToken, @Path("id") long id) {
        throw new RuntimeException("function deleteInstitution not implemented");
    }

    @Override
    public Call<JsonObject> getOauthLink(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getOauthLink not implemented");
    }

    @Override
    public Call<JsonObject> getAtriumLink(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getAtriumLink not implemented");
    }

    @Override
    public Call<JsonObject> getReferralLink(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getReferralLink not implemented");
    }

    /**
     * The JsonArray is not walked, so a large calendar payload costs nothing beyond building it
     * before the throw.
     */
    @Override
    public Call<Void> uploadCalendarData(@Header("Authorization") String bearerToken, @Body JsonArray params) {
        throw new RuntimeException("function uploadCalendarData not implemented");
    }

    /**
     * getFavoriteLocations is the last method that throws. Every method after it returns null
     * instead, so callers see two different failure shapes depending on the endpoint.
     */
    @Override
    public Call<List<FavoriteLocation>> getFavoriteLocations(@Header("Authorization") String bearerToken) {
        throw new RuntimeException("function getFavoriteLocations not implemented");
    }

    /**
     * A caller must null-check the result or use a subclass that overrides this method. Calling
     * execute or enqueue on the returned null raises a NullPointerException in the caller, not
     * here.
     */
    @Override
    public Call<FavoriteLocation> createFavoriteLocation(String bearerToken, JsonObject location) {
        // The location JsonObject is neither read, validated nor kept, so null is returned
        // whatever it holds.
        return null;
    }

    @Override
    public Call<Void> deleteFavoriteLocation(String bearerToken, @Path("id") long id) {
        return null;
    }

    /**
     * No exception is raised, so a caller that only catches exceptions will not notice that
     * nothing was deleted. Checking for null is the only signal.
     */
    @Override
    public Call<Void> deleteSmartMatch(String bearerToken, long itemId) {
        return null;
    }

    /**
     * The same null comes back whether or not tripId names an existing trip, so a null check
     * cannot tell a missing trip from an unimplemented call.
     */
    @Override
    public Call<Void> deleteTrip(String bearerToken, long tripId) {
        return null;
    }

    /**
     * userId is a boxed Long and is never unboxed, so null is accepted and null is returned.
     */
    @Override
    public Call<JsonObject> getForwardedEmail(String bearerToken, Long userId) {
        return null;
    }

    /**
     * getInstitutions returns null rather than an empty list wrapped in a Call. A caller that
     * iterates the outcome needs its own empty-list default.
     */
    @Override
    public Call<List<Institution>> getInstitutions(@Header("Authorization") String bearerToken) {
        return null;
    }

    /**
     * page is an int here, while the other paged methods take a long. An override must keep int to
     * match the interface.
     */
    @Override
    public Call<Page<NewsItem>> getNews(String bearerToken, int page) {
        return null;
    }

    /**
     * newsId is ignored, so no dismissal is recorded by this adapter for any value.
     */
    @Override
    public Call<Void> markNewsDismissed(String bearerToken, @Path("newsId") long newsId) {
        return null;
    }

    /**
     * Only the token is passed, and it is not read, so repeated calls have no cumulative effect.
     */
    @Override
    public Call<Void> runSmartMatch(String bearerToken) {
        return null;
    }

    /**
     * The firebaseTokenObject is not stored or forwarded, so nothing persists from this call.
     */
    @Override
    public Call<JsonElement> sendFirebaseTokenToServer(String bearerToken, JsonObject firebaseTokenObject) {
        return null;
    }

    /**
     * Both the location id and the JsonObject are ignored. An override is needed for an update to
     * reach anything.
     */
    @Override
    public Call<FavoriteLocation> updateFavoriteLocation(String bearerToken, @Path("id") long locationId, JsonObject location) {
        return null;
    }

    /**
     * The JsonObject comes before userId in this signature, the reverse of the pattern in most
     * update methods here, and overrides must keep that order.
     */
    @Override
    public Call<JsonObject> updateForwardEmail(String bearerToken, JsonObject object, Long userId) {
        return null;
    }

    /**
     * This takes only the token and returns null, so the caller gets no Call to execute.
     */
    @Override
    public Call<Void> updateToAtrium(@Header("Authorization") String bearerToken) {
        return null;
    }

    /**
     * tripId is a primitive long, so it cannot be null, and the params map is never consulted
     * before null is returned.
     */
    @Override
    public Call<Trip> updateTrip(String bearerToken, long tripId, HashMap<String, Object> params) {
        return null;
    }

    @Override
    public Call<JsonObject> uploadReceiptOcr(String bearerToken, JsonObject object) {
        // The OCR payload is not inspected, so any JsonObject, including an empty one, yields
        // null.
        return null;
    }
}
