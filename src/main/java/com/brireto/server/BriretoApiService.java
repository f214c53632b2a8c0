/*
 * Declares the HTTP endpoints the client calls as a Retrofit interface, whose implementation
 * Retrofit generates at runtime. Each method only builds a Call, and no request is sent until
 * execute or enqueue runs it. Most methods take the full Authorization header value as a plain
 * string on every call, and the interface holds no state of its own. Request bodies are HashMaps,
 * Maps, Gson trees or model objects, and paged results come back wrapped in Page. Paths that begin
 * with a slash resolve from the base URL's host root, while the others are appended to the base
 * URL's own path.
 */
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
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface BriretoApiService {
    /**
     * Unlike most paths here, this one has no rest/ prefix. Retrofit appends it directly to the
     * base URL's path.
     */
    @GET("web/banking/mobile-login/sso-link")
    Call<JsonObject> getAtriumLink(@Header("Authorization") String authToken);

    @GET("rest/smartmatch/email-credentials")
    Call<EmailCredentials> getEmailCredentials(@Header("Authorization") String authToken);

    @DELETE("rest/smartmatch/email-credentials")
    Call<JsonElement> revokeEmailAccess(@Header("Authorization") String authToken);

    /**
     * The page number goes out as a decimal query string, for example page=3. The queue variant
     * below uses the same parameter on the /queue subpath.
     */
    @GET("rest/smartmatch/matches")
    Call<Page<SmartMatch>> getSmartMatches(@Header("Authorization") String authToken, @Query("page") long pageNumber);

    @GET("rest/smartmatch/matches/queue")
    Call<Page<SmartMatch>> getSmartMatchQueue(@Header("Authorization") String authToken, @Query("page") long pageNumber);

    /**
     * The id is a boxed Long. Retrofit fails the call with IllegalArgumentException if a path
     * value is null, so a missing user id never reaches the server.
     */
    @GET("rest/web/user/{id}")
    Call<JsonObject> getUser(@Header("Authorization") String authToken, @Path("id") Long userId);

    /**
     * No Authorization header is sent. Each map entry becomes one query parameter from its string
     * form, and a null key or null value fails the call.
     */
    @GET("/rest/web/here-routing")
    Call<JsonObject> getRouteBack(@QueryMap HashMap<String, Object> params);

    /**
     * The expense part is sent under the form name expense. The file part must already carry its
     * own name and filename, and Retrofit skips a null file part, so a receipt can be sent without
     * a file.
     */
    @Multipart
    @POST("rest/web/receipt")
    Call<ResponseBody> saveReceipt(@Header("Authorization") String authToken, @Part("expense") RequestBody expense,
                                              @Part MultipartBody.Part file);

    @GET("rest/web/receipt/{id}")
    Call<Receipt> getReceipt(@Header("Authorization") String authToken, @Path("id") Long receiptId);

    /**
     * PATCH to this path is declared three times: saveUserVariables sends a HashMap body,
     * patchUserWithLogo sends multipart parts, and patchUser sends a Map body.
     */
    @PATCH("rest/web/user/{id}")
    Call<HashMap<String, Object>> saveUserVariables(@Header("Authorization") String authToken, @Path("id") Long userId, @Body HashMap<String, Object> updatedUser);

    /**
     * This call and createUser send no Authorization header. The caller reads the JsonObject
     * response itself.
     */
    @POST("rest/web/token")
    Call<JsonObject> loginUser(@Body HashMap<String, String> user);

    @GET("rest/web/get-user-data")
    Call<UserPullData> getUserData(@Header("Authorization") String authorization);

    @POST("rest/web/trip")
    Call<Trip> createNewTrip(@Header("Authorization") String token, @Body HashMap<String, Object> trip);

    /**
     * This hits the same path as createNewTrip, but as multipart instead of a JSON body. Every
     * argument is a raw MultipartBody.Part that must already name its form field. Null parts are
     * skipped, so audio or any other field can be left out.
     */
    @Multipart
    @POST("rest/web/trip")
    Call<Trip> createNewTripWithAudio(@Header("Authorization") String token,
                                      @Part MultipartBody.Part audio,
                                      @Part MultipartBody.Part destination,
                                      @Part MultipartBody.Part endDate,
                                      @Part MultipartBody.Part startDate,
                                      @Part MultipartBody.Part startAddress,
                                      @Part MultipartBody.Part description,
                                      @Part MultipartBody.Part tripName,
                                      @Part MultipartBody.Part tripType);


    @POST("rest/web/category")
    Call<Category> createNewCategory(@Header("Authorization") String authToken, @Body HashMap<String, Object> category);

    @POST("rest/web/business")
    Call<Business> createNewBusiness(@Header("Authorization") String authToken, @Body HashMap<String, Object> business);

    @POST("rest/web/vehicle")
    Call<Vehicle> createNewVehicle(@Header("Authorization") String authToken, @Body HashMap<String, Object> vehicle);

    @POST("rest/web/odometer")
    Call<Odometer> createNewOdometer(@Header("Authorization") String authToken, @Body HashMap<String, Object> odometer);

    /**
     * Listing uses web/category without the rest/ prefix, while create, update and delete use
     * rest/web/category. The two requests therefore resolve to different URLs under the same base.
     */
    @GET("web/category")
    Call<List<Category>> getCategories(@Header("Authorization") String authToken);

    @GET("rest/web/business")
    Call<List<Business>> getBusinesses(@Header("Authorization") String authToken);

    @GET("rest/web/vehicle")
    Call<List<Vehicle>> getVehicles(@Header("Authorization") String authToken);

    @PUT("rest/web/category/{id}")
    Call<Category> updateCategory(@Header("Authorization") String authToken,
                                  @Path("id") Long categoryId, @Body HashMap<String, Object> updateCategory);

    @PUT("rest/web/business/{id}")
    Call<Business> updateBusiness(@Header("Authorization") String authToken,
                                  @Path("id") Long businessId, @Body HashMap<String, Object> newBusiness);

    @PUT("rest/web/vehicle/{id}")
    Call<Vehicle> updateVehicle(@Header("Authorization") String authToken,
                                @Path("id") Long vehicleId, @Body HashMap<String, Object> updateVehicle);

    @PUT("rest/web/odometer/{id}")
    Call<Odometer> updateOdometer(@Header("Authorization") String authToken,
                                  @Path("id") Long odometerId, @Body HashMap<String, Object> updateOdometer);

    /**
     * With a Void response type the body is discarded. Callers can only judge success by the
     * status code, through Response.isSuccessful.
     */
    @DELETE("rest/web/category/{id}")
    Call<Void> deleteCategory(@Header("Authorization") String authToken, @Path("id") Long categoryId);

    @DELETE("rest/web/business/{id}")
    Call<Void> deleteBusiness(@Header("Authorization") String authToken, @Path("id") Long businessId);

    @DELETE("rest/web/vehicle/{id}")
    Call<Void> deleteVehicle(@Header("Authorization") String authToken, @Path("id") Long vehicleId);

    @DELETE("rest/web/odometer/{id}")
    Call<Void> deleteOdometer(@Header("Authorization") String authToken, @Path("id") Long odometerId);

    @GET("rest/web/trip")
    Call<Page<Trip>> getTrips(@Header("Authorization") String authToken, @Query("page") long page);

    /**
     * All four favorite-place endpoints use the absolute form with a leading slash, so they ignore
     * any path segment in the base URL.
     */
    @POST("/rest/web/trip/favorite-place")
    Call<FavoriteLocation> createFavoriteLocation(@Header("Authorization") String authToken, @Body JsonObject favoriteLocation);

    /**
     * The id is a primitive long, so it can never be null here, unlike the boxed Long ids used
     * elsewhere.
     */
    @PUT("/rest/web/trip/favorite-place/{id}")
    Call<FavoriteLocation> updateFavoriteLocation(@Header("Authorization") String authToken, @Path("id") long id, @Body JsonObject favoriteLocation);

    @POST("rest/smartmatch/make-match")
    Call<Expense> makeSmartMatch(@Header("Authorization") String authToken, @Body JsonObject smartMatch);

    @PUT("rest/web/trip/{id}")
    Call<Trip> updateTrip(@Header("Authorization") String authToken, @Path("id") long id, @Body HashMap<String, Object> body);

    @GET("rest/web/estimated-deductions")
    Call<JsonObject> getDeductions(@Header("Authorization") String authToken);

    @GET("rest/web/unclassified/trip")
    Call<Page<TripUnclassified>> getUnclassifiedTrips(@Header("Authorization") String authToken, @Query("page") long page);

    /**
     * This takes no parameters and sends no Authorization header. The response body is converted
     * directly to a Boolean.
     */
    @GET("rest/web/calculating-deductions")
    Call<Boolean> isCalculatingDeductions();

    @POST("rest/web/unclassified/trip")
    Call<TripUnclassified> createNewUnclassifiedTrip(@Header("Authorization") String token, @Body HashMap<String, Object> trip);

    /**
     * This path has neither a leading slash nor a rest/ prefix.
     */
    @GET("smartmatch/mobile/sso-link")
    Call<JsonObject> getOauthLink(@Header("Authorization") String token);


    @PUT("rest/web/unclassified/trip/{id}")
    Call<TripUnclassified> updateUnclassifiedTrip(@Header("Authorization") String authToken,
                                  @Path("id") Long tripId, @Body HashMap<String, Object> updateTrip);

    @POST("rest/web/user")
    Call<JsonObject> createUser(@Body HashMap<String, String> userData);

    /**
     * This is the same GET path as getBankAccounts below. The same response is read as Banks here
     * and as Account there, depending on which method is called.
     */
    @GET("rest/web/banking/accounts")
    Call<List<Banks>> getBanks(@Header("Authorization") String authToken);

    @GET("rest/web/banking/accounts")
    Call<List<Account>> getBankAccounts(@Header("Authorization") String authToken);


    /**
     * No body is declared. Because PATCH requires one, Retrofit sends an empty request body.
     * deleteBankAccount uses this same path but sends a Banks body.
     */
    @PATCH("rest/web/banking/accounts/{id}")
    Call<Banks> refreshBankAccount(@Header("Authorization") String authToken, @Path("id") long id);

    @PUT("rest/web/banking/accounts/{id}")
    Call<Institution.Account> putAccount(@Header("Authorization") String authToken, @Path("id") long id, @Body Institution.Account account);

    @GET("rest/web/banking/institutions")
    Call<List<Institution>> getInstitutions(@Header("Authorization") String authToken);

    /**
     * Unlike the other paged calls, this one sets page_size rather than a page number.
     */
    @GET("/rest/web/news")
    Call<Page<NewsItem>> getNews(@Header("Authorization") String authToken, @Query("page_size") int pageSize);

    /**
     * The trailing slash is part of the path and is sent as written.
     */
    @POST("/rest/web/news/{newsId}/dismiss/")
    Call<Void> markNewsDismissed(@Header("Authorization") String authToken, @Path("newsId") long newsId);

    @GET("/rest/affiliate-link")
    Call<JsonObject> getReferralLink(@Header("Authorization") String authToken);

    /**
     * A null memberGuid drops the guid query parameter rather than failing the call.
     */
    @GET("rest/web/mxbanking/mfa-credentials")
    Call<JsonArray> getMfaCredentials(@Header("Authorization") String authToken, @Query("guid") String memberGuid);

    @POST("rest/web/mxbanking/mfa-credentials")
    Call<JsonObject> postMfaCredentials(@Header("Authorization") String authToken, @Body JsonObject body);

    @GET("rest/web/mxbanking/institution")
    Call<JsonArray> getBankDetail(@Header("Authorization") String authToken, @Query("guid") String memberGuid);

    /**
     * The credentials go in the JSON body and the institution guid goes in the query string, so
     * both must be set for a login attempt.
     */
    @POST("rest/web/mxbanking/institution")
    Call<JsonObject> bankLogin(@Header("Authorization") String authToken, @Body JsonObject fields, @Query("guid") String bankGuid);

    @GET("rest/web/mxbanking/institutions")
    Call<List<JsonObject>> searchForBanks(@Header("Authorization") String authToken, @Query("search") String search);

    @GET("rest/web/mxbanking/accounts")
    Call<List<JsonObject>> getMxBanks(@Header("Authorization") String authToken);

    @POST("rest/web/mxbanking/accounts")
    Call<JsonObject> syncMxAccounts(@Header("Authorization") String authToken, @Body JsonObject accountGuids);

    /**
     * Each filter entry becomes its own query parameter, and a null value in the map fails the
     * call. getUnclassifiedExpenses and getUnclassifiedIncome follow the same rule.
     */
    @GET("rest/web/transaction")
    Call<Page<Transaction>> getTransactions(@Header("Authorization") String authToken, @QueryMap HashMap<String, Object> filters);

    @GET("rest/web/unclassified-expense")
    Call<Page<Transaction>> getUnclassifiedExpenses(@Header("Authorization") String authToken, @QueryMap HashMap<String, Object> filters);

    /**
     * A null query omits the search parameter entirely.
     */
    @GET("rest/web/transaction/total")
    Call<Page<Transaction>> findTransactionsForTotal(@Header("Authorization") String authToken, @Query("search") String query);

    @GET("rest/web/unclassified-income")
    Call<Page<IncomeTransaction>> getUnclassifiedIncome(@Header("Authorization") String authToken, @QueryMap HashMap<String, Object> filters);

    @POST("rest/web/income")
    Call<Income> createNewIncome(@Header("Authorization") String authToken, @Body JsonObject income);

    /**
     * The id in the path names a transaction, and the body describes the income it becomes.
     */
    @POST("rest/web/transaction/{id}/classify-income")
    Call<Income> classifyIncome(@Header("Authorization") String token, @Path("id") long id, @Body JsonObject income);

    @GET("rest/web/expense")
    Call<Page<Expense>> getExpenses(@Header("Authorization") String authToken, @Query("page") long page);

    /**
     * This is the same DELETE path as deleteSmartMatch. This method takes a boxed Long that must
     * not be null; the other takes a primitive long.
     */
    @DELETE("rest/web/transaction/{id}")
    Call<Void> hideTransaction(@Header("Authorization") String authToken, @Path("id") Long tripId);

    @GET("rest/web/income")
    Call<Page<Income>> getIncome(@Header("Authorization") String authToken, @Query("page") long page);

    @PUT("rest/web/income/{id}")
    Call<Income> updateIncome(@Header("Authorization") String authToken, @Path("id") Long id,
                              @Body HashMap<String, Object> income);

    @DELETE("rest/web/income/{id}")
    Call<Void> deleteIncome(@Header("Authorization") String authToken, @Path("id") Long id);

    @DELETE("rest/web/trip/{id}")
    Call<Void> deleteTrip(@Header("Authorization") String authToken, @Path("id") long id);

    @DELETE("rest/web/unclassified/trip/{id}")
    Call<Void> deleteUnclassifiedTrip(@Header("Authorization") String authToken, @Path("id") Long id);

    @DELETE("rest/web/expense/{id}")
    Call<Void> deleteExpense(@Header("Authorization") String authToken, @Path("id") Long id);

    /**
     * Unclassified receipts are deleted under rest/smartmatch, while deleteReceipt targets
     * rest/web/receipt.
     */
    @DELETE("rest/smartmatch/receipt/{id}")
    Call<Void> deleteUnclassifiedReceipt(@Header("Authorization") String authToken, @Path("id") long id);

    @DELETE("rest/web/banking/institution/{id}")
    Call<Void> deleteInstitution(@Header("Authorization") String authToken, @Path("id") long id);

    @DELETE("rest/web/receipt/{id}")
    Call<Void> deleteReceipt(@Header("Authorization") String authToken, @Path("id") Long tripId);

    @DELETE("rest/web/transaction/{id}")
    Call<Void> deleteSmartMatch(@Header("Authorization") String authToken, @Path("id") long id);

    /**
     * The path begins with a slash and so resolves from the host root. The whole JSON array is
     * sent as the body.
     */
    @POST("/rest/ml/calendar-upload")
    Call<Void> uploadCalendarData(@Header("Authorization") String authToken, @Body JsonArray calendarEvents);

    @POST("rest/ml/ocrdata-create")
    Call<JsonObject> uploadReceiptOcr(@Header("Authorization") String authToken, @Body JsonObject fieldsToUpdate);

    @PUT("rest/web/expense/{id}")
    Call<Expense> updateExpense(@Header("Authorization") String authToken, @Path("id") Long id,
                                @Body HashMap<String, Object> expense);

    /**
     * The file name travels as a separate name part. The file part must already carry its own form
     * name.
     */
    @Multipart
    @POST("rest/smartmatch/receipt")
    Call<UnclassifiedReceipt> uploadUnclassifiedReceipt(@Header("Authorization") String authToken,
                                                        @Part("name") RequestBody fileName,
                                                        @Part MultipartBody.Part file);

    /**
     * Any null part is left out of the multipart body, so only the fields passed non-null are sent
     * in the PATCH.
     */
    @Multipart
    @PATCH("rest/web/user/{id}")
    Call<JsonObject> patchUserWithLogo(@Header("Authorization") String authToken,
                                           @Path("id") Long userId,
                                            @Part MultipartBody.Part firstName,
                                            @Part MultipartBody.Part lastName,
                                            @Part MultipartBody.Part email,
                                            @Part MultipartBody.Part defaultBusiness,
                                            @Part MultipartBody.Part logo);

    /**
     * The Map is serialized as the JSON body.
     */
    @PATCH("rest/web/user/{id}")
    Call<JsonObject> patchUser(@Header("Authorization") String authToken,
                                   @Path("id") Long userId,
                                   @Body Map<String, Object> user);

    @POST("rest/web/expense")
    Call<Expense> createNewExpense(@Header("Authorization") String authToken, @Body HashMap<String, Object> expense);

    @GET("/rest/smartmatch/user/{userId}")
    Call<JsonObject> getForwardedEmail(@Header("Authorization") String authHeader, @Path("userId") Long userId);

    /**
     * Parameter order does not matter to Retrofit: the body and the path id are matched by their
     * annotations.
     */
    @PATCH("/rest/smartmatch/user/{userId}")
    Call<JsonObject> updateForwardEmail(@Header("Authorization") String authHeader, @Body JsonObject body, @Path("userId") Long userId);

    /**
     * This is a GET with no response body, so only the status code reports the outcome.
     */
    @GET("/rest/smartmatch/run-smartmatch")
    Call<Void> runSmartMatch(@Header("Authorization") String authHeader);

    /**
     * This is a POST without a declared body, so Retrofit sends an empty one.
     */
    @POST("/rest/web/mxbanking/set-atrium")
    Call<Void> updateToAtrium(@Header("Authorization") String authHeader);

    /**
     * This uses the same PATCH path as refreshBankAccount but carries a serialized Banks body.
     * ins_id fills the {id} segment.
     */
    @PATCH("rest/web/banking/accounts/{id}")
    Call<JsonObject> deleteBankAccount(@Header("Authorization") String authToken, @Body Banks bank, @Path("id") long ins_id);

    @POST("rest/web/sales-category")
    Call<SalesCategory> createNewSalesCategory(@Header("Authorization") String authToken, @Body HashMap<String, Object> salesCategory);

    @PUT("rest/web/sales-category/{id}")
    Call<SalesCategory> updateSalesCategory(@Header("Authorization") String authToken, @Path("id") Long salesCategoryId, @Body HashMap<String, Object> updatedSalesCategory);

    @DELETE("rest/web/sales-category/{id}")
    Call<Void> deleteSalesCategory(@Header("Authorization") String authToken, @Path("id") Long salesCategoryId);

    @GET("/rest/web/trip/favorite-place")
    Call<List<FavoriteLocation>> getFavoriteLocations(@Header("Authorization") String authToken);

    @DELETE("/rest/web/trip/favorite-place/{id}")
    Call<Void> deleteFavoriteLocation(@Header("Authorization") String authToken, @Path("id") long favoriteLocationId);

    /**
     * The password fields go in the JSON body, and the user id fills the path.
     */
    @POST("rest/web/user/{userId}/change-password")
    Call<Void> resetPassword(@Header("Authorization") String authToken, @Path("userId") Long userId, @Body JsonObject password);

    /**
     * A JsonElement response accepts any JSON shape, whether object, array or primitive.
     */
    @POST("/rest/web/notifications/android/devices")
    Call<JsonElement> sendFirebaseTokenToServer(@Header("Authorization") String authToken, @Body JsonObject body);
}
