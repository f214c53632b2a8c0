/*
 * Builds one shared Gson configuration, OkHttp clients and Retrofit service interfaces, and
 * exposes them through a singleton created at class load. The main client has a network
 * interceptor that passes every 401 and 403 response to a single registered listener. A second
 * client for image downloads is built lazily and adds the stored user's JWT authorization header
 * to each request. Static helpers supply server URLs, date formats and auth headers read from the
 * local Realm user.
 */
package com.brireto.server;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.brireto.application.BriretoApplication;
import com.brireto.banking.BankingApi;
import com.brireto.expense.smartmatchreceipt.PossibleReceiptProvider;
import com.brireto.library.BriretoGeocoder;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.User;
import com.brireto.taxbotvoice.FirmwareInfoApi;

import io.realm.Realm;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("ALL")
public class API {
    static final int API_PAGE_SIZE = 15;
    /**
     * Parses and formats in the device's default time zone; SERVER_DATE_FORMAT_UTC uses the same
     * pattern but fixes the zone to UTC.
     */
    public static final SimpleDateFormat SERVER_DATE_FORMAT=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat SERVER_DATE_FORMAT_UTC=createUTCDateFormat();

    /**
     * Strips "rest/" from the server URL and then appends the landing path, so this page is
     * addressed outside the REST prefix.
     */
    public static final String FORGOT_PASSWORD = ServerUrl.of("https://app.ledger-assist.example/").replace("rest/", "")+"landing/forgot-password";
    public static final String OAUTH_SUCCESS_URL_PART = ServerUrl.of("https://app.ledger-assist.example/smartmatch/email-sync/success");
    public static final String REPORTS_URL = ServerUrl.of("https://app.ledger-assist.example/mobile/profit-loss-report");
    public static final String TUTORIALS = "https://tutorials.ledger-assist.example/";
    /**
     * Built by plain concatenation, so it relies on TUTORIALS ending in a slash.
     */
    public static final String VOICE_TUTORIALS = TUTORIALS+"voice.html";
    public static final String RECEIPT = ServerUrl.of("https://app.ledger-assist.example/rest/web/receipt");

    public static final String ATRIUM_BANKING = ServerUrl.of("https://app.ledger-assist.example/web/banking/mobile-login");

    public static final String HEADER_AUTHORIZATION = "Authorization";

    public BriretoApiService apiService;
    public BankingApi bankingApi;
    public SmartMatchMeetingAPI meetingApi;
    public FirmwareInfoApi firmwareApi;
    public Gson gson;
    public PossibleReceiptProvider.PossibleReceiptsInterface possibleReceiptsApi;
    public OkHttpClient client;
    public BriretoGeocoder briretoGeocoder;
    private BriretoGeocoder.GeocodeFarmApiInterface geofarmService;

    private RequestInterceptor mInterceptor;

    private OkHttpClient picassoDownloaderClient = null;

    /**
     * Returns an empty map when no User row exists, so callers send requests without auth instead
     * of failing. For a user whose token is abc, the map holds Content-Type application/json and
     * Authorization "jwt abc". The Realm opened here is closed before the method returns.
     */
    public static HashMap<String, String> getAuthHeaders(Context context){
        Realm tempRealm = BriretoApplication.getRealm(context);
        User u = tempRealm.where(User.class).findFirst();
        HashMap<String, String> headers = new HashMap<>();
        if(u != null) {
            headers.put("Content-Type", "application/json");
            headers.put(HEADER_AUTHORIZATION, "jwt " + u.getToken());
        }
        tempRealm.close();
        return headers;
    }


    /**
     * Created eagerly during class initialization, so the Gson instance, the clients and the
     * services all exist before any caller can reach getInstance.
     */
    private static API ourInstance = new API();

    public static API getInstance() {
        return ourInstance;
    }

