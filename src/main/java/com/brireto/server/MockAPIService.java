/*
 * Stands in for the real API service by building canned or in-memory responses and wrapping them
 * through Retrofit's mock BehaviorDelegate, so callers still receive ordinary Call objects.
 * initialize creates the delegate once, using default NetworkBehavior and a single-thread
 * background executor. Favourite locations live in an in-memory list: the first fetch seeds it,
 * and the create, update and delete methods then change it. Smart matches are read from a raw
 * resource, which needs the Context constructor. Routing replies are built from whatever JSON text
 * is in mockRoutingResponse.
 */
package com.brireto.server;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.brireto.R;
import com.brireto.misc.PageType;
import com.brireto.model.EmailCredentials;
import com.brireto.model.Page;
import com.brireto.realm.Business;
import com.brireto.realm.Expense;
import com.brireto.realm.FavoriteLocation;
import com.brireto.realm.Income;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.mock.BehaviorDelegate;
import retrofit2.mock.MockRetrofit;
import retrofit2.mock.NetworkBehavior;

import timber.log.Timber;

public class MockAPIService extends BriretoApiServiceAdapter {

    /**
     * Generic type used to turn a payload map into a JSON tree in createNewBusiness.
     */
    private Type mapType = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    /**
     * Wraps a chosen response object in a Call of the matching BriretoApiService method.
     */
    private BehaviorDelegate<BriretoApiService> delegate;
    /**
     * Shared store for the favourite-location methods, held only in memory for the life of this
     * instance.
     */
    private List<FavoriteLocation> favoriteLocations = new ArrayList<>();
    /**
     * Stays null under the no-argument constructor, so getSmartMatches then cannot open its
     * resource.
     */
    private Resources resources;

    /**
     * Must hold JSON object text before getRouteBack is called, since that method parses it
     * directly.
     */
    public String mockRoutingResponse = "";

    public MockAPIService() {
        initialize();
    }

    public MockAPIService(Context context) {
        resources = context.getResources();
        initialize();
    }

    private void initialize() {
        // Retrofit.Builder requires a base URL, but the responses here are supplied by the
        // delegate.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://mock.service.example")
                .build();

        NetworkBehavior networkBehavior = NetworkBehavior.create();

        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

        MockRetrofit mockRetrofit = new MockRetrofit.Builder(retrofit)
                .networkBehavior(networkBehavior)
                .backgroundExecutor(backgroundExecutor)
                .build();

        delegate = mockRetrofit.create(BriretoApiService.class);
    }

    @Override
    public Call<Business> createNewBusiness(@Header("Authorization") String token, @Body HashMap<String, Object> payload) {
        // Round-trips the payload map through Gson, so the returned Business holds whichever
        // payload fields match its properties.
        JsonElement jsonElement = API.getInstance().gson.toJsonTree(payload, mapType);
        Business business = API.getInstance().gson.fromJson(jsonElement, Business.class);
        return delegate.returningResponse(business).createNewBusiness(token, payload);
    }

    @Override
    public Call<Income> createNewIncome(@Header("Authorization") String token, @Body JsonObject payload) {
        Income newIncome = new Income();
        return delegate.returningResponse(newIncome).createNewIncome(token, payload);
    }

    @Override
    public Call<Void> deleteIncome(@Header("Authorization") String token, @Path("id") Long id) {
        // returningResponse(null) yields a successful Call with no body.
        return delegate.returningResponse(null).deleteIncome(token, id);
    }

    @Override
    public Call<EmailCredentials> getEmailCredentials(@Header("Authorization") String authHeader) {
        EmailCredentials credentials = new EmailCredentials();
        credentials.email = "user@mail.example";
        credentials.accessToken = "mocktoken";
        credentials.hasCredentials = true;
        credentials.refreshToken = "mockrefresh";
        credentials.revokeUri = "revokeit";

        return delegate.returningResponse(credentials).getEmailCredentials(authHeader);
    }

