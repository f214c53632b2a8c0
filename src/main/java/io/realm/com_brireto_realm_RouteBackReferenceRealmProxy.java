/*
 * Maps the RouteBackReference model onto a Realm table whose three columns are a string primary
 * key `created` and two required doubles, `routeBackLat` and `routeBackLong`. A proxy instance is
 * bound to one table row: it is built only after BaseRealm.objectContext has been filled with the
 * realm, row and column keys, and then realm$injectObjectContext copies that context into its own
 * ProxyState. Its getters and setters then read and write that row by the column keys held in
 * RouteBackReferenceColumnInfo. The static methods bring data in from JSON objects, JSON streams
 * or plain model objects. They locate rows by the `created` value and use a caller-supplied
 * identity cache so that one source object maps to one row. createDetachedCopy goes the other way
 * and builds an unmanaged copy of a managed row.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Generates column and method information from the RouteBackReference class */
@SuppressWarnings("all")
public class com_brireto_realm_RouteBackReferenceRealmProxy extends com.brireto.realm.RouteBackReference
    implements RealmObjectProxy, com_brireto_realm_RouteBackReferenceRealmProxyInterface {

    /**
     * Holds the native column key of each of the three fields, resolved by name against the open
     * Realm's schema, so that row access never searches by name.
     */
    static final class RouteBackReferenceColumnInfo extends ColumnInfo {
        long createdColKey;
        long routeBackLatColKey;
        long routeBackLongColKey;

        /**
         * Resolves the column keys from the live schema; the string passed to getObjectSchemaInfo
         * has to match the class name used in createExpectedObjectSchemaInfo, or the lookup finds
         * another class or none.
         */
        RouteBackReferenceColumnInfo(OsSchemaInfo schemaInfo) {
            // The capacity of 3 matches the three addColumnDetails calls below.
            super(3);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("RouteBackReference");
            this.createdColKey = addColumnDetails("created", "created", objectSchemaInfo);
            this.routeBackLatColKey = addColumnDetails("routeBackLat", "routeBackLat", objectSchemaInfo);
            this.routeBackLongColKey = addColumnDetails("routeBackLong", "routeBackLong", objectSchemaInfo);
        }

        /**
         * Copy constructor used by copy(boolean); the superclass handles the mutable flag, and the
         * keys are then copied field by field.
         */
        RouteBackReferenceColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new RouteBackReferenceColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both casts assume the two arguments are RouteBackReferenceColumnInfo; any other
            // ColumnInfo subtype makes this throw ClassCastException.
            final RouteBackReferenceColumnInfo src = (RouteBackReferenceColumnInfo) rawSrc;
            final RouteBackReferenceColumnInfo dst = (RouteBackReferenceColumnInfo) rawDst;
            dst.createdColKey = src.createdColKey;
            dst.routeBackLatColKey = src.routeBackLatColKey;
            dst.routeBackLongColKey = src.routeBackLongColKey;
        }
    }

    /**
     * Built once when the class loads and shared by every caller of getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set only by realm$injectObjectContext; every getter and setter dereferences it, so an
     * instance that was never injected fails on first field access.
     */
    private RouteBackReferenceColumnInfo columnInfo;
    /**
     * Holds this proxy's realm, row, default-value flag and excluded fields, plus the
     * under-construction flag that the setters check.
     */
    private ProxyState<com.brireto.realm.RouteBackReference> proxyState;

    /**
     * proxyState is dereferenced here, so realm$injectObjectContext must already have assigned it
     * from the thread's object context; for that reason every construction site in this class
     * calls objectContext.set before new.
     */
    com_brireto_realm_RouteBackReferenceRealmProxy() {
        // Until this call, isUnderConstruction is true, which makes realmSet$created a no-op and
        // lets the double setters write defaults only when accepted.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // Guard that makes injection run at most once per instance; a second call leaves the first
        // realm and row binding untouched.
        if (this.proxyState != null) {
            return;
        }

        // The context is a per-thread slot that the caller fills just before constructing the
        // proxy and clears right after, so it is read here and not kept.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (RouteBackReferenceColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.brireto.realm.RouteBackReference>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Decides whether field initialisers that run during construction may write to the row;
        // createObjectInternal is called with true and the proxy-binding paths pass false.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    public String realmGet$created() {
        // Throws if the realm is closed or used from the wrong thread, before any native read is
        // attempted.
        proxyState.getRealm$realm().checkIfValid();
        return (String) proxyState.getRow$realm().getString(columnInfo.createdColKey);
    }

    /**
     * The primary key cannot be changed: during construction the call is ignored because the key
     * was already supplied when the row was created, and afterwards it always throws, even if the
     * new value equals the stored one.
     */
    public void realmSet$created(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key field.
            return;
        }

        // This is a primary key field or an index. Check is disabled while importing.
        proxyState.getRealm$realm().checkIfValid();
        // The validity check runs first, so a closed or wrong-thread realm throws its own
        // exception before this one.
        throw new RealmException("Primary key field 'created' cannot be changed after object was created.");
    }

    @SuppressWarnings("cast")
    public double realmGet$routeBackLat() {
        proxyState.getRealm$realm().checkIfValid();
        // Reads the required double straight from the bound row; nothing is cached in the proxy,
        // so every call sees the row's current value.
        return (double) proxyState.getRow$realm().getDouble(columnInfo.routeBackLatColKey);
    }

    /**
     * Writes the latitude to the bound row; outside construction the realm must be valid, and the
     * caller must be inside a write transaction for the row write to succeed.
     */
    public void realmSet$routeBackLat(double value) {
        if (proxyState.isUnderConstruction()) {
            // While under construction with defaults rejected, a value from a field initialiser is
            // dropped so the row keeps what was written when it was created.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // During construction the value goes through the table using the row's object key,
            // with true as the final flag, and not through the row accessor used after
            // construction.
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setDouble(columnInfo.routeBackLatColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.routeBackLatColKey, value);
    }

    @SuppressWarnings("cast")
    public double realmGet$routeBackLong() {
        proxyState.getRealm$realm().checkIfValid();
        return (double) proxyState.getRow$realm().getDouble(columnInfo.routeBackLongColKey);
    }

    /**
     * Same flow as realmSet$routeBackLat, applied to the longitude column.
     */
    public void realmSet$routeBackLong(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setDouble(columnInfo.routeBackLongColKey, row$realm.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.routeBackLongColKey, value);
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Capacity 3 matches the three persisted properties added below.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("RouteBackReference", 3, 0);
        // arguments: primary key, indexed, required
        builder.addPersistedProperty("created", RealmFieldType.STRING, true, false, false);
        // Both doubles are marked required, so they cannot hold null; the JSON readers reject null
        // for them for the same reason.
        builder.addPersistedProperty("routeBackLat", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("routeBackLong", RealmFieldType.DOUBLE, false, false, true);
        return builder.build();
    }

    /**
     * Returns the shared instance built at class load, not a fresh copy.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Called with the schema of an open Realm; the column keys it returns are valid only for that
     * schema.
     */
    public static RouteBackReferenceColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new RouteBackReferenceColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "RouteBackReference";
    }

    public static final class ClassNameHelper {
        /**
         * Table-facing name of the class, identical to the name used in the schema builder and in
         * getSimpleClassName.
         */
        public static final String INTERNAL_CLASS_NAME = "RouteBackReference";
    }

    /**
     * Creates or updates one row from a JSONObject: with update set, an existing row whose
     * `created` matches is bound and only the doubles present in the JSON are overwritten;
     * otherwise a new row is created with that key. Example: {"created":"a","routeBackLat":1.5}
     * with update=true and an existing row "a" changes only the latitude, and routeBackLong keeps
     * its stored value.
     */
    @SuppressWarnings("cast")
    public static com.brireto.realm.RouteBackReference createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // No fields are excluded when a new object is created from JSON.
        final List<String> excludeFields = Collections.<String> emptyList();
        com.brireto.realm.RouteBackReference obj = null;
        // The lookup runs only when updating; without update every call tries to create a new row,
        // and createObjectInternal decides what happens on a key that already exists.
        if (update) {
            Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
            RouteBackReferenceColumnInfo columnInfo = (RouteBackReferenceColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class);
            long pkColumnKey = columnInfo.createdColKey;
            long rowIndex = Table.NO_MATCH;
            // JSONObject.isNull is also true when the key is absent, so a JSON object with no
            // `created` at all searches for a row whose key is null.
            if (json.isNull("created")) {
                rowIndex = table.findFirstNull(pkColumnKey);
            } else {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("created"));
            }
            // When a match is found, a proxy is bound to it with default values turned off, so the
            // proxy's construction does not overwrite stored fields.
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class), false, Collections.<String> emptyList());
                    obj = new io.realm.com_brireto_realm_RouteBackReferenceRealmProxy();
                } finally {
                    // Clearing in finally keeps a failed construction from leaving this thread's
                    // context filled for the next proxy.
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched; a present but null `created` creates a
        // row with a null key, while a missing key is an error.
        if (obj == null) {
            if (json.has("created")) {
                if (json.isNull("created")) {
                    // The true argument accepts default values, so field initialisers of the new
                    // proxy may write their defaults to the row before the JSON values are
                    // applied.
                    obj = (io.realm.com_brireto_realm_RouteBackReferenceRealmProxy) realm.createObjectInternal(com.brireto.realm.RouteBackReference.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.com_brireto_realm_RouteBackReferenceRealmProxy) realm.createObjectInternal(com.brireto.realm.RouteBackReference.class, json.getString("created"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'created'.");
            }
        }

        final com_brireto_realm_RouteBackReferenceRealmProxyInterface objProxy = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) obj;
        // A field that is missing from the JSON is left untouched; a field given as explicit null
        // is rejected because the column is required.
        if (json.has("routeBackLat")) {
            if (json.isNull("routeBackLat")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'routeBackLat' to null.");
            } else {
                objProxy.realmSet$routeBackLat((double) json.getDouble("routeBackLat"));
            }
        }
        if (json.has("routeBackLong")) {
            if (json.isNull("routeBackLong")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'routeBackLong' to null.");
            } else {
                objProxy.realmSet$routeBackLong((double) json.getDouble("routeBackLong"));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    public static com.brireto.realm.RouteBackReference createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Records whether a `created` name was seen at all; a null value still counts as present.
        boolean jsonHasPrimaryKey = false;
        // The object is built unmanaged first and copied into the Realm only after the whole
        // stream object has been read.
        final com.brireto.realm.RouteBackReference obj = new com.brireto.realm.RouteBackReference();
        final com_brireto_realm_RouteBackReferenceRealmProxyInterface objProxy = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("created")) {
                // The reader has to be advanced past a null token with skipValue, because
                // nextString would fail on it.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$created((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$created(null);
                }
                // Set after either branch, so {"created":null} passes the check below and yields
                // an object with a null key.
                jsonHasPrimaryKey = true;
            } else if (name.equals("routeBackLat")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    // The null token is consumed before throwing, but the stream is still left
                    // partway through the object.
                    throw new IllegalArgumentException("Trying to set non-nullable field 'routeBackLat' to null.");
                } else {
                    objProxy.realmSet$routeBackLat((double) reader.nextDouble());
                }
            } else if (name.equals("routeBackLong")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'routeBackLong' to null.");
                } else {
                    objProxy.realmSet$routeBackLong((double) reader.nextDouble());
                }
            } else {
                // Names that are not model fields are skipped together with their whole value,
                // including nested arrays or objects.
                reader.skipValue();
            }
        }
        reader.endObject();
        // The check runs only after endObject, so an object without `created` is still read to its
        // end before this error.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'created'.");
        }
        // copyToRealm performs the real insert, and it is where a key that already exists gets
        // handled.
        return realm.copyToRealm(obj);
    }

    /**
     * Binds a new proxy to an existing row with default values turned off; the context is cleared
     * right after construction so it cannot leak to the next proxy made on this thread.
     */
    private static com_brireto_realm_RouteBackReferenceRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class), false, Collections.<String> emptyList());
        io.realm.com_brireto_realm_RouteBackReferenceRealmProxy obj = new io.realm.com_brireto_realm_RouteBackReferenceRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed RouteBackReference for the given object: a live object already in this
     * Realm is returned as is, one already in the cache comes back from the cache, and otherwise
     * the row with the same key is updated or a new row is copied in.
     */
    public static com.brireto.realm.RouteBackReference copyOrUpdate(Realm realm, RouteBackReferenceColumnInfo columnInfo, com.brireto.realm.RouteBackReference object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects skip this shortcut and are always copied, even when they come from the
        // same Realm file.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedProxy = (RealmObjectProxy) object;
            if (cachedProxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = ((RealmObjectProxy)cachedProxy).realmGet$proxyState().getRealm$realm();
                // Thread mismatch is checked before the path, so an object from another thread
                // throws even when it comes from the same file.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same thread and same file means the object is already managed here, so nothing
                // is copied.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache is keyed by source object; it lets one object that is reached twice in a
        // single copy operation map to one managed row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.brireto.realm.RouteBackReference) cachedRealmObject;
        } else {
            com.brireto.realm.RouteBackReference realmObject = null;
            boolean canUpdate = update;
            // With update on, a missing key clears canUpdate so the object is inserted by copy; a
            // matching key binds a proxy to that row and caches it before update writes the new
            // values.
            if (canUpdate) {
                Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
                long pkColumnKey = columnInfo.createdColKey;
                String value = ((com_brireto_realm_RouteBackReferenceRealmProxyInterface) object).realmGet$created();
                long rowIndex = Table.NO_MATCH;
                if (value == null) {
                    rowIndex = table.findFirstNull(pkColumnKey);
                } else {
                    rowIndex = table.findFirstString(pkColumnKey, value);
                }
                if (rowIndex == Table.NO_MATCH) {
                    canUpdate = false;
                } else {
                    try {
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                        realmObject = new io.realm.com_brireto_realm_RouteBackReferenceRealmProxy();
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                }
            }
            // Example: update=true and the source key "a" already exists, so update runs;
            // update=false, or no "a" row yet, so copy runs.
            if (canUpdate) {
                return update(realm, columnInfo, realmObject, object, cache, flags);
            } else {
                return copy(realm, columnInfo, object, update, cache, flags);
            }
        }
    }

    /**
     * Inserts a new row holding all three source fields through OsObjectBuilder and returns a
     * proxy for it; the flags set passed in reaches the builder.
     */
    public static com.brireto.realm.RouteBackReference copy(Realm realm, RouteBackReferenceColumnInfo columnInfo, com.brireto.realm.RouteBackReference newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (com.brireto.realm.RouteBackReference) cachedRealmObject;
        }

        com_brireto_realm_RouteBackReferenceRealmProxyInterface realmObjectSource = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) newObject;

        Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
        // All fields are gathered in the builder so the row is created in one step with the key in
        // place, and the primary key setter never has to run on a live row.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.createdColKey, realmObjectSource.realmGet$created());
        builder.addDouble(columnInfo.routeBackLatColKey, realmObjectSource.realmGet$routeBackLat());
        builder.addDouble(columnInfo.routeBackLongColKey, realmObjectSource.realmGet$routeBackLong());

        // Create the underlying object and cache it
        Row row = builder.createNewObject();
        // The new proxy is cached under the source object so that a later lookup of the same
        // source in this operation returns this row.
        io.realm.com_brireto_realm_RouteBackReferenceRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        return realmObjectCopy;
    }

    /**
     * Writes one object straight to native storage without creating a proxy and returns its object
     * key; an object already managed by this Realm returns its own key, and an existing row with
     * the same `created` makes it throw.
     */
    public static long insert(Realm realm, com.brireto.realm.RouteBackReference object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objectProxy = (RealmObjectProxy)object;
            // Unlike copyOrUpdate, a same-path object is not checked for thread here; its key is
            // returned as is.
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objectProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
        long tableNativePtr = table.getNativePtr();
        RouteBackReferenceColumnInfo columnInfo = (RouteBackReferenceColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class);
        long pkColumnKey = columnInfo.createdColKey;
        String primaryKeyValue = ((com_brireto_realm_RouteBackReferenceRealmProxyInterface) object).realmGet$created();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // Example: inserting key "a" when no "a" row exists creates it; inserting "a" again throws
        // the duplicate-key exception before any field is written.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The cache is filled before the doubles are written, so a failure during those writes
        // still leaves the object mapped to its new row.
        cache.put(object, rowIndex);
        // The final false passes a non-default flag to the native write.
        Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLatColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLat(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLongColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLong(), false);
        return rowIndex;
    }

    /**
     * Batch form of insert: resolves the table, column keys and native pointer once, then applies
     * the same key check to every object.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
        long tableNativePtr = table.getNativePtr();
        RouteBackReferenceColumnInfo columnInfo = (RouteBackReferenceColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class);
        long pkColumnKey = columnInfo.createdColKey;
        com.brireto.realm.RouteBackReference object = null;
        while (objects.hasNext()) {
            object = (com.brireto.realm.RouteBackReference) objects.next();
            // An object already in the cache, whether from earlier in this batch or from an outer
            // call, is skipped, so a repeated element is written only once.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy objectProxy = (RealmObjectProxy)object;
                if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // A managed object of this Realm is recorded under its existing key and not
                    // rewritten.
                    cache.put(object, objectProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            String primaryKeyValue = ((com_brireto_realm_RouteBackReferenceRealmProxyInterface) object).realmGet$created();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            } else {
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLatColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLat(), false);
            Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLongColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLong(), false);
        }
    }

    /**
     * Like insert, but an existing row with the same `created` is overwritten and no error is
     * raised.
     */
    public static long insertOrUpdate(Realm realm, com.brireto.realm.RouteBackReference object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objectProxy = (RealmObjectProxy)object;
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objectProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
        long tableNativePtr = table.getNativePtr();
        RouteBackReferenceColumnInfo columnInfo = (RouteBackReferenceColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class);
        long pkColumnKey = columnInfo.createdColKey;
        String primaryKeyValue = ((com_brireto_realm_RouteBackReferenceRealmProxyInterface) object).realmGet$created();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // With no duplicate check, both doubles are always written over whatever row has the key,
        // whether it was found or just created.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        // The cached key is the row found or created for the object's `created` value.
        cache.put(object, rowIndex);
        Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLatColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLat(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLongColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLong(), false);
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate, with the same cache skip and managed-object shortcut as the
     * batch insert.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
        long tableNativePtr = table.getNativePtr();
        RouteBackReferenceColumnInfo columnInfo = (RouteBackReferenceColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.RouteBackReference.class);
        long pkColumnKey = columnInfo.createdColKey;
        com.brireto.realm.RouteBackReference object = null;
        while (objects.hasNext()) {
            object = (com.brireto.realm.RouteBackReference) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy objectProxy = (RealmObjectProxy)object;
                if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, objectProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            String primaryKeyValue = ((com_brireto_realm_RouteBackReferenceRealmProxyInterface) object).realmGet$created();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLatColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLat(), false);
            Table.nativeSetDouble(tableNativePtr, columnInfo.routeBackLongColKey, rowIndex, ((com_brireto_realm_RouteBackReferenceRealmProxyInterface)object).realmGet$routeBackLong(), false);
        }
    }

    /**
     * Builds an unmanaged RouteBackReference with the three field values of a managed one,
     * honouring a depth limit and reusing copies through the cache.
     */
    public static com.brireto.realm.RouteBackReference createDetachedCopy(com.brireto.realm.RouteBackReference realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Example: currentDepth 2 with maxDepth 1 returns null; a null source also returns null,
        // at any depth.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        com.brireto.realm.RouteBackReference unmanagedObject;
        // The first time a source is seen, a fresh unmanaged object is recorded with the depth at
        // which it was reached.
        if (cachedObject == null) {
            unmanagedObject = new com.brireto.realm.RouteBackReference();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (com.brireto.realm.RouteBackReference)cachedObject.object;
            }
            // Example: cached at minDepth 3 and reached again at depth 1, the same object is
            // refilled and its recorded depth drops to 1; reached at depth 2 when cached at 1, it
            // is returned above unchanged.
            unmanagedObject = (com.brireto.realm.RouteBackReference)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_brireto_realm_RouteBackReferenceRealmProxyInterface unmanagedCopy = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) unmanagedObject;
        com_brireto_realm_RouteBackReferenceRealmProxyInterface realmSource = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) realmObject;
        unmanagedCopy.realmSet$created(realmSource.realmGet$created());
        unmanagedCopy.realmSet$routeBackLat(realmSource.realmGet$routeBackLat());
        unmanagedCopy.realmSet$routeBackLong(realmSource.realmGet$routeBackLong());

        return unmanagedObject;
    }

    /**
     * Overwrites every field of the already bound row with the source's values; the string key is
     * passed too and matches the key used in copyOrUpdate to find this row.
     */
    static com.brireto.realm.RouteBackReference update(Realm realm, RouteBackReferenceColumnInfo columnInfo, com.brireto.realm.RouteBackReference realmObject, com.brireto.realm.RouteBackReference newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        com_brireto_realm_RouteBackReferenceRealmProxyInterface realmObjectTarget = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) realmObject;
        com_brireto_realm_RouteBackReferenceRealmProxyInterface realmObjectSource = (com_brireto_realm_RouteBackReferenceRealmProxyInterface) newObject;
        Table table = realm.getTable(com.brireto.realm.RouteBackReference.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        builder.addString(columnInfo.createdColKey, realmObjectSource.realmGet$created());
        builder.addDouble(columnInfo.routeBackLatColKey, realmObjectSource.realmGet$routeBackLat());
        builder.addDouble(columnInfo.routeBackLongColKey, realmObjectSource.realmGet$routeBackLong());
        // The builder writes its gathered values to the existing row that has the same primary
        // key, so no new row is created.
        builder.updateExistingObject();
        return realmObject;
    }

    /**
     * Returns "Invalid object" for a deleted or closed object and never reads the row then;
     * otherwise gives text such as RouteBackReference =
     * proxy[{created:a},{routeBackLat:1.5},{routeBackLong:2.0}].
     */
    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RouteBackReference = proxy[");
        stringBuilder.append("{created:");
        // A null key is printed as the text null; the getter is called twice here.
        stringBuilder.append(realmGet$created() != null ? realmGet$created() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{routeBackLat:");
        stringBuilder.append(realmGet$routeBackLat());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{routeBackLong:");
        stringBuilder.append(realmGet$routeBackLong());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the realm path, table name and object key, and not field values, so the hash stays
     * the same when the latitude or longitude changes.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int; example: key 5 gives 5, while key 4294967297 (2^32 +
        // 1) gives 1 XOR 1 shifted into the high word, which becomes 0 after the cast.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they share realm path, frozen state, realm version, table
     * name and object key, so the same row seen through two versions counts as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so an unmanaged RouteBackReference is never equal to a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        com_brireto_realm_RouteBackReferenceRealmProxy aRouteBackReference = (com_brireto_realm_RouteBackReferenceRealmProxy)o;

        final BaseRealm currentRealm = proxyState.getRealm$realm();
        final BaseRealm otherRealm = aRouteBackReference.proxyState.getRealm$realm();
        String path1 = currentRealm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        // A frozen and a live view of the same row are kept unequal even at the same version.
        if (currentRealm.isFrozen() != otherRealm.isFrozen()) return false;
        // The version check is a stricter condition than hashCode uses, so equal objects still
        // always hash the same.
        if (!currentRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }
        
        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aRouteBackReference.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;
        // The rows have to match by object key as well; a row index or field values are not
        // enough.
        if (proxyState.getRow$realm().getObjectKey() != aRouteBackReference.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