    private static SimpleDateFormat createUTCDateFormat(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    public static OkHttp3Downloader getPicassoDownloader(Context context){
        // Passes the application context, so the cached client below holds no reference to an
        // activity.
        return new OkHttp3Downloader(getPicassoDownloaderClient(context.getApplicationContext()));
    }

    public static OkHttpClient getOkHttpClient(){
        return getInstance().client;
    }

    public static OkHttpClient getPicassoDownloaderClient(final Context context){
        // Built on first use and reused afterwards; the context captured here is the one every
        // later request uses to read auth headers.
        if(getInstance().picassoDownloaderClient == null){
            getInstance().picassoDownloaderClient =
                    new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    Request.Builder requestBuilder = original.newBuilder();

                    // Headers are looked up on every request, so a token change in Realm applies
                    // to the next image download without rebuilding the client. Content-Type is
                    // skipped, so only the Authorization header is added.
                    for(Map.Entry<String, String> header: getAuthHeaders(context.getApplicationContext()).entrySet()){
                        if(!header.getKey().equals("Content-Type"))
                            requestBuilder.addHeader(header.getKey(), header.getValue());
                    }

                    Request request = requestBuilder.build();
                    Response response = chain.proceed(request);
                    return response;

                }
            }).connectTimeout(10, TimeUnit.SECONDS).build();

        }
        return getInstance().picassoDownloaderClient;
    }

    private API() {
        Type smartMatchType = new TypeToken<SmartMatch>(){}.getType();

        // Maps camelCase fields to lower_case_with_underscores, e.g. a field firstName is read and
        // written as first_name.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(smartMatchType, new SmartMatch.SmartMatchTypeAdapter())
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date value) throws IOException {
                        // Writes with Gson's ISO 8601 helper, while read below parses a fixed
                        // pattern in the device time zone, so outgoing and incoming dates do not
                        // share one format.
                        out.value(ISO8601Utils.format(value));
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {

                        String value = in.nextString();
                        try {
                            // A new formatter is made on each call. DateFormat.parse(String) stops
                            // once the pattern is matched, so trailing text after the seconds is
                            // ignored, while text that does not match from the start throws.
                            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(value);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Reached only after a parse failure; turning it into an IOException makes
                        // Gson's deserialization fail instead of yielding a null date.
                        throw new IOException("Date '"+value+"' could not be parsed.");
                    }
                })
                .create();

         mInterceptor = new RequestInterceptor();

        // Added as a network interceptor, it runs for requests that reach the network and sees the
        // real status codes. Passing null to cache turns response caching off.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(mInterceptor)
                .cache(null)
                .build();

        // These four services share this client, base URL and Gson, so they all get the timeouts
        // and the unauthorized reporting.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(ServerUrl.of("https://app.ledger-assist.example/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        apiService = retrofit.create(BriretoApiService.class);
        bankingApi = retrofit.create(BankingApi.class);
        meetingApi = retrofit.create(SmartMatchMeetingAPI.class);
        firmwareApi = retrofit.create(FirmwareInfoApi.class);

        // Needs its own Retrofit instance because only this interface gets the RxJava 2 call
        // adapter, which lets it return reactive types.
        possibleReceiptsApi = new Retrofit.Builder()
                .client(client)
                .baseUrl(ServerUrl.of("https://app.ledger-assist.example/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(PossibleReceiptProvider.PossibleReceiptsInterface.class);


        // Uses a different base host but still the shared client, so its 401 and 403 responses
        // also reach the unauthorized listener.
        geofarmService = new Retrofit.Builder()
                .client(client)
                .baseUrl(ServerUrl.of("https://www.geocode.farm/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(BriretoGeocoder.GeocodeFarmApiInterface.class);

        briretoGeocoder = new BriretoGeocoder(geofarmService);
    }

    public static void mock(Context context){
        // Replaces only apiService; the banking, meeting, firmware, receipt and geocoding services
        // keep using the network.
        API.getInstance().apiService = new MockAPIService(context);
    }


    /**
     * Only one listener is held, so registering another replaces the previous one.
     */
    public void setUnauthorizedListener(UnauthorizedRequestListener listener){
        mInterceptor.setListener(listener);
    }

    public void removeUnauthorizedListener(){
        mInterceptor.setListener(null);
    }

    /**
     * One instance serves every request made through the main client, so the listener it holds
     * applies to all of them.
     */
    private class RequestInterceptor implements Interceptor {


        private UnauthorizedRequestListener mListener;

        public void setListener(UnauthorizedRequestListener listener) {
            this.mListener = listener;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {

            try{
                Request r = chain.request().newBuilder().build();
                Buffer b = new Buffer();
                r.body().writeTo(b);
                b.readUtf8();
            }catch(Exception ex){

            }

            Request original = chain.request();
            Headers.Builder headers = original.headers().newBuilder();
            // the built headers are not attached; the original request is sent unchanged
            headers.add("Content-Type","application/json").build();
            Response response = chain.proceed(original);

            // The response is returned unchanged either way. The listener is only notified, and it
            // runs on whatever thread is executing the call.
            if(response.code() == 401 || response.code() == 403){
                if(mListener != null){
                    mListener.onUnauthorizedRequest();
                }
            }

            return response;
        }


    }

    /**
     * Called once for each 401 or 403 response seen while the listener is registered.
     */
    public interface UnauthorizedRequestListener{
        void onUnauthorizedRequest();
    }

}
