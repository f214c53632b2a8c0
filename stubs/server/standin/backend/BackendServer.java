// Stands in for the app's backend server: an HTTP server on localhost that keeps its data in
// memory and answers every call the app makes (its Retrofit services, the receipt upload and
// download, routing, the geocoding fallback, firmware and reports), computed from what was sent.
package standin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
    private static final int PAGE_SIZE = 15;
    /** A new sign-up may use the app this long before the purchase gate applies. */
    private static final int TRIAL_DAYS = 14;
    /** Deduction per business distance unit, the rate the app shows for potential deductions. */
    private static final double MILEAGE_RATE = 0.54;
    /** Items whose path is a plain CRUD resource: path, kind, and whether lists are paged. */
    private static final String[][] KINDS = {
            {"rest/web/trip", "trip", "paged"},
            {"rest/web/unclassified/trip", "trip_unclassified", "paged"},
            {"rest/web/expense", "expense", "paged"},
            {"rest/web/income", "income", "paged"},
            {"rest/web/category", "category", "list"},
            {"rest/web/business", "business", "list"},
            {"rest/web/vehicle", "vehicle", "list"},
            {"rest/web/odometer", "odometer", "list"},
            {"rest/web/sales-category", "sales_category", "list"},
            {"rest/web/trip/favorite-place", "favorite_place", "list"},
    };

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(Store.DATE_FORMAT)
            .serializeNulls()
            .disableHtmlEscaping()
            .create();
    private final Store store = new Store();
    /** The server started last in this process, through which a run feeds the bank's side. */
    public static BackendServer running;
    private HttpServer http;
    private File firmwareDir;
    private int geocodesToday;

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        running = server;
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Creates an account as sign-up would, with the given expiration; returns its id. */
    public long addUser(String email, String password, Date expirationDate) {
        synchronized (store) {
            JsonObject profile = new JsonObject();
            profile.addProperty("firstname", "");
            profile.addProperty("lastname", "");
            profile.add("phone_number", JsonNull.INSTANCE);
            return store.addAccount(email, password, Store.format(expirationDate), profile).id;
        }
    }

    /**
     * A bank the user connected through the MX widget, as the aggregator then reports it: an
     * institution with unlinked accounts of the given names.
     */
    private JsonObject connectBank(String email, String institutionName, List<String> accountNames) {
        JsonObject institution = new JsonObject();
        long id = store.nextId();
        institution.addProperty("id", id);
        institution.addProperty("institution_id", id);
        institution.addProperty("institution_name", institutionName);
        institution.addProperty("member_guid", "MBR-" + id);
        institution.addProperty("status", "CONNECTED");
        institution.addProperty("detail_status", "Good");
        institution.addProperty("created", Store.now());
        JsonArray accounts = new JsonArray();
        for (String name : accountNames) {
            JsonObject account = new JsonObject();
            account.addProperty("id", store.nextId());
            account.addProperty("account_nickname", name);
            account.addProperty("institution_name", institutionName);
            account.addProperty("linked_with_brireto", false);
            account.add("business", JsonNull.INSTANCE);
            account.addProperty("created", Store.now());
            accounts.add(account);
        }
        institution.add("accounts", accounts);
        store.byEmail.get(email.toLowerCase()).of("institution").put(id, institution);
        return institution;
    }

    /**
     * A bank transaction of an account, as the bank feed delivers it (spending is negative), with
     * the account's category of that id if any; returns its id.
     */
    public long addTransaction(String email, double total, String vendor, Date postDate, long categoryId) {
        synchronized (store) {
            Store.Account a = store.byEmail.get(email.toLowerCase());
            JsonObject t = new JsonObject();
            t.addProperty("id", store.nextId());
            t.addProperty("total", total);
            t.addProperty("description", vendor);
            t.addProperty("memo", "");
            t.addProperty("post_date", Store.format(postDate));
            t.addProperty("category_name", "");
            t.addProperty("hidden", false);
            t.addProperty("institution", "");
            if (a.of("category").containsKey(categoryId)) t.add("category_obj", a.of("category").get(categoryId));
            a.of("transaction").put(t.get("id").getAsLong(), t);
            return t.get("id").getAsLong();
        }
    }

    /** A calendar meeting of an account that smart match proposes for a transaction; returns its id. */
    public long addMeeting(String email, long transactionId, String purpose, String attendees, Date start) {
        synchronized (store) {
            JsonObject m = new JsonObject();
            m.addProperty("meeting_id", store.nextId());
            m.addProperty("event_id", store.nextId());
            m.addProperty("transaction_id", transactionId);
            m.addProperty("start_date", Store.format(start));
            m.addProperty("end_date", Store.format(start));
            m.addProperty("proposed_purpose", purpose);
            m.addProperty("proposed_attendees", attendees);
            store.byEmail.get(email.toLowerCase()).of("meeting").put(m.get("meeting_id").getAsLong(), m);
            return m.get("meeting_id").getAsLong();
        }
    }

    /** The uploaded calendar events of an account that begin on the day of a date, as proposed meetings. */
    private static List<JsonObject> calendarMeetings(Store.Account a, String date) {
        List<JsonObject> meetings = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : a.of("calendar_event").entrySet()) {
            String begin = Store.format(Date.from(java.time.Instant.parse(str(e.getValue(), "begin"))));
            if (!begin.regionMatches(0, date, 0, 10)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("meeting_id", e.getKey());
            m.addProperty("event_id", e.getKey());
            m.addProperty("start_date", begin);
            m.addProperty("end_date", Store.format(Date.from(java.time.Instant.parse(str(e.getValue(), "end")))));
            m.addProperty("proposed_purpose", str(e.getValue(), "title"));
            m.addProperty("proposed_attendees", "");
            meetings.add(m);
        }
        return meetings;
    }

    /** Firmware files (named by version, e.g. "fw1.2.bin") that the voice endpoints serve. */
    public void setFirmwareDir(File dir) {
        firmwareDir = dir;
    }

    /** Arguments: port (0 = any free port), optionally a firmware folder. Prints the base URL. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) server.setFirmwareDir(new File(args[1]));
        System.out.println(server.url());
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        int status;
        String type, location;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            synchronized (store) {
                reply = route(r);
            }
        } catch (Request.Fail f) {
            reply = json(f.status, f.body);
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            reply = json(400, new Request.Fail(400, "detail", "Malformed request: " + e.getMessage()).body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, new Request.Fail(500, "detail", String.valueOf(e)).body);
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        boolean empty = reply.body == null || reply.body.length == 0;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply noContent() {
        return new Reply(204, null, null);
    }

    private Reply route(Request r) throws IOException {
        // Calls that go without a token
        if (r.is("POST", "rest/web/token")) return login(r.json());
        if (r.is("POST", "rest/web/user")) return signUp(r.json());
        if (r.is("GET", "rest/web/here-routing")) return json(200, routing(r));
        if (r.is("GET", "rest/web/calculating-deductions")) return json(200, new JsonPrimitive(false));
        if (r.is("GET", "rest/voice/versions")) return json(200, firmwareVersions());
        if (r.is("GET", "v3/json/(forward|reverse)")) return json(200, geocode(r));
        if (r.is("GET", "rest/reports/file/(\\w+)/([\\w.]+)")) return reportFile(r.groups[0], r.groups[1]);
        // The bank aggregator's feed: a bank connected in its widget, a new bank transaction
        if (r.is("POST", "aggregator/connect")) {
            JsonObject b = r.json();
            List<String> names = new ArrayList<>();
            for (JsonElement n : b.getAsJsonArray("accounts")) names.add(n.getAsString());
            return json(201, connectBank(str(b, "email"), str(b, "institution_name"), names));
        }
        if (r.is("POST", "aggregator/transaction"))
            return json(201, new JsonPrimitive(addTransaction(str(r.json(), "email"), num(r.json().get("total")), str(r.json(), "description"), new Date(), 0)));
        if (r.is("GET", "smartmatch/email-sync/start")) {
            Reply reply = new Reply(302, null, null);
            reply.location = url() + "smartmatch/email-sync/success";
            return reply;
        }
        // News published by the service's staff (not an app call): the body's fields with a new id
        if (r.is("POST", "rest/web/news")) {
            JsonObject n = r.json();
            n.addProperty("id", store.nextId());
            store.news.put(n.get("id").getAsLong(), n);
            return json(201, n);
        }
        if (r.is("GET", "smartmatch/email-sync/success"))
            return new Reply(200, "text/html", "<html><body>Email linked.</body></html>".getBytes(StandardCharsets.UTF_8));
        // The forgot-password page: a form whose POST records a reset request for a known email
        if (r.is("GET", "landing/forgot-password")) return forgotPassword("");
        if (r.is("POST", "landing/forgot-password")) {
            Matcher m = Pattern.compile("(?:^|&)email=([^&]*)").matcher(new String(r.body, StandardCharsets.UTF_8));
            Store.Account a = m.find() ? store.byEmail.get(java.net.URLDecoder.decode(m.group(1), "UTF-8").toLowerCase()) : null;
            if (a == null) return forgotPassword("<p>Enter the email of your account.</p>");
            a.of("password_reset").put(store.nextId(), new JsonObject());
            return new Reply(200, "text/html", ("<html><body>A password reset link was sent to " + a.email + ".</body></html>").getBytes(StandardCharsets.UTF_8));
        }

        Store.Account a = auth(r);

        // User
        if (r.is("GET", "rest/web/get-user-data")) return json(200, userData(a, token(r)));
        if (r.is("GET", "rest/web/user/(\\d+)")) return json(200, userJson(own(a, r), token(r)));
        if (r.is("PATCH", "rest/web/user/(\\d+)")) return patchUser(own(a, r), r);
        if (r.is("POST", "rest/web/user/(\\d+)/change-password")) return changePassword(own(a, r), r.json());
        if (r.is("GET", "rest/web/estimated-deductions")) return json(200, deductions(a));
        if (r.is("POST", "rest/web/notifications/android/devices")) {
            String device = str(r.json(), "token");
            if (device == null || device.isEmpty()) throw new Request.Fail(400, "token", "This field is required.");
            if (!a.devices.contains(device)) a.devices.add(device);
            JsonObject o = new JsonObject();
            o.addProperty("token", device);
            o.addProperty("active", true);
            return json(201, o);
        }
        if (r.is("GET", "rest/web/file/(\\d+)")) return file(a, r.id(0));

        // Expense receipts
        if (r.is("POST", "rest/web/receipt")) return json(201, uploadReceipt(a, r));
        if (r.is("GET", "rest/web/receipt/(\\d+)")) return json(200, receiptJson(a.get("receipt", r.id(0))));
        if (r.is("GET", "rest/web/receipt/(\\d+)/download")) {
            a.get("receipt", r.id(0));
            return file(a, r.id(0));
        }
        if (r.is("DELETE", "rest/web/receipt/(\\d+)")) {
            delete(a, "receipt", r.id(0));
            return noContent();
        }

        // Plain items
        if (r.is("GET", "web/category")) return json(200, array(listOf(a, "category")));
        for (String[] k : KINDS) {
            if (r.is("GET", k[0]))
                return json(200, k[2].equals("paged") ? page(r, listOf(a, k[1]), k[0], PAGE_SIZE) : array(listOf(a, k[1])));
            if (r.is("POST", k[0])) return json(201, out(a, k[1], create(a, k[1], r)));
            if (r.is("PUT", k[0] + "/(\\d+)") || r.is("PATCH", k[0] + "/(\\d+)"))
                return json(200, out(a, k[1], save(a, k[1], a.get(k[1], r.id(0)), r.json())));
            if (r.is("DELETE", k[0] + "/(\\d+)")) {
                delete(a, k[1], r.id(0));
                return noContent();
            }
        }

        // Smart match
        if (r.is("GET", "rest/smartmatch/matches")) return json(200, page(r, smartMatches(a, true), r.path, PAGE_SIZE));
        if (r.is("GET", "rest/smartmatch/matches/queue")) return json(200, page(r, smartMatches(a, false), r.path, PAGE_SIZE));
        if (r.is("POST", "rest/smartmatch/make-match")) return json(201, makeMatch(a, r.json()));
        if (r.is("POST", "rest/smartmatch/receipt")) return json(201, uploadUnclassifiedReceipt(a, r));
        if (r.is("DELETE", "rest/smartmatch/receipt/(\\d+)")) {
            delete(a, "unclassified_receipt", r.id(0));
            return noContent();
        }
        if (r.is("GET", "rest/smartmatch/run-smartmatch")) return noContent();
        if (r.is("POST", "rest/ml/ocrdata-create")) return json(201, ocr(a, r.json()));
        if (r.is("GET", "rest/web/transaction/(\\d+)/possible-receipts")) return json(200, page(r, possibleReceipts(a, r.id(0)), r.path, PAGE_SIZE));
        if (r.is("GET", "rest/smartmatch/user/(\\d+)")) return json(200, forwardEmail(own(a, r)));
        if (r.is("PATCH", "rest/smartmatch/user/(\\d+)")) {
            String email = str(r.json(), "smartmatch_email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Request.Fail(400, "smartmatch_email", "Enter a valid email address.");
            own(a, r).forwardEmail = email;
            return json(200, forwardEmail(a));
        }
        if (r.is("GET", "smartmatch/mobile/sso-link")) return json(200, link("link", url() + "smartmatch/email-sync/start"));

        // Bank transactions
        if (r.is("GET", "rest/web/unclassified-expense")) return json(200, page(r, transactions(a, r, false), r.path, PAGE_SIZE));
        if (r.is("GET", "rest/web/unclassified-income")) return json(200, page(r, transactions(a, r, true), r.path, PAGE_SIZE));
        if (r.is("GET", "rest/web/transaction")) return json(200, page(r, transactions(a, r, null), r.path, PAGE_SIZE));
        if (r.is("GET", "rest/web/transaction/total")) {
            double total = num(r.param("search"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : transactions(a, r, null)) if (Math.abs(Math.abs(num(t.get("total"))) - total) < 0.005) found.add(t);
            return json(200, page(r, found, r.path, PAGE_SIZE));
        }
        if (r.is("DELETE", "rest/web/transaction/(\\d+)")) {
            delete(a, "transaction", r.id(0));
            return noContent();
        }
        if (r.is("POST", "rest/web/transaction/(\\d+)/classify-income")) {
            JsonObject t = a.get("transaction", r.id(0)), body = r.json();
            if (!body.has("total")) body.add("total", t.get("total"));
            if (!body.has("date")) body.add("date", t.get("post_date"));
            JsonObject income = save(a, "income", null, body);
            a.of("transaction").remove(r.id(0));
            return json(201, out(a, "income", income));
        }

        // News and referral
        if (r.is("GET", "rest/web/news")) {
            List<JsonObject> news = new ArrayList<>();
            for (JsonObject n : store.news.values()) if (!a.dismissedNews.contains(n.get("id").getAsLong())) news.add(n);
            return json(200, page(r, news, r.path, r.param("page_size") == null ? PAGE_SIZE : Integer.parseInt(r.param("page_size"))));
        }
        if (r.is("POST", "rest/web/news/(\\d+)/dismiss")) {
            if (!store.news.containsKey(r.id(0))) throw new Request.Fail(404, "detail", "Not found.");
            if (!a.dismissedNews.contains(r.id(0))) a.dismissedNews.add(r.id(0));
            return noContent();
        }
        if (r.is("GET", "rest/affiliate-link")) return json(200, link("link", url() + "referral/" + Long.toString(a.id, 36)));

        // Banking
        if (r.is("GET", "rest/web/banking/institutions") || r.is("GET", "rest/web/mxbanking/loaded-institutions"))
            return json(200, array(listOf(a, "institution")));
        if (r.is("DELETE", "rest/web/banking/institution/(\\d+)")) {
            delete(a, "institution", r.id(0));
            return noContent();
        }
        if (r.is("PUT", "rest/web/banking/accounts/(\\d+)")) return json(200, putAccount(a, r.id(0), r.json()));
        if (r.is("GET", "rest/web/mxbanking/mx-widget")) {
            String member = r.param("member_guid");
            return json(200, link("connect_widget_url", url() + "web/banking/mx-widget" + (member == null ? "" : "?member_guid=" + member)));
        }
        if (r.is("GET", "web/banking/mobile-login/sso-link")) return json(200, link("link", url() + "web/banking/mobile-login"));

        // Meetings of smart matches: those added for the transaction, and the events of its day
        // that the phone's calendar uploaded (each kept once)
        if (r.is("POST", "rest/ml/calendar-upload")) {
            for (JsonElement e : new com.google.gson.JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray())
                if (!a.of("calendar_event").containsValue(e)) a.of("calendar_event").put(store.nextId(), e.getAsJsonObject());
            return noContent();
        }
        if (r.is("GET", "rest/tb1/smartmatch/meetings")) {
            List<JsonObject> meetings = new ArrayList<>();
            for (JsonObject m : a.of("meeting").values())
                if (String.valueOf(m.get("transaction_id")).equals(r.param("transaction-id"))) meetings.add(m);
            for (JsonObject t : a.of("transaction").values())
                if (String.valueOf(t.get("id")).equals(r.param("transaction-id"))) meetings.addAll(calendarMeetings(a, str(t, "post_date")));
            return json(200, page(r, meetings, r.path, PAGE_SIZE));
        }
        if (r.is("POST", "rest/tb1/smartmatch/meetings/feedback")) {
            JsonObject feedback = r.json();
            a.of("meeting_feedback").put(store.nextId(), feedback);
            return json(201, feedback);
        }

        // Voice device firmware
        if (r.is("GET", "rest/voice/binary")) return json(200, firmwareBinary(r.param("version")));

        // Reports
        if (r.is("GET", "rest/web/report/tax-report")) return json(200, generateReport(a, r));
        if (r.is("GET", "rest/web/report/tax-report/status")) {
            JsonObject status = new JsonObject();
            status.addProperty("building", false);
            List<JsonObject> reports = newestFirst(new ArrayList<>(a.of("report").values()), "created");
            status.add("expires", reports.isEmpty() ? JsonNull.INSTANCE : reports.get(0).get("expires"));
            return json(200, status);
        }
        if (r.is("GET", "rest/reports/user-tax-reports"))
            return json(200, page(r, newestFirst(new ArrayList<>(a.of("report").values()), "created"), r.path, PAGE_SIZE));

        throw new Request.Fail(404, "detail", "Not found.");
    }

    // ---------------------------------------------------------------- accounts

    private static Reply forgotPassword(String error) {
        String page = "<html><body><form method=\"post\">" + error + "<input type=\"email\" name=\"email\">"
                + "<button type=\"submit\">Reset password</button></form></body></html>";
        return new Reply(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private Store.Account auth(Request r) {
        if (r.authorization == null || r.authorization.trim().isEmpty())
            throw new Request.Fail(401, "detail", "Authentication credentials were not provided.");
        Store.Account a = r.authorization.toLowerCase().startsWith("jwt ") ? store.byToken.get(token(r)) : null;
        if (a == null) throw new Request.Fail(401, "detail", "Error decoding signature.");
        return a;
    }

    private static String token(Request r) {
        return r.authorization.substring(4).trim();
    }

    /** The account itself when the path's id is its own; another account's id is not found. */
    private static Store.Account own(Store.Account a, Request r) {
        if (r.id(0) != a.id) throw new Request.Fail(404, "detail", "Not found.");
        return a;
    }

    private Reply login(JsonObject body) {
        String email = required(body, "email"), password = required(body, "password");
        Store.Account a = store.byEmail.get(email.toLowerCase());
        if (a == null || !a.password.equals(password))
            throw new Request.Fail(400, "non_field_errors", "Unable to log in with provided credentials.");
        Date expires = parseDate(a.expirationDate);
        if (expires != null && expires.before(new Date()))
            throw new Request.Fail(400, "non_field_errors", "User is expired");
        return json(200, loginBody(a, store.newToken(a)));
    }

    private Reply signUp(JsonObject body) {
        String email = required(body, "email"), password = required(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Request.Fail(400, "email", "Enter a valid email address.");
        if (store.byEmail.containsKey(email.toLowerCase()))
            throw new Request.Fail(400, "email", "user with this email already exists.");
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"firstname", "lastname", "phone_number"})
            profile.add(key, body.has(key) ? body.get(key) : JsonNull.INSTANCE);
        Date expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(TRIAL_DAYS));
        Store.Account a = store.addAccount(email, password, Store.format(expires), profile);
        return json(201, loginBody(a, store.newToken(a)));
    }

    private JsonObject loginBody(Store.Account a, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("apiKey", token);
        o.add("user", userJson(a, token));
        o.addProperty("expense_count", a.of("expense").size());
        o.addProperty("trip_count", a.of("trip").size());
        return o;
    }

    private JsonObject userJson(Store.Account a, String token) {
        JsonObject u = a.profile.deepCopy();
        u.addProperty("id", a.id);
        u.addProperty("flags", 0);
        u.addProperty("token", token);
        u.addProperty("email", a.email);
        u.addProperty("expiration_date", a.expirationDate);
        u.addProperty("show_review_popup", a.showReviewPopup);
        JsonObject v = u.getAsJsonObject("variables");
        v.addProperty("id", a.id);
        v.addProperty("flags", 0);
        for (String kind : new String[]{"business", "vehicle"}) {
            JsonObject current = a.find(kind, v.get("default_" + kind));
            v.add("default_" + kind, current == null ? JsonNull.INSTANCE : out(a, kind, current));
        }
        return u;
    }

    private JsonObject userData(Store.Account a, String token) {
        JsonObject d = new JsonObject();
        d.add("user", userJson(a, token));
        d.add("categories", array(listOf(a, "category")));
        d.add("sales_categories", array(listOf(a, "sales_category")));
        d.add("businesses", array(listOf(a, "business")));
        d.add("vehicles", array(listOf(a, "vehicle")));
        d.add("odometers", array(listOf(a, "odometer")));
        String[][] lists = {{"trips", "trip"}, {"expenses", "expense"}, {"incomes", "income"}, {"trip_unclassified", "trip_unclassified"}};
        for (String[] l : lists) {
            JsonObject wrapped = new JsonObject();
            wrapped.addProperty("count", a.of(l[1]).size());
            wrapped.add(l[1] + "_list", array(listOf(a, l[1])));
            d.add(l[0], wrapped);
        }
        return d;
    }

    private Reply patchUser(Store.Account a, Request r) {
        JsonObject changes = new JsonObject();
        if (r.isMultipart()) {
            String[][] names = {{"firstName", "firstname"}, {"lastName", "lastname"}, {"email", "email"}, {"phone", "phone_number"}};
            Map<String, Request.Part> parts = r.parts();
            for (String[] n : names) if (parts.containsKey(n[0])) changes.addProperty(n[1], parts.get(n[0]).text());
            Request.Part logo = parts.get("logo");
            if (logo != null) {
                long id = store.nextId();
                store.files.put(id, new Store.Blob(a.id, type(logo), logo.data));
                changes.addProperty("logo", url() + "rest/web/file/" + id);
            }
        } else {
            changes = r.json();
        }
        String email = str(changes, "email");
        if (email != null && !email.equalsIgnoreCase(a.email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Request.Fail(400, "email", "Enter a valid email address.");
            if (store.byEmail.containsKey(email.toLowerCase())) throw new Request.Fail(400, "email", "user with this email already exists.");
            store.byEmail.remove(a.email.toLowerCase());
            store.byEmail.put(email.toLowerCase(), a);
            a.email = email;
        }
        for (String key : new String[]{"firstname", "lastname", "phone_number", "logo"})
            if (changes.has(key)) a.profile.add(key, changes.get(key));
        if (changes.has("show_review_popup")) a.showReviewPopup = changes.get("show_review_popup").getAsBoolean();
        if (changes.has("variables") && changes.get("variables").isJsonObject()) {
            JsonObject variables = a.profile.getAsJsonObject("variables");
            for (Map.Entry<String, JsonElement> e : changes.getAsJsonObject("variables").entrySet())
                if (!e.getKey().equals("id") && !e.getKey().equals("flags")) variables.add(e.getKey(), e.getValue());
        }
        return json(200, userJson(a, token(r)));
    }

    private Reply changePassword(Store.Account a, JsonObject body) {
        String current = required(body, "current_password"), next = required(body, "new_password");
        if (!current.equals(a.password)) throw new Request.Fail(400, "current_password", "Wrong password.");
        a.password = next;
        return noContent();
    }

    private JsonObject deductions(Store.Account a) {
        double total = 0;
        for (JsonObject t : a.of("trip").values()) if (!bool(t, "personal")) total += num(t.get("distance")) * MILEAGE_RATE;
        for (JsonObject e : a.of("expense").values()) if (!bool(e, "personal")) total += Math.abs(num(e.get("total")));
        JsonObject o = new JsonObject();
        o.addProperty("deductions", Math.round(total * 100) / 100.0);
        return o;
    }

    private JsonObject forwardEmail(Store.Account a) {
        JsonObject o = new JsonObject();
        o.add("email", a.forwardEmail == null ? JsonNull.INSTANCE : new JsonPrimitive(a.forwardEmail));
        return o;
    }

    // ---------------------------------------------------------------- items

    /** Creates an item from a JSON body, or from form parts (a trip with its audio). */
    private JsonObject create(Store.Account a, String kind, Request r) {
        if (!r.isMultipart()) return save(a, kind, null, r.json());
        JsonObject body = new JsonObject();
        Request.Part audio = null;
        for (Request.Part p : r.parts().values()) {
            if (p.filename != null) {
                audio = p;
                continue;
            }
            String text = p.text();
            body.add(p.name, text.matches("-?\\d+") ? new JsonPrimitive(Long.parseLong(text))
                    : text.matches("-?\\d*\\.\\d+") ? new JsonPrimitive(Double.parseDouble(text)) : new JsonPrimitive(text));
        }
        JsonObject item = save(a, kind, null, body);
        if (audio != null) {
            long id = store.nextId();
            store.files.put(id, new Store.Blob(a.id, type(audio), audio.data));
            item.addProperty("audio", url() + "rest/web/file/" + id);
        }
        return item;
    }

    /** Creates (existing == null) or updates an item from the fields sent, after the checks. */
    private JsonObject save(Store.Account a, String kind, JsonObject existing, JsonObject body) {
        if (kind.equals("income")) {
            if (body.has("category") && a.find("sales_category", body.get("category")) == null)
                throw new Request.Fail(400, "category", "Category deleted or unowned");
            if (body.has("business") && a.find("business", body.get("business")) == null)
                throw new Request.Fail(400, "business", "Business deleted or unowned");
        }
        if (Arrays.asList("business", "category", "vehicle").contains(kind) && str(body, "name") != null) {
            String name = str(body, "name").trim();
            for (JsonObject o : a.of(kind).values())
                if (o != existing && name.equals(String.valueOf(str(o, "name")).trim()))
                    throw new Request.Fail(400, "name", kind + " with this name already exists.");
        }
        JsonObject item = existing == null ? new JsonObject() : existing;
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!e.getKey().equals("id") && !e.getKey().equals("flags")) item.add(e.getKey(), e.getValue());
        if (item.has("trips") && item.get("trips").isJsonArray())
            for (JsonElement t : item.getAsJsonArray("trips"))
                if (t.isJsonObject() && num(t.getAsJsonObject().get("id")) <= 0) t.getAsJsonObject().addProperty("id", store.nextId());
        if (existing == null) {
            item.addProperty("id", store.nextId());
            if (kind.equals("trip_unclassified") && !item.has("created"))
                item.add("created", item.has("date") ? item.get("date") : new JsonPrimitive(Store.now()));
            a.of(kind).put(item.get("id").getAsLong(), item);
        }
        return item;
    }

    private void delete(Store.Account a, String kind, long id) {
        a.get(kind, id);
        a.of(kind).remove(id);
        store.files.remove(id);
        if (kind.equals("expense"))
            for (JsonObject receipt : new ArrayList<>(a.of("receipt").values()))
                if (receipt.get("expense").getAsLong() == id) delete(a, "receipt", receipt.get("id").getAsLong());
    }

    /** The item as the app reads it: flags 0, and each id it refers to as the "<name>_obj" object. */
    private JsonObject out(Store.Account a, String kind, JsonObject item) {
        JsonObject o = item.deepCopy();
        o.addProperty("flags", 0);
        for (String ref : new String[]{"business", "vehicle", "category"}) {
            if (!o.has(ref) || o.get(ref).isJsonObject()) continue;
            JsonObject target = a.find(ref.equals("category") && kind.equals("income") ? "sales_category" : ref, o.remove(ref));
            o.add(ref + "_obj", target == null ? JsonNull.INSTANCE : out(a, ref, target));
        }
        if (kind.equals("expense")) {
            JsonArray receipts = new JsonArray();
            for (JsonObject receipt : a.of("receipt").values())
                if (receipt.get("expense").getAsLong() == item.get("id").getAsLong()) receipts.add(receiptJson(receipt));
            o.add("receipt_objs", receipts);
            JsonArray trips = new JsonArray();
            if (o.has("trips") && o.get("trips").isJsonArray())
                for (JsonElement t : o.getAsJsonArray("trips")) trips.add(t.isJsonObject() ? out(a, "trip", t.getAsJsonObject()) : t);
            o.add("trips", trips);
        }
        return o;
    }

    /** Items of a kind as the app reads them: dated kinds newest first, the others by id. */
    private List<JsonObject> listOf(Store.Account a, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : a.of(kind).values()) list.add(out(a, kind, item));
        return kind.equals("trip_unclassified") ? newestFirst(list, "created") : newestFirst(list, "date");
    }

    /** Sorted by the date field, newest first, then by id; items without it keep id order. */
    private static List<JsonObject> newestFirst(List<JsonObject> list, String field) {
        list.sort(Comparator.comparing((JsonObject o) -> String.valueOf(str(o, field))).reversed()
                .thenComparing(Comparator.comparingDouble((JsonObject o) -> num(o.get("id"))).reversed()));
        if (list.isEmpty() || str(list.get(0), field) == null)
            list.sort(Comparator.comparingDouble((JsonObject o) -> num(o.get("id"))));
        return list;
    }

    private JsonObject page(Request r, List<JsonObject> items, String path, int perPage) {
        int page;
        try {
            page = r.param("page") == null ? 1 : Integer.parseInt(r.param("page"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int pages = perPage < 1 ? 0 : Math.max(1, (items.size() + perPage - 1) / perPage);
        if (page < 1 || page > pages) throw new Request.Fail(404, "detail", "Invalid page.");
        String base = url() + path + "?" + (perPage != PAGE_SIZE ? "page_size=" + perPage + "&" : "") + "page=";
        JsonObject links = new JsonObject();
        links.add("next", page < pages ? new JsonPrimitive(base + (page + 1)) : JsonNull.INSTANCE);
        links.add("previous", page > 1 ? new JsonPrimitive(base + (page - 1)) : JsonNull.INSTANCE);
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.addProperty("per_page", perPage);
        o.addProperty("num_pages", pages);
        o.add("links", links);
        o.add("results", array(items.subList(Math.min(items.size(), (page - 1) * perPage), Math.min(items.size(), page * perPage))));
        return o;
    }

    // ---------------------------------------------------------------- receipts and files

    private JsonObject uploadReceipt(Store.Account a, Request r) {
        Map<String, Request.Part> parts = r.parts();
        Request.Part expense = parts.get("expense"), file = parts.get("receipt");
        if (file == null) throw new Request.Fail(400, "receipt", "No file was submitted.");
        if (expense == null || !expense.text().trim().matches("\\d+") || !a.of("expense").containsKey(Long.parseLong(expense.text().trim())))
            throw new Request.Fail(400, "expense", "Invalid pk - object does not exist.");
        JsonObject receipt = new JsonObject();
        long id = store.nextId();
        receipt.addProperty("id", id);
        receipt.addProperty("expense", Long.parseLong(expense.text().trim()));
        receipt.addProperty("type", type(file));
        receipt.addProperty("size", file.data.length);
        a.of("receipt").put(id, receipt);
        store.files.put(id, new Store.Blob(a.id, type(file), file.data));
        JsonObject o = receiptJson(receipt);
        o.add("expense", receipt.get("expense"));
        o.addProperty("filesize", file.data.length);
        o.addProperty("filetype", type(file));
        return o;
    }

    private JsonObject receiptJson(JsonObject receipt) {
        JsonObject o = new JsonObject();
        o.add("id", receipt.get("id"));
        o.addProperty("flags", 0);
        o.add("type", receipt.get("type"));
        o.add("size", receipt.get("size"));
        o.addProperty("path", url() + "rest/web/receipt/" + receipt.get("id").getAsLong() + "/download");
        return o;
    }

    private Reply file(Store.Account a, long id) {
        Store.Blob blob = store.files.get(id);
        if (blob == null || blob.owner != a.id) throw new Request.Fail(404, "detail", "Not found.");
        return new Reply(200, blob.type, blob.data);
    }

    /** The content type from the file name, else the one the part was sent with. */
    private static String type(Request.Part part) {
        String guess = part.filename == null ? null : URLConnection.guessContentTypeFromName(part.filename);
        return guess != null ? guess : part.type != null && !part.type.startsWith("multipart/") ? part.type : "application/octet-stream";
    }

    // ---------------------------------------------------------------- smart match and transactions

    private JsonObject uploadUnclassifiedReceipt(Store.Account a, Request r) {
        Request.Part file = r.parts().get("receipt");
        if (file == null) throw new Request.Fail(400, "receipt", "No file was submitted.");
        JsonObject receipt = new JsonObject();
        long id = store.nextId();
        receipt.addProperty("id", id);
        receipt.addProperty("date", "");
        receipt.addProperty("created", Store.now());
        receipt.addProperty("type", "");
        receipt.add("cost", JsonNull.INSTANCE);
        receipt.addProperty("image_url", url() + "rest/web/file/" + id);
        receipt.addProperty("original_image_name", file.filename);
        receipt.addProperty("x_coordinate", 0);
        receipt.addProperty("y_coordinate", 0);
        a.of("unclassified_receipt").put(id, receipt);
        store.files.put(id, new Store.Blob(a.id, type(file), file.data));
        return receipt;
    }

    /** Reads the total (the largest amount) and the date from a receipt's recognised text. */
    private JsonObject ocr(Store.Account a, JsonObject body) {
        JsonObject receipt = a.get("unclassified_receipt", (long) num(body.get("receipt_id")));
        String text = String.valueOf(str(body, "text"));
        double max = -1;
        Matcher amounts = Pattern.compile("(\\d{1,3}(?:,\\d{3})*|\\d+)\\.(\\d{2})\\b").matcher(text);
        while (amounts.find()) max = Math.max(max, Double.parseDouble(amounts.group(1).replace(",", "") + "." + amounts.group(2)));
        if (max >= 0) receipt.addProperty("cost", String.format(Locale.US, "%.2f", max));
        Matcher date = Pattern.compile("\\b(\\d{1,2})/(\\d{1,2})/(\\d{4})\\b").matcher(text);
        if (date.find())
            receipt.addProperty("date", String.format(Locale.US, "%s-%02d-%02dT00:00:00", date.group(3), Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2))));
        JsonObject o = new JsonObject();
        o.add("receipt_id", receipt.get("id"));
        o.addProperty("text", text);
        o.add("cost", receipt.get("cost"));
        o.add("date", receipt.get("date"));
        return o;
    }

    /**
     * Matches: each expense transaction with the receipts of the same amount, then each receipt
     * on its own. The queue holds only the receipts on their own.
     */
    private List<JsonObject> smartMatches(Store.Account a, boolean withTransactions) {
        List<JsonObject> matches = new ArrayList<>();
        List<JsonObject> receipts = newestFirst(new ArrayList<>(a.of("unclassified_receipt").values()), "created");
        if (withTransactions) for (JsonObject t : a.of("transaction").values()) {
            if (num(t.get("total")) > 0) continue;
            JsonObject m = new JsonObject();
            m.add("transaction", t);
            m.add("category", t.has("category_obj") ? t.get("category_obj") : JsonNull.INSTANCE);
            JsonArray possible = new JsonArray();
            for (JsonObject receipt : receipts)
                if (Math.abs(num(receipt.get("cost")) - Math.abs(num(t.get("total")))) < 0.005) possible.add(receipt);
            m.add("receipt", possible.size() > 0 ? possible.get(0) : JsonNull.INSTANCE);
            m.add("possible_receipts", possible);
            matches.add(m);
        }
        for (JsonObject receipt : receipts) {
            JsonObject m = new JsonObject();
            m.add("transaction", JsonNull.INSTANCE);
            m.add("receipt", receipt);
            m.add("possible_receipts", new JsonArray());
            matches.add(m);
        }
        return matches;
    }

    /** Makes an expense of a receipt and/or a transaction, which then leave the queue. */
    private JsonObject makeMatch(Store.Account a, JsonObject body) {
        JsonObject receipt = body.has("receipt_id") ? a.get("unclassified_receipt", (long) num(body.get("receipt_id"))) : null;
        JsonObject transaction = body.has("transaction_id") ? a.get("transaction", (long) num(body.get("transaction_id"))) : null;
        if (receipt == null && transaction == null)
            throw new Request.Fail(400, "non_field_errors", "A receipt or a transaction is required.");
        JsonObject expense = new JsonObject();
        for (String key : new String[]{"description", "location", "who", "personal", "category", "business", "gst", "hst", "pst", "meeting_id"})
            if (body.has(key)) expense.add(key, body.get(key));
        double total = transaction != null ? Math.abs(num(transaction.get("total")))
                : body.has("transaction_total") ? num(body.get("transaction_total")) : num(receipt.get("cost"));
        expense.addProperty("total", total);
        String date = transaction != null ? str(transaction, "post_date") : str(receipt, "date");
        expense.addProperty("date", date == null || date.isEmpty() ? str(receipt, "created") : date);
        expense.add("trips", new JsonArray());
        JsonObject saved = save(a, "expense", null, expense);
        if (receipt != null) {
            long id = receipt.get("id").getAsLong();
            a.of("unclassified_receipt").remove(id);
            JsonObject moved = new JsonObject();
            moved.addProperty("id", id);
            moved.add("expense", saved.get("id"));
            Store.Blob blob = store.files.get(id);
            moved.addProperty("type", blob == null ? "" : blob.type);
            moved.addProperty("size", blob == null ? 0 : blob.data.length);
            a.of("receipt").put(id, moved);
        }
        if (transaction != null) a.of("transaction").remove(transaction.get("id").getAsLong());
        return out(a, "expense", saved);
    }

    /** The receipts nearest in amount to a transaction; with no transaction (id 0), all of them. */
    private List<JsonObject> possibleReceipts(Store.Account a, long transactionId) {
        List<JsonObject> receipts = newestFirst(new ArrayList<>(a.of("unclassified_receipt").values()), "created");
        if (transactionId <= 0) return receipts;
        double total = Math.abs(num(a.get("transaction", transactionId).get("total")));
        receipts.sort(Comparator.comparingDouble((JsonObject o) -> Math.abs(num(o.get("cost")) - total)));
        return receipts;
    }

    /** Bank transactions, newest first: incomes have a positive total; optional "search" text. */
    private List<JsonObject> transactions(Store.Account a, Request r, Boolean income) {
        List<JsonObject> list = new ArrayList<>();
        String search = r.param("search");
        for (JsonObject t : a.of("transaction").values()) {
            if (income != null && income != (num(t.get("total")) > 0)) continue;
            if (search != null && !r.path.endsWith("total")
                    && !(String.valueOf(str(t, "description")) + " " + str(t, "memo")).toLowerCase().contains(search.toLowerCase())) continue;
            list.add(t);
        }
        return newestFirst(list, "post_date");
    }

    private JsonObject putAccount(Store.Account a, long id, JsonObject body) {
        for (JsonObject institution : a.of("institution").values())
            for (JsonElement account : institution.getAsJsonArray("accounts"))
                if (num(account.getAsJsonObject().get("id")) == id) {
                    for (Map.Entry<String, JsonElement> e : body.entrySet())
                        if (!e.getKey().equals("id")) account.getAsJsonObject().add(e.getKey(), e.getValue());
                    account.getAsJsonObject().addProperty("modified", Store.now());
                    return account.getAsJsonObject();
                }
        throw new Request.Fail(404, "detail", "Not found.");
    }

    // ---------------------------------------------------------------- routing and geocoding

    /** A straight path between the two waypoints ("geo!lat,lng"), a point about every 100 m. */
    private JsonObject routing(Request r) {
        // The route is a straight line between the two waypoints, and its distance is the
        // great-circle length between them. A real routing service instead gives a path and a
        // distance that follow the roads.
        double[] from = waypoint(r.param("waypoint0")), to = waypoint(r.param("waypoint1"));
        double meters = meters(from, to);
        int points = (int) Math.max(2, Math.min(200, Math.ceil(meters / 100) + 1));
        JsonArray shape = new JsonArray();
        for (int i = 0; i < points; i++) {
            double t = i / (double) (points - 1);
            shape.add(String.format(Locale.US, "%.6f,%.6f", from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t));
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("distance", Math.round(meters));
        summary.addProperty("travelTime", Math.round(meters / 13.4));
        JsonObject route = new JsonObject();
        route.add("shape", shape);
        route.add("summary", summary);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject response = new JsonObject();
        response.add("route", routes);
        JsonObject o = new JsonObject();
        o.add("response", response);
        return o;
    }

    private static double[] waypoint(String value) {
        Matcher m = value == null ? null : Pattern.compile("geo!(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)").matcher(value);
        if (m == null || !m.matches()) throw new Request.Fail(400, "detail", "Waypoint must be geo!lat,lng: " + value);
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /**
     * Forward: coordinates written in the address, else a favourite place of that name or address.
     * Reverse: the nearest favourite place within 100 m, else the coordinates written out.
     */
    private JsonObject geocode(Request r) {
        JsonArray results = new JsonArray();
        List<JsonObject> places = new ArrayList<>();
        for (Store.Account a : store.byEmail.values()) places.addAll(a.of("favorite_place").values());
        double[] at = null;
        String address = null;
        // A forward lookup resolves only two things: coordinates written in the address text, or a
        // favourite place (of any account) whose name or address matches exactly, ignoring case.
        // Any other street address gets no result here, whereas a geocoding service would resolve
        // it.
        if (r.groups[0].equals("forward")) {
            address = String.valueOf(r.param("addr"));
            Matcher m = Pattern.compile("\\(?(-?\\d+\\.\\d+)\\s*([NS])?,\\s*(-?\\d+\\.\\d+)\\s*([EW])?\\)?").matcher(address.trim());
            if (m.matches())
                at = new double[]{Double.parseDouble(m.group(1)) * ("S".equals(m.group(2)) ? -1 : 1), Double.parseDouble(m.group(3)) * ("W".equals(m.group(4)) ? -1 : 1)};
            else for (JsonObject p : places)
                if (address.equalsIgnoreCase(str(p, "address")) || address.equalsIgnoreCase(str(p, "name"))) {
                    at = new double[]{num(p.get("latitude")), num(p.get("longitude"))};
                    address = str(p, "address");
                    break;
                }
        } else {
            at = new double[]{num(r.param("lat")), num(r.param("lon"))};
            double best = 100;
            for (JsonObject p : places) {
                double d = meters(at, new double[]{num(p.get("latitude")), num(p.get("longitude"))});
                if (d <= best && str(p, "address") != null) {
                    best = d;
                    address = str(p, "address");
                }
            }
            if (address == null)
                address = String.format(Locale.US, "%.5f %s, %.5f %s", Math.abs(at[0]), at[0] < 0 ? "S" : "N", Math.abs(at[1]), at[1] < 0 ? "W" : "E");
        }
        if (at != null) {
            JsonObject coordinates = new JsonObject();
            coordinates.addProperty("latitude", at[0]);
            coordinates.addProperty("longitude", at[1]);
            JsonObject result = new JsonObject();
            result.add("COORDINATES", coordinates);
            result.addProperty("formatted_address", address);
            results.add(result);
        }
        JsonObject account = new JsonObject();
        account.addProperty("used_today", String.valueOf(++geocodesToday));
        JsonObject status = new JsonObject();
        status.addProperty("status", at != null ? "SUCCESS" : "FAILED, NO_RESULTS");
        JsonObject geocoding = new JsonObject();
        geocoding.add("RESULTS", results);
        geocoding.add("ACCOUNT", account);
        geocoding.add("STATUS", status);
        JsonObject o = new JsonObject();
        o.add("geocoding_results", geocoding);
        return o;
    }

    // ---------------------------------------------------------------- firmware

    /** Firmware files, newest version first; without a folder set, the brireto.firmware property names it. */
    private List<File> firmwareFiles() {
        File dir = firmwareDir != null || System.getProperty("brireto.firmware") == null ? firmwareDir : new File(System.getProperty("brireto.firmware"));
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        List<File> list = new ArrayList<>(files == null ? new ArrayList<File>() : Arrays.asList(files));
        list.sort((x, y) -> compareVersions(version(y), version(x)));
        return list;
    }

    private static String version(File f) {
        String name = f.getName();
        return name.matches(".*\\.[A-Za-z]+$") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static int compareVersions(String x, String y) {
        String[] a = x.replaceAll("[^0-9.]", "").split("\\."), b = y.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int p = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0, q = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return x.compareTo(y);
    }

    private JsonObject firmwareVersions() {
        List<String> versions = new ArrayList<>();
        for (File f : firmwareFiles()) versions.add(version(f));
        JsonObject o = new JsonObject();
        o.addProperty("content", Base64.getEncoder().encodeToString(String.join(",", versions).getBytes(StandardCharsets.UTF_8)));
        o.addProperty("encoding", "base64");
        return o;
    }

    private JsonObject firmwareBinary(String wanted) throws IOException {
        for (File f : firmwareFiles()) {
            if (wanted == null || !(version(f).equals(wanted) || version(f).equals("fw" + wanted))) continue;
            byte[] data = Files.readAllBytes(f.toPath());
            String sha;
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
                sha = hex.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            JsonObject o = new JsonObject();
            o.addProperty("sha", sha);
            o.addProperty("node_id", Base64.getEncoder().encodeToString(("blob:" + sha).getBytes(StandardCharsets.UTF_8)));
            o.addProperty("size", data.length);
            o.addProperty("url", url() + "rest/voice/binary?version=" + version(f));
            o.addProperty("content", Base64.getEncoder().encodeToString(data));
            o.addProperty("encoding", "base64");
            return o;
        }
        throw new Request.Fail(404, "detail", "Not found.");
    }

    // ---------------------------------------------------------------- reports

    /** Builds the report files from the trips and expenses in the range, business and categories asked. */
    private JsonObject generateReport(Store.Account a, Request r) throws IOException {
        SimpleDateFormat in = new SimpleDateFormat("MM/dd/yyyy", Locale.US), day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        in.setLenient(false);
        String start, finish;
        try {
            start = day.format(in.parse(String.valueOf(r.param("start"))));
        } catch (ParseException e) {
            throw new Request.Fail(400, "start", "Enter a valid date.");
        }
        try {
            finish = day.format(in.parse(String.valueOf(r.param("finish"))));
        } catch (ParseException e) {
            throw new Request.Fail(400, "finish", "Enter a valid date.");
        }
        if (finish.compareTo(start) < 0) throw new Request.Fail(400, "finish", "Finish must not be before start.");
        String business = r.param("business") == null ? "ALL" : r.param("business");
        boolean personal = "True".equalsIgnoreCase(r.param("personal"));
        List<String> categories = r.params("categories[]");
        boolean allCategories = categories.isEmpty() || categories.contains("All");

        StringBuilder trips = new StringBuilder(csv("date", "description", "starting_address", "ending_address", "distance", "business", "vehicle"));
        StringBuilder expenses = new StringBuilder(csv("date", "description", "location", "total", "category", "business"));
        Map<String, byte[]> receipts = new LinkedHashMap<>();
        double distance = 0, total = 0;
        for (JsonObject t : listOf(a, "trip")) {
            if (!inReport(t, start, finish, business, personal)) continue;
            distance += num(t.get("distance"));
            trips.append(csv(str(t, "date"), str(t, "description"), str(t, "starting_address"), str(t, "ending_address"),
                    str(t, "distance"), name(t, "business_obj"), name(t, "vehicle_obj")));
        }
        for (JsonObject e : listOf(a, "expense")) {
            JsonElement category = e.get("category_obj");
            if (!inReport(e, start, finish, business, personal)) continue;
            if (!allCategories && (category == null || category.isJsonNull() || !categories.contains(category.getAsJsonObject().get("id").getAsString())))
                continue;
            total += num(e.get("total"));
            expenses.append(csv(str(e, "date"), str(e, "description"), str(e, "location"), str(e, "total"), name(e, "category_obj"), name(e, "business_obj")));
            for (JsonElement receipt : e.getAsJsonArray("receipt_objs")) {
                long id = receipt.getAsJsonObject().get("id").getAsLong();
                Store.Blob blob = store.files.get(id);
                if (blob != null) receipts.put("receipt-" + id + extension(blob.type), blob.data);
            }
        }
        Map<String, byte[]> csvs = new LinkedHashMap<>();
        csvs.put("trips.csv", trips.toString().getBytes(StandardCharsets.UTF_8));
        csvs.put("expenses.csv", expenses.toString().getBytes(StandardCharsets.UTF_8));
        byte[] pdf = pdf(Arrays.asList("Tax report " + start + " to " + finish,
                "Business: " + business + (personal ? ", personal" : ""),
                "Trips: " + (trips.toString().split("\n").length - 1) + ", distance " + String.format(Locale.US, "%.1f", distance),
                "Expenses: " + (expenses.toString().split("\n").length - 1) + ", total " + String.format(Locale.US, "%.2f", total)));
        Map<String, byte[]> all = new LinkedHashMap<>(csvs);
        all.put("auditsafe.pdf", pdf);
        all.putAll(receipts);

        String key = UUID.randomUUID().toString().replace("-", "");
        Map<String, Store.Blob> files = new LinkedHashMap<>();
        files.put("all_reports.zip", new Store.Blob(a.id, "application/zip", zip(all)));
        files.put("auditsafe.pdf", new Store.Blob(a.id, "application/pdf", pdf));
        files.put("expenses.csv", new Store.Blob(a.id, "text/csv", csvs.get("expenses.csv")));
        files.put("receipts.zip", new Store.Blob(a.id, "application/zip", zip(receipts)));
        files.put("trips.csv", new Store.Blob(a.id, "text/csv", csvs.get("trips.csv")));
        store.reportFiles.put(key, files);

        String base = url() + "rest/reports/file/" + key + "/";
        JsonObject report = new JsonObject();
        long id = store.nextId();
        report.addProperty("id", id);
        report.addProperty("all_reports_zip", base + "all_reports.zip");
        report.addProperty("auditsafe_pdf", base + "auditsafe.pdf");
        report.addProperty("expense_csv", base + "expenses.csv");
        report.addProperty("receipts_zip", base + "receipts.zip");
        report.addProperty("trips_csv", base + "trips.csv");
        report.addProperty("created", Store.now() + ".000000");
        report.addProperty("expires", Store.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7))) + ".000000");
        report.addProperty("start", start + "T00:00:00");
        report.addProperty("finish", finish + "T00:00:00");
        report.addProperty("personal", personal);
        report.addProperty("business", business);
        report.addProperty("categories", allCategories ? "All" : String.join(",", categories));
        report.add("emails", gson.toJsonTree(r.params("emails[]")));
        a.of("report").put(id, report);
        JsonObject o = new JsonObject();
        o.addProperty("queued", true);
        return o;
    }

    private static boolean inReport(JsonObject item, String start, String finish, String business, boolean personal) {
        String date = str(item, "date");
        if (date == null || date.length() < 10 || date.substring(0, 10).compareTo(start) < 0 || date.substring(0, 10).compareTo(finish) > 0)
            return false;
        JsonElement b = item.get("business_obj");
        if (!business.equalsIgnoreCase("ALL") && (b == null || b.isJsonNull() || !b.getAsJsonObject().get("id").getAsString().equals(business)))
            return false;
        return bool(item, "personal") == personal;
    }

    private Reply reportFile(String key, String name) {
        Map<String, Store.Blob> files = store.reportFiles.get(key);
        Store.Blob blob = files == null ? null : files.get(name);
        if (blob == null) throw new Request.Fail(404, "detail", "Not found.");
        return new Reply(200, blob.type, blob.data);
    }

    private static String name(JsonObject item, String ref) {
        JsonElement o = item.get(ref);
        return o == null || o.isJsonNull() ? "" : str(o.getAsJsonObject(), "name");
    }

    private static String extension(String type) {
        return type.equals("image/png") ? ".png" : type.startsWith("image/") ? ".jpg" : type.equals("application/pdf") ? ".pdf" : "";
    }

    private static String csv(String... cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            String c = cells[i] == null ? "" : cells[i];
            if (i > 0) line.append(',');
            line.append(c.matches("(?s).*[,\"\\n].*") ? "\"" + c.replace("\"", "\"\"") + "\"" : c);
        }
        return line.append('\n').toString();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A one-page PDF with the given lines of text. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 750 Td 16 TL\n");
        for (String l : lines) text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    private static JsonObject link(String key, String url) {
        JsonObject o = new JsonObject();
        o.addProperty(key, url);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String required(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null || value.isEmpty()) throw new Request.Fail(400, key, "This field is required.");
        return value;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    /** A number from JSON or text ("$1,234.50" too); 0 when absent or not a number. */
    private static double num(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return 0;
        return num(e.getAsString());
    }

    private static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.replaceAll("[$,\\s]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date parseDate(String value) {
        try {
            return new SimpleDateFormat(Store.DATE_FORMAT).parse(value);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