    @Override
    public Call<List<FavoriteLocation>> getFavoriteLocations(@Header("Authorization") String authHeader) {
        // The two fixed entries are seeded only while the list is empty. If both are deleted, they
        // are seeded again on the next fetch.
        if (favoriteLocations.size() == 0) {
            FavoriteLocation loc1 = new FavoriteLocation();
            loc1.setName("Home");
            loc1.setAddress("Anytown ST 00001");
            loc1.setCount(20);
            loc1.setId(1);
            loc1.setFavorite(true);

            FavoriteLocation loc2 = new FavoriteLocation();
            loc2.setName("Work");
            loc2.setAddress("Othertown ST, 00002");
            loc2.setCount(10);
            loc2.setId(2);
            loc2.setFavorite(true);
            favoriteLocations.add(loc1);
            favoriteLocations.add(loc2);
        }
        return delegate.returningResponse(favoriteLocations).getFavoriteLocations(authHeader);
    }

    @Override
    public Call<FavoriteLocation> createFavoriteLocation(String authHeader, JsonObject payload) {
        FavoriteLocation favoriteLocation = API.getInstance().gson.fromJson(payload, FavoriteLocation.class);
        // The id is one more than the highest existing id; with ids 1 and 2, the new favourite gets id 3.
        long maxId = 0;
        for (FavoriteLocation existing : favoriteLocations) {
            maxId = Math.max(maxId, existing.getId());
        }
        favoriteLocation.setId((int) (maxId + 1));
        // Appended to the shared list, so later fetches include it.
        favoriteLocations.add(favoriteLocation);
        return delegate.returningResponse(favoriteLocation).createFavoriteLocation(authHeader, payload);
    }

    @Override
    public Call<FavoriteLocation> updateFavoriteLocation(String authHeader, @Path("id") long id, JsonObject favorite) {
        FavoriteLocation favoriteLocation = API.getInstance().gson.fromJson(favorite, FavoriteLocation.class);
        // The whole list is scanned, so with duplicate ids the last match wins. An unknown id
        // leaves the list unchanged, but the parsed favourite is still echoed back.
        int index = -1;
        for (int i = 0; i < favoriteLocations.size(); i++) {
            if (id == favoriteLocations.get(i).getId()) {
                index = i;
            }
        }
        if (index != -1) {
            // Removing and re-inserting at the same index keeps the list order.
            favoriteLocations.remove(index);
            favoriteLocations.add(index, favoriteLocation);
        }
        return delegate.returningResponse(favoriteLocation).updateFavoriteLocation(authHeader, id, favorite);
    }

    @Override
    public Call<Void> deleteFavoriteLocation(String authHeader, @Path("id") long id) {
        // Only the last entry with a matching id is removed. An unknown id leaves the list
        // unchanged.
        int index = -1;
        for (int i = 0; i < favoriteLocations.size(); i++) {
            if (id == favoriteLocations.get(i).getId()) {
                index = i;
            }
        }
        if (index != -1) {
            favoriteLocations.remove(index);
        }
        return delegate.returningResponse(null).deleteFavoriteLocation(authHeader, id);
    }

    @Override
    public Call<Page<Transaction>> findTransactionsForTotal(@Header("Authorization") String authHeader, @Query("search") String total) {
        List<Transaction> transactions = new ArrayList<>();
        // Builds three transactions at three, one and two times the searched total, in that order:
        // a search of 10 gives 30, 10 and 20. A non-numeric search throws NumberFormatException
        // from parseDouble.
        Transaction tripleTotal = Transaction.mock(Double.parseDouble(total) * 3);
        Transaction exactTotal = Transaction.mock(Double.parseDouble(total));
        Transaction doubleTotal = Transaction.mock(Double.parseDouble(total) * 2);
        transactions.add(tripleTotal);
        transactions.add(exactTotal);
        transactions.add(doubleTotal);
        // Describes a single page of three results with no next or previous link.
        Page<Transaction> page = new Page<>(PageType.ANY_PAGE_TYPE_WORKS_HERE);
        page.setCount(3);
        page.setNum_pages(1);
        page.setPer_page(15);
        HashMap<String, String> links = new HashMap<>();
        links.put("next", null);
        links.put("previous", null);
        page.setLinks(links);
        page.setResults(transactions);
        return delegate.returningResponse(page).findTransactionsForTotal(authHeader, total);
    }

