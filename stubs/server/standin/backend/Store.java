// Stands in for the app's backend server: its in-memory data (accounts, tokens, each account's
// items by kind, and uploaded files).
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the in-memory data: accounts indexed by lowercased email and by token, and each account's
 * items by kind and id in insertion order. One synchronized counter gives ids to accounts and
 * items alike. addAccount creates a default business and vehicle and puts them into the profile's
 * variables. newToken adds the token to byToken, and the account is then found by that token.
 */
class Store {
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private long lastId = 0;
    final Map<String, Account> byEmail = new HashMap<>();
    final Map<String, Account> byToken = new HashMap<>();
    /** Uploaded files (receipts, receipt images, logos, trip audio) by the id of their item. */
    final Map<Long, Blob> files = new HashMap<>();
    /** Generated report files by their key. */
    final Map<String, Map<String, Blob>> reportFiles = new HashMap<>();
    /** News items; each account keeps its own dismissed set. */
    final Map<Long, JsonObject> news = new LinkedHashMap<>();

    static class Account {
        long id;
        String email, password, expirationDate, forwardEmail;
        JsonObject profile = new JsonObject();
        boolean showReviewPopup = true;
        final List<String> devices = new ArrayList<>();
        final List<Long> dismissedNews = new ArrayList<>();
        private final Map<String, Map<Long, JsonObject>> items = new HashMap<>();

        Map<Long, JsonObject> of(String kind) {
            return items.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }

        JsonObject get(String kind, long id) {
            JsonObject o = of(kind).get(id);
            if (o == null) throw new Request.Fail(404, "detail", "Not found.");
            return o;
        }

        /** The item of a kind by the id held in a JSON value, or null when unset or unknown. */
        JsonObject find(String kind, JsonElement id) {
            if (id == null || id.isJsonNull()) return null;
            if (id.isJsonObject()) id = id.getAsJsonObject().get("id");
            try {
                return id == null ? null : of(kind).get(id.getAsLong());
            } catch (RuntimeException notANumber) {
                return null;
            }
        }
    }

    static class Blob {
        final long owner;
        final String type;
        final byte[] data;

        Blob(long owner, String type, byte[] data) {
            this.owner = owner;
            this.type = type == null ? "application/octet-stream" : type;
            this.data = data;
        }
    }

    synchronized long nextId() {
        return ++lastId;
    }

    synchronized Account addAccount(String email, String password, String expirationDate, JsonObject profile) {
        Account a = new Account();
        a.id = nextId();
        a.email = email;
        a.password = password;
        a.expirationDate = expirationDate;
        a.profile = profile;
        // Every account starts with a default business and vehicle, which its variables name.
        JsonObject business = named(a, "business", "My Business"), vehicle = named(a, "vehicle", "My Vehicle");
        JsonObject variables = new JsonObject();
        variables.addProperty("distance_unit", "mi");
        variables.addProperty("cash_unit", "USD");
        variables.add("default_business", business);
        variables.add("default_vehicle", vehicle);
        variables.addProperty("motd", "");
        variables.addProperty("banking_notification", true);
        variables.addProperty("trip_notification", true);
        variables.addProperty("auto_trip_tracking", false);
        a.profile.add("variables", variables);
        if (!a.profile.has("logo")) a.profile.add("logo", JsonNull.INSTANCE);
        byEmail.put(email.toLowerCase(), a);
        return a;
    }

    private JsonObject named(Account a, String kind, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId());
        o.addProperty("name", name);
        a.of(kind).put(o.get("id").getAsLong(), o);
        return o;
    }

    synchronized String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(a.id);
        byToken.put(token, a);
        return token;
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