    @Override
    public Call<Expense> makeSmartMatch(@Header("Authorization") String token, @Body JsonObject payload) {
        Expense expense = new Expense();
        return delegate.returningResponse(expense).makeSmartMatch(token, payload);
    }

    @Override
    public Call<Page<SmartMatch>> getSmartMatches(@Header("Authorization") String token, @Query("page") long page) {
        // Both streams are closed by try-with-resources. The text is read one char at a time and
        // parsed by Gson as a page of SmartMatch. The same parsed page is returned for any
        // requested page number.
        try (InputStream smartMatchResource = resources.openRawResource(R.raw.smart_matches);
             BufferedReader in = new BufferedReader(new InputStreamReader(smartMatchResource))) {
            int c = in.read();
            StringBuilder smartMatchStringBuilder = new StringBuilder();
            while (c != -1) {
                smartMatchStringBuilder.append((char) c);
                c = in.read();
            }
            Type briretoPageType = new TypeToken<Page<SmartMatch>>() {
            }.getType();
            String smartMatches = smartMatchStringBuilder.toString();
            Page<SmartMatch> smartMatchPage = API.getInstance().gson.fromJson(smartMatches, briretoPageType);
            return delegate.returningResponse(smartMatchPage).getSmartMatches(token, page);
        } catch (IOException e) {
            Page<SmartMatch> emptyPage = new Page<>(PageType.ANY_PAGE_TYPE_WORKS_HERE);
            emptyPage.setCount(0);
            emptyPage.setNum_pages(1);
            emptyPage.setPer_page(15);
            HashMap<String, String> links = new HashMap<>();
            links.put("next", null);
            links.put("previous", null);
            emptyPage.setLinks(links);
            emptyPage.setResults(new ArrayList<>());
            return delegate.returningResponse(emptyPage).getSmartMatches(token, page);
        }
    }

    @Override
    public Call<JsonObject> getReferralLink(@Header("Authorization") String token) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("source", "mock");
        jsonObject.addProperty("link", "https://service.example/iareareferrallink");
        return delegate.returningResponse(jsonObject).getReferralLink(token);
    }

    @Override
    public Call<JsonObject> getForwardedEmail(String authHeader, Long userId) {
        JsonObject authObject = new JsonObject();
        authObject.addProperty("email", "mockuser");
        return delegate.returningResponse(authObject).getForwardedEmail(authHeader, userId);
    }

    @Override
    public Call<JsonObject> getRouteBack(HashMap<String, Object> map) {
        Timber.d("MOCK ROUTING: %s", mockRoutingResponse);
        // Parsed afresh on each call, so removing "response" below affects only this reply.
        JsonObject transactionTotals = JsonParser.parseString(mockRoutingResponse).getAsJsonObject();
        // Takes the text after "geo!" and before the first comma as the latitude: geo!12.5,3.4
        // gives 12.5. A value without "geo!" throws ArrayIndexOutOfBoundsException.
        String first_lat = ((String) map.get("waypoint0")).split("geo!")[1].split(",")[0];
        Timber.d("FIRST LAT %s", first_lat);
        // Only the exact text "0.0" matches. In that case the reply is returned without its
        // "response" member.
        if (first_lat.equals("0.0")) {
            transactionTotals.remove("response");
        }
        return delegate.returningResponse(transactionTotals).getRouteBack(map);
    }
}
