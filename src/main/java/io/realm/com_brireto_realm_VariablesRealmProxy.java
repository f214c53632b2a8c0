/*
 * Binds the Variables model to a Realm table. Each proxy instance wraps one row through a
 * ProxyState, and its realmGet$/realmSet$ accessors read and write that row using column keys held
 * in a VariablesColumnInfo. Static helpers bring data in from JSON objects, JSON streams and other
 * objects (copy, copyOrUpdate, update), or write it straight into the native table (insert,
 * insertOrUpdate). createDetachedCopy moves data back out into plain objects. A proxy is only
 * built after BaseRealm.objectContext has been filled on the current thread, because
 * realm$injectObjectContext takes its realm, row and column info from that context. Links to
 * Business and Vehicle are handed to those classes' matching proxy helpers, which share one
 * identity cache per call so each source object maps to one row.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.brireto.realm.Business;
import com.brireto.realm.Vehicle;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The proxy is a subclass of the model, so code typed against Variables can hold either a plain
 * instance or a row-backed proxy.
 */
@SuppressWarnings("all")
public class com_brireto_realm_VariablesRealmProxy extends com.brireto.realm.Variables
    implements RealmObjectProxy, com_brireto_realm_VariablesRealmProxyInterface {

    /**
     * Maps each Variables field to the column key the open realm assigned to it, so accessors
     * address columns by key rather than by name. A proxy reads these keys on every get and set.
     */
    static final class VariablesColumnInfo extends ColumnInfo {
        /**
         * Key of the integer primary-key column; it is also the column that every lookup by id
         * searches.
         */
        long idColKey;
        long flagsColKey;
        long distance_unitColKey;
        long cash_unitColKey;
        long default_businessColKey;
        long default_vehicleColKey;
        long motdColKey;
        long banking_notificationColKey;
        long trip_notificationColKey;
        long auto_trip_trackingColKey;

        /**
         * Resolves all ten keys from the live schema by property name. The names passed here must
         * match those declared in createExpectedObjectSchemaInfo, or the lookup for that column
         * fails.
         */
        VariablesColumnInfo(OsSchemaInfo schemaInfo) {
            // The capacity of 10 matches the ten columns registered below.
            super(10);
            // The class is looked up by the same internal name that getSimpleClassName and
            // ClassNameHelper return.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Variables");
            this.idColKey = addColumnDetails("id", "id", objectSchemaInfo);
            this.flagsColKey = addColumnDetails("flags", "flags", objectSchemaInfo);
            this.distance_unitColKey = addColumnDetails("distance_unit", "distance_unit", objectSchemaInfo);
            this.cash_unitColKey = addColumnDetails("cash_unit", "cash_unit", objectSchemaInfo);
            this.default_businessColKey = addColumnDetails("default_business", "default_business", objectSchemaInfo);
            this.default_vehicleColKey = addColumnDetails("default_vehicle", "default_vehicle", objectSchemaInfo);
            this.motdColKey = addColumnDetails("motd", "motd", objectSchemaInfo);
            this.banking_notificationColKey = addColumnDetails("banking_notification", "banking_notification", objectSchemaInfo);
            this.trip_notificationColKey = addColumnDetails("trip_notification", "trip_notification", objectSchemaInfo);
            this.auto_trip_trackingColKey = addColumnDetails("auto_trip_tracking", "auto_trip_tracking", objectSchemaInfo);
        }

        /**
         * Copy constructor used by copy(boolean). The base class takes the mutability flag, then
         * the typed keys are carried over one field at a time.
         */
        VariablesColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            // The base constructor copies only its own state, so the typed key fields are filled
            // in here.
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new VariablesColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final VariablesColumnInfo src = (VariablesColumnInfo) rawSrc;
            final VariablesColumnInfo dst = (VariablesColumnInfo) rawDst;
            dst.idColKey = src.idColKey;
            dst.flagsColKey = src.flagsColKey;
            dst.distance_unitColKey = src.distance_unitColKey;
            dst.cash_unitColKey = src.cash_unitColKey;
            dst.default_businessColKey = src.default_businessColKey;
            dst.default_vehicleColKey = src.default_vehicleColKey;
            dst.motdColKey = src.motdColKey;
            dst.banking_notificationColKey = src.banking_notificationColKey;
            dst.trip_notificationColKey = src.trip_notificationColKey;
            dst.auto_trip_trackingColKey = src.auto_trip_trackingColKey;
        }
    }

    /**
     * Built once when the class loads. It describes the table as this model expects it, with its
     * column names, types, nullability and links.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set from the object context in realm$injectObjectContext and used by every accessor of this
     * proxy.
     */
    private VariablesColumnInfo columnInfo;
    /**
     * Holds the realm, the row and the construction flags. It stays null until
     * realm$injectObjectContext runs, and that method uses the null as a run-once guard.
     */
    private ProxyState<com.brireto.realm.Variables> proxyState;

    /**
     * Package-private. Callers such as newProxyInstance fill BaseRealm.objectContext before
     * calling new. This body already dereferences proxyState, so the context must have been
     * injected before it runs.
     */
    com_brireto_realm_VariablesRealmProxy() {
        // Marking construction as finished switches every setter from its default-value branch to
        // its normal checked-write branch.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // A thread-local context. It only holds the intended values between the set and clear
        // calls made by whoever is constructing the proxy.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast relies on the context having been set with this class's column info, as every
        // construction site in this class does.
        this.columnInfo = (VariablesColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.brireto.realm.Variables>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // acceptDefaultValue and excludeFields control the under-construction branch of every
        // setter. When acceptDefaultValue is false those writes are dropped, and link names in
        // excludeFields are skipped.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    @Override
    public long realmGet$id() {
        // Throws if the realm is closed or used from the wrong thread, before the row is touched.
        proxyState.getRealm$realm().checkIfValid();
        // Integer columns are stored as 64-bit longs, so this cast changes nothing; flags below
        // narrows the long to int.
        return (long) proxyState.getRow$realm().getLong(columnInfo.idColKey);
    }

    @Override
    public void realmSet$id(long value) {
        // While the proxy is under construction, the id write is dropped, because the primary key
        // is supplied when the row is created (createObjectInternal, OsObjectBuilder or
        // createRowWithPrimaryKey).
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            return;
        } else {
            proxyState.getRealm$realm().checkIfValid();
            // After construction, any attempt to set the id fails, even with the current value.
            // The validity check runs first, so a closed realm reports that error instead.
            throw new io.realm.exceptions.RealmException("Primary key field 'id' cannot be changed after object was created.");
        }
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$flags() {
        proxyState.getRealm$realm().checkIfValid();
        // The stored long is narrowed to int. A value written through realmSet$flags always fits,
        // so it reads back unchanged.
        return (int) proxyState.getRow$realm().getLong(columnInfo.flagsColKey);
    }

    @Override
    public void realmSet$flags(int value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            // Writes through the table with the default flag set to true, so the value counts as
            // the initial value of a new row rather than as an ordinary change.
            row.getTable().setLong(columnInfo.flagsColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            // Normal path: a checked write to the row after the validity check.
            proxyState.getRow$realm().setLong(columnInfo.flagsColKey, value);
        }
    }

    @Override
    public String realmGet$distance_unit() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.distance_unitColKey);
    }

    @Override
    public void realmSet$distance_unit(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            // A null value is stored with setNull; setString is only ever reached with a non-null
            // value.
            if (value == null) {
                row.getTable().setNull(columnInfo.distance_unitColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.distance_unitColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            // Same null split on the normal path, after the realm validity check.
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.distance_unitColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.distance_unitColKey, value);
        }
    }

    @Override
    public String realmGet$cash_unit() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.cash_unitColKey);
    }

    @Override
    public void realmSet$cash_unit(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.cash_unitColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.cash_unitColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.cash_unitColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.cash_unitColKey, value);
        }
    }

    @Override
    public Business realmGet$default_business() {
        proxyState.getRealm$realm().checkIfValid();
        // A null link returns null without building a proxy.
        if (proxyState.getRow$realm().isNullLink(columnInfo.default_businessColKey)) {
            return null;
        }
        // Builds a Business proxy for the linked row key. Passing false and an empty list means
        // that proxy refuses default values and excludes no fields.
        return proxyState.getRealm$realm().get(Business.class, proxyState.getRow$realm().getLink(columnInfo.default_businessColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$default_business(Business value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Link names in excludeFields are left for the caller to set after construction. For
            // example, createOrUpdateUsingJsonObject adds default_business when the JSON carries
            // it, so the default is not written only to be overwritten.
            if (proxyState.getExcludeFields$realm().contains("default_business")) {
                return;
            }
            // An unmanaged value is copied into the realm first so there is a row key to link to.
            // The cast requires this proxy's realm to be a Realm.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.default_businessColKey);
                return;
            }
            // The value goes through checkValidObject before its proxy state is read for the row
            // key.
            proxyState.checkValidObject(value);
            // Links by the target row's object key, with the default flag set, like the other
            // writes made during construction.
            row.getTable().setLink(columnInfo.default_businessColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().nullifyLink(columnInfo.default_businessColKey);
                return;
            }
            // On this path there is no copyToRealm step: the value goes through checkValidObject
            // and is then used directly as a RealmObjectProxy.
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.default_businessColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    public Vehicle realmGet$default_vehicle() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.default_vehicleColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(Vehicle.class, proxyState.getRow$realm().getLink(columnInfo.default_vehicleColKey), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$default_vehicle(Vehicle value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("default_vehicle")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.default_vehicleColKey);
                return;
            }
            proxyState.checkValidObject(value);
            row.getTable().setLink(columnInfo.default_vehicleColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().nullifyLink(columnInfo.default_vehicleColKey);
                return;
            }
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.default_vehicleColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    public String realmGet$motd() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.motdColKey);
    }

    @Override
    public void realmSet$motd(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.motdColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.motdColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.motdColKey);
                return;
            }
            proxyState.getRow$realm().setString(columnInfo.motdColKey, value);
        }
    }

    @Override
    public boolean realmGet$banking_notification() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.banking_notificationColKey);
    }

    @Override
    public void realmSet$banking_notification(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.banking_notificationColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.banking_notificationColKey, value);
        }
    }

    @Override
    public boolean realmGet$trip_notification() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.trip_notificationColKey);
    }

    @Override
    public void realmSet$trip_notification(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.trip_notificationColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.trip_notificationColKey, value);
        }
    }

    @Override
    public boolean realmGet$auto_trip_tracking() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.auto_trip_trackingColKey);
    }

    @Override
    public void realmSet$auto_trip_tracking(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.auto_trip_trackingColKey, row.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.auto_trip_trackingColKey, value);
        }
    }

    /**
     * Declares the expected table with the same names and order as VariablesColumnInfo.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Reserves 10 persisted properties and 0 computed properties, matching the ten columns
        // added below.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("Variables", 10, 0);
        // The three flags after the type are primary key, indexed and required. id sets all three,
        // so lookups by id can use an index and the key cannot be null.
        builder.addPersistedProperty("id", RealmFieldType.INTEGER, true, true, true);
        // Required, so flags cannot hold null; this is why JSON null for flags throws.
        builder.addPersistedProperty("flags", RealmFieldType.INTEGER, false, false, true);
        // Not required, so distance_unit, cash_unit and motd may hold null.
        builder.addPersistedProperty("distance_unit", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("cash_unit", RealmFieldType.STRING, false, false, false);
        // Link columns name their target table by class name. A link may be empty, which is why
        // the setters can call nullifyLink.
        builder.addPersistedLinkProperty("default_business", RealmFieldType.OBJECT, "Business");
        builder.addPersistedLinkProperty("default_vehicle", RealmFieldType.OBJECT, "Vehicle");
        builder.addPersistedProperty("motd", RealmFieldType.STRING, false, false, false);
        // All three boolean columns are required.
        builder.addPersistedProperty("banking_notification", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("trip_notification", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("auto_trip_tracking", RealmFieldType.BOOLEAN, false, false, true);
        return builder.build();
    }

    /**
     * Returns the single instance built when the class loaded.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Reads the column keys from the given schema. The result is what the casts to
     * VariablesColumnInfo elsewhere in this class expect.
     */
    public static VariablesColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new VariablesColumnInfo(schemaInfo);
    }

    /**
     * Must equal the class name used in createExpectedObjectSchemaInfo and VariablesColumnInfo.
     */
    public static String getSimpleClassName() {
        return "Variables";
    }

    /**
     * Exposes the same internal table name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "Variables";
    }

    @SuppressWarnings("cast")
    public static com.brireto.realm.Variables createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
            boolean update) throws JSONException {
        // A capacity of 2 fits the two link names that can be excluded.
        ArrayList<String> excludeFields = new ArrayList<String>(2);
        com.brireto.realm.Variables obj = null;
        if (update) {
            Table table = realm.getTable(com.brireto.realm.Variables.class);
            VariablesColumnInfo columnInfo = (VariablesColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class);
            long pkColumnKey = columnInfo.idColKey;
            long rowIndex = Table.NO_MATCH;
            // A JSON null id leaves rowIndex at NO_MATCH, so the code falls through to creating a
            // row.
            if (!json.isNull("id")) {
                rowIndex = table.findFirstLong(pkColumnKey, json.getLong("id"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // Default values are refused (false), so wrapping an existing row does not
                    // overwrite its data with initializer values.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class), false, Collections.<String> emptyList());
                    obj = new io.realm.com_brireto_realm_VariablesRealmProxy();
                } finally {
                    // Cleared in finally so a failed construction does not leave the thread-local
                    // context set for the next proxy built on this thread.
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // Link keys present in the JSON are excluded from default handling at creation,
            // because the code below sets them from the JSON.
            if (json.has("default_business")) {
                excludeFields.add("default_business");
            }
            if (json.has("default_vehicle")) {
                excludeFields.add("default_vehicle");
            }
            if (json.has("id")) {
                if (json.isNull("id")) {
                    // A JSON null id is passed through as a null primary-key value.
                    obj = (io.realm.com_brireto_realm_VariablesRealmProxy) realm.createObjectInternal(com.brireto.realm.Variables.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.com_brireto_realm_VariablesRealmProxy) realm.createObjectInternal(com.brireto.realm.Variables.class, json.getLong("id"), true, excludeFields);
                }
            } else {
                // A missing id key is an error, even though every other key is optional.
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }
        // From here on, obj is a fully constructed managed proxy, so the setters below take their
        // normal branch and write to the row directly.
        final com_brireto_realm_VariablesRealmProxyInterface objProxy = (com_brireto_realm_VariablesRealmProxyInterface) obj;
        // Required numeric and boolean fields reject JSON null with IllegalArgumentException;
        // nullable string fields accept null and store it.
        if (json.has("flags")) {
            if (json.isNull("flags")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'flags' to null.");
            } else {
                objProxy.realmSet$flags((int) json.getInt("flags"));
            }
        }
        if (json.has("distance_unit")) {
            if (json.isNull("distance_unit")) {
                objProxy.realmSet$distance_unit(null);
            } else {
                objProxy.realmSet$distance_unit((String) json.getString("distance_unit"));
            }
        }
        if (json.has("cash_unit")) {
            if (json.isNull("cash_unit")) {
                objProxy.realmSet$cash_unit(null);
            } else {
                objProxy.realmSet$cash_unit((String) json.getString("cash_unit"));
            }
        }
        if (json.has("default_business")) {
            if (json.isNull("default_business")) {
                objProxy.realmSet$default_business(null);
            } else {
                // Nested objects are created or updated recursively with the same update flag,
                // then linked to this row.
                Business defaultBusinessObj = com_brireto_realm_BusinessRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("default_business"), update);
                objProxy.realmSet$default_business(defaultBusinessObj);
            }
        }
        if (json.has("default_vehicle")) {
            if (json.isNull("default_vehicle")) {
                objProxy.realmSet$default_vehicle(null);
            } else {
                // Same recursive handling for the Vehicle link.
                Vehicle defaultVehicleObj = com_brireto_realm_VehicleRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("default_vehicle"), update);
                objProxy.realmSet$default_vehicle(defaultVehicleObj);
            }
        }
        if (json.has("motd")) {
            if (json.isNull("motd")) {
                objProxy.realmSet$motd(null);
            } else {
                objProxy.realmSet$motd((String) json.getString("motd"));
            }
        }
        // The three boolean fields follow the required-field rule: null throws, and any other
        // value is read with getBoolean.
        if (json.has("banking_notification")) {
            if (json.isNull("banking_notification")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'banking_notification' to null.");
            } else {
                objProxy.realmSet$banking_notification((boolean) json.getBoolean("banking_notification"));
            }
        }
        if (json.has("trip_notification")) {
            if (json.isNull("trip_notification")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'trip_notification' to null.");
            } else {
                objProxy.realmSet$trip_notification((boolean) json.getBoolean("trip_notification"));
            }
        }
        if (json.has("auto_trip_tracking")) {
            if (json.isNull("auto_trip_tracking")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'auto_trip_tracking' to null.");
            } else {
                objProxy.realmSet$auto_trip_tracking((boolean) json.getBoolean("auto_trip_tracking"));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    public static com.brireto.realm.Variables createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        // A plain Variables, so the setter calls below go to the model class's own
        // implementations, not to this proxy's row-backed setters.
        com.brireto.realm.Variables obj = new com.brireto.realm.Variables();
        final com_brireto_realm_VariablesRealmProxyInterface objProxy = (com_brireto_realm_VariablesRealmProxyInterface) obj;
        reader.beginObject();
        // Records whether id was seen; the check runs only after the whole object has been read.
        boolean hasId = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // The null value is consumed before throwing, leaving the reader positioned past
                // it.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
                } else {
                    // Unlike realmSet$id on a managed proxy, this call on the plain model object
                    // takes the value.
                    objProxy.realmSet$id((long) reader.nextLong());
                }
                hasId = true;
            } else if (name.equals("flags")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'flags' to null.");
                } else {
                    objProxy.realmSet$flags((int) reader.nextInt());
                }
            } else if (name.equals("distance_unit")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$distance_unit(null);
                } else {
                    objProxy.realmSet$distance_unit((String) reader.nextString());
                }
            } else if (name.equals("cash_unit")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$cash_unit(null);
                } else {
                    objProxy.realmSet$cash_unit((String) reader.nextString());
                }
            } else if (name.equals("default_business")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$default_business(null);
                } else {
                    // The nested object is parsed by the Business proxy from the current reader
                    // position, and the result is assigned to the unmanaged object.
                    Business defaultBusinessObj = com_brireto_realm_BusinessRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$default_business(defaultBusinessObj);
                }
            } else if (name.equals("default_vehicle")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$default_vehicle(null);
                } else {
                    Vehicle defaultVehicleObj = com_brireto_realm_VehicleRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$default_vehicle(defaultVehicleObj);
                }
            } else if (name.equals("motd")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$motd(null);
                } else {
                    objProxy.realmSet$motd((String) reader.nextString());
                }
            } else if (name.equals("banking_notification")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'banking_notification' to null.");
                } else {
                    objProxy.realmSet$banking_notification((boolean) reader.nextBoolean());
                }
            } else if (name.equals("trip_notification")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'trip_notification' to null.");
                } else {
                    objProxy.realmSet$trip_notification((boolean) reader.nextBoolean());
                }
            } else if (name.equals("auto_trip_tracking")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'auto_trip_tracking' to null.");
                } else {
                    objProxy.realmSet$auto_trip_tracking((boolean) reader.nextBoolean());
                }
            } else {
                // Unknown keys are skipped, so extra JSON properties are tolerated.
                reader.skipValue();
            }
        }
        reader.endObject();
        // A missing id is detected only after the entire object has been consumed.
        if (!hasId) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // The returned instance is the managed copy, not obj.
        return realm.copyToRealm(obj);
    }

    /**
     * Wraps an existing row in a new proxy. copy uses it right after OsObjectBuilder creates the
     * row.
     */
    private static com_brireto_realm_VariablesRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class), false, Collections.<String>emptyList());
        io.realm.com_brireto_realm_VariablesRealmProxy obj = new io.realm.com_brireto_realm_VariablesRealmProxy();
        // Cleared right after construction; the new proxy has already taken what it needs into its
        // ProxyState.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns the object itself when it is already a live proxy of this same realm file. Otherwise
     * it checks the cache, then, with update set, looks for a row with the same id and overwrites
     * it through update; if none is found, copy inserts a new row. Example: update true, source id
     * 4 and no row 4 means canUpdate becomes false and copy runs.
     */
    public static com.brireto.realm.Variables copyOrUpdate(Realm realm, VariablesColumnInfo columnInfo,
            com.brireto.realm.Variables object, boolean update, Map<RealmModel,RealmObjectProxy> cache,
            Set<ImportFlag> flags) {
        // Frozen objects never take this shortcut; they go on to be copied or used for an update.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final BaseRealm otherRealm = ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm();
            if (otherRealm != null) {
                // Refuses objects that belong to a realm instance on another thread.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // A matching path means the object already lives in this realm, so nothing is
                // copied.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        com.brireto.realm.Variables realmObject = null;
        // The cache maps source objects to managed proxies made earlier in the same operation, so
        // shared or circular references resolve to one row.
        RealmObjectProxy cachedProxy = cache.get(object);
        if (cachedProxy != null) {
            return (com.brireto.realm.Variables) cachedProxy;
        }
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(com.brireto.realm.Variables.class);
            long pkColumnKey = columnInfo.idColKey;
            // Works for plain models and proxies alike, since both implement the accessor
            // interface.
            long rowIndex = table.findFirstLong(pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    // Wraps the found row with default values refused. It is cached before update
                    // runs, so nested references back to this object reuse it.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.com_brireto_realm_VariablesRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }
        // update writes every field onto the found row; copy creates a new row.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row from the source's plain values, then sets links. The new proxy is cached
     * before links are followed, so a cycle back to this object finds it instead of recursing
     * without end. A null link is cleared, an already-cached target is reused, and any other
     * target goes through its own copyOrUpdate with the same update flag.
     */
    public static com.brireto.realm.Variables copy(Realm realm, VariablesColumnInfo columnInfo,
            com.brireto.realm.Variables newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache,
            Set<ImportFlag> flags) {
        // An object reached twice in one operation is copied only once.
        RealmObjectProxy cachedProxy = cache.get(newObject);
        if (cachedProxy != null) {
            return (com.brireto.realm.Variables) cachedProxy;
        }
        com_brireto_realm_VariablesRealmProxyInterface realmObjectSource = (com_brireto_realm_VariablesRealmProxyInterface) newObject;
        Table table = realm.getTable(com.brireto.realm.Variables.class);
        // The builder collects values and creates the row in a single native call, passing the
        // caller's import flags.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addInteger(columnInfo.idColKey, realmObjectSource.realmGet$id());
        builder.addInteger(columnInfo.flagsColKey, realmObjectSource.realmGet$flags());
        builder.addString(columnInfo.distance_unitColKey, realmObjectSource.realmGet$distance_unit());
        builder.addString(columnInfo.cash_unitColKey, realmObjectSource.realmGet$cash_unit());
        builder.addString(columnInfo.motdColKey, realmObjectSource.realmGet$motd());
        builder.addBoolean(columnInfo.banking_notificationColKey, realmObjectSource.realmGet$banking_notification());
        builder.addBoolean(columnInfo.trip_notificationColKey, realmObjectSource.realmGet$trip_notification());
        builder.addBoolean(columnInfo.auto_trip_trackingColKey, realmObjectSource.realmGet$auto_trip_tracking());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        com_brireto_realm_VariablesRealmProxy realmObjectCopy = newProxyInstance(realm, builder.createNewObject());
        // After this put, any recursion through Business or Vehicle that leads back here gets this
        // proxy.
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        Business default_businessObj = realmObjectSource.realmGet$default_business();
        if (default_businessObj == null) {
            realmObjectCopy.realmSet$default_business(null);
        } else {
            // A Business already handled in this operation is linked as it is, not copied again.
            Business cachedbusiness = (Business) cache.get(default_businessObj);
            if (cachedbusiness != null) {
                realmObjectCopy.realmSet$default_business(cachedbusiness);
            } else {
                // An uncached target goes through the Business proxy's copyOrUpdate, using the
                // schema's Business column info. The result is linked through the setter's normal
                // branch.
                realmObjectCopy.realmSet$default_business(com_brireto_realm_BusinessRealmProxy.copyOrUpdate(realm, (com_brireto_realm_BusinessRealmProxy.BusinessColumnInfo) realm.getSchema().getColumnInfo(Business.class), default_businessObj, update, cache, flags));
            }
        }

        Vehicle default_vehicleObj = realmObjectSource.realmGet$default_vehicle();
        if (default_vehicleObj == null) {
            realmObjectCopy.realmSet$default_vehicle(null);
        } else {
            Vehicle cachedvehicle = (Vehicle) cache.get(default_vehicleObj);
            if (cachedvehicle != null) {
                realmObjectCopy.realmSet$default_vehicle(cachedvehicle);
            } else {
                realmObjectCopy.realmSet$default_vehicle(com_brireto_realm_VehicleRealmProxy.copyOrUpdate(realm, (com_brireto_realm_VehicleRealmProxy.VehicleColumnInfo) realm.getSchema().getColumnInfo(Vehicle.class), default_vehicleObj, update, cache, flags));
            }
        }

        // Returns the managed proxy for the new row, with its links already set.
        return realmObjectCopy;
    }

    /**
     * Writes one object straight into the native table without building a proxy, and returns its
     * row key. It returns early for a live proxy of this realm, fails on an id that already
     * exists, and recurses into links through a shared cache that maps objects to row keys. Null
     * strings and null links are not written, so the new row keeps its initial values for them.
     */
    public static long insert(Realm realm, com.brireto.realm.Variables object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            // A matching realm path means the object already has a row here; its key is returned
            // and nothing is written.
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(com.brireto.realm.Variables.class);
        long tableNativePtr = table.getNativePtr();
        VariablesColumnInfo columnInfo = (VariablesColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class);
        long pkColumnKey = columnInfo.idColKey;
        long rowIndex = Table.NO_MATCH;
        // Boxing the primitive long id gives a non-null Long, so the lookup below runs for every
        // object.
        Object primaryKeyValue = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
        }
        // With no match, a row is created with the id as its key; a match means the id is already
        // taken.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
        } else {
            // A duplicate id aborts the insert with an exception that carries the value.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before links are followed, so a link cycle back to this object resolves to this
        // row key instead of inserting again.
        cache.put(object, rowIndex);
        // The final false on these native writes marks them as ordinary values, not defaults.
        Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$flags(), false);
        String realmGet$distance_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$distance_unit();
        // A null string is skipped, leaving the freshly created row's initial value in place.
        if (realmGet$distance_unit != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.distance_unitColKey, rowIndex, realmGet$distance_unit, false);
        }
        String realmGet$cash_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$cash_unit();
        if (realmGet$cash_unit != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.cash_unitColKey, rowIndex, realmGet$cash_unit, false);
        }

        Business default_businessObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_business();
        if (default_businessObj != null) {
            // A linked object already inserted in this call reuses its row key; otherwise it is
            // inserted first so its key exists.
            Long cacheItemIndexdefault_business = cache.get(default_businessObj);
            if (cacheItemIndexdefault_business == null) {
                cacheItemIndexdefault_business = com_brireto_realm_BusinessRealmProxy.insert(realm, default_businessObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.default_businessColKey, rowIndex, cacheItemIndexdefault_business, false);
        }

        Vehicle default_vehicleObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_vehicle();
        if (default_vehicleObj != null) {
            Long cacheItemIndexdefault_vehicle = cache.get(default_vehicleObj);
            if (cacheItemIndexdefault_vehicle == null) {
                cacheItemIndexdefault_vehicle = com_brireto_realm_VehicleRealmProxy.insert(realm, default_vehicleObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.default_vehicleColKey, rowIndex, cacheItemIndexdefault_vehicle, false);
        }
        String realmGet$motd = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$motd();
        if (realmGet$motd != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.motdColKey, rowIndex, realmGet$motd, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.banking_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$banking_notification(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.trip_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$trip_notification(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.auto_trip_trackingColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$auto_trip_tracking(), false);
        return rowIndex;
    }

    /**
     * Batch form of insert: the same per-object steps run over an iterator, sharing one table
     * pointer and one column info. Objects already in the cache are skipped, and live proxies of
     * this realm are cached with their existing key instead of being written.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.brireto.realm.Variables.class);
        long tableNativePtr = table.getNativePtr();
        VariablesColumnInfo columnInfo = (VariablesColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class);
        long pkColumnKey = columnInfo.idColKey;
        com.brireto.realm.Variables object = null;
        while (objects.hasNext()) {
            object = (com.brireto.realm.Variables) objects.next();
            // Skips objects already handled in this call, for example ones reached earlier through
            // a link or listed twice.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // The existing key is cached so later links to this object point at its row.
                    cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long rowIndex = Table.NO_MATCH;
            Object primaryKeyValue = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id();
            if (primaryKeyValue != null) {
                rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
            } else {
                // A duplicate id throws partway through the batch; rows written for earlier
                // objects are not undone here.
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$flags(), false);
            String realmGet$distance_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$distance_unit();
            if (realmGet$distance_unit != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.distance_unitColKey, rowIndex, realmGet$distance_unit, false);
            }
            String realmGet$cash_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$cash_unit();
            if (realmGet$cash_unit != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.cash_unitColKey, rowIndex, realmGet$cash_unit, false);
            }

            Business default_businessObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_business();
            if (default_businessObj != null) {
                Long cacheItemIndexdefault_business = cache.get(default_businessObj);
                if (cacheItemIndexdefault_business == null) {
                    cacheItemIndexdefault_business = com_brireto_realm_BusinessRealmProxy.insert(realm, default_businessObj, cache);
                }
                // Sets the link through table.setLink rather than nativeSetLink, with the same
                // column, row, target key and default flag.
                table.setLink(columnInfo.default_businessColKey, rowIndex, cacheItemIndexdefault_business, false);
            }

            Vehicle default_vehicleObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_vehicle();
            if (default_vehicleObj != null) {
                Long cacheItemIndexdefault_vehicle = cache.get(default_vehicleObj);
                if (cacheItemIndexdefault_vehicle == null) {
                    cacheItemIndexdefault_vehicle = com_brireto_realm_VehicleRealmProxy.insert(realm, default_vehicleObj, cache);
                }
                table.setLink(columnInfo.default_vehicleColKey, rowIndex, cacheItemIndexdefault_vehicle, false);
            }
            String realmGet$motd = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$motd();
            if (realmGet$motd != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.motdColKey, rowIndex, realmGet$motd, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.banking_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$banking_notification(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.trip_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$trip_notification(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.auto_trip_trackingColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$auto_trip_tracking(), false);
        }
    }

    /**
     * Like insert, but an existing row with the same id is overwritten instead of raising an
     * error. Every column is written: null strings and null links are cleared explicitly, so old
     * values do not survive. Example: row 9 has motd "hi"; inserting id 9 with motd null sets it
     * to null.
     */
    public static long insertOrUpdate(Realm realm, com.brireto.realm.Variables object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(com.brireto.realm.Variables.class);
        long tableNativePtr = table.getNativePtr();
        VariablesColumnInfo columnInfo = (VariablesColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class);
        long pkColumnKey = columnInfo.idColKey;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
        }
        // There is no duplicate check: a found row is reused as it is.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
        }
        // Cached before links are followed, as in insert, so cycles resolve to this row.
        cache.put(object, rowIndex);
        Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$flags(), false);
        String realmGet$distance_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$distance_unit();
        if (realmGet$distance_unit != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.distance_unitColKey, rowIndex, realmGet$distance_unit, false);
        } else {
            // Clears the column when the source value is null, since the row may already hold an
            // old value.
            Table.nativeSetNull(tableNativePtr, columnInfo.distance_unitColKey, rowIndex, false);
        }
        String realmGet$cash_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$cash_unit();
        if (realmGet$cash_unit != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.cash_unitColKey, rowIndex, realmGet$cash_unit, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.cash_unitColKey, rowIndex, false);
        }

        Business default_businessObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_business();
        if (default_businessObj != null) {
            Long cacheItemIndexdefault_business = cache.get(default_businessObj);
            if (cacheItemIndexdefault_business == null) {
                // Linked objects go through Business's insertOrUpdate, so they can also overwrite
                // existing rows.
                cacheItemIndexdefault_business = com_brireto_realm_BusinessRealmProxy.insertOrUpdate(realm, default_businessObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.default_businessColKey, rowIndex, cacheItemIndexdefault_business, false);
        } else {
            // Same rule for links: a null source link removes any existing link.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.default_businessColKey, rowIndex);
        }

        Vehicle default_vehicleObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_vehicle();
        if (default_vehicleObj != null) {
            Long cacheItemIndexdefault_vehicle = cache.get(default_vehicleObj);
            if (cacheItemIndexdefault_vehicle == null) {
                cacheItemIndexdefault_vehicle = com_brireto_realm_VehicleRealmProxy.insertOrUpdate(realm, default_vehicleObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.default_vehicleColKey, rowIndex, cacheItemIndexdefault_vehicle, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.default_vehicleColKey, rowIndex);
        }
        String realmGet$motd = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$motd();
        if (realmGet$motd != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.motdColKey, rowIndex, realmGet$motd, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.motdColKey, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.banking_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$banking_notification(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.trip_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$trip_notification(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.auto_trip_trackingColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$auto_trip_tracking(), false);
        return rowIndex;
    }

    /**
     * Batch insertOrUpdate with the same cache and live-proxy shortcuts as the batch insert, and
     * the same overwrite-and-clear rules as the single-object form.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects,
            Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.brireto.realm.Variables.class);
        long tableNativePtr = table.getNativePtr();
        VariablesColumnInfo columnInfo = (VariablesColumnInfo) realm.getSchema().getColumnInfo(com.brireto.realm.Variables.class);
        long pkColumnKey = columnInfo.idColKey;
        com.brireto.realm.Variables object = null;
        while (objects.hasNext()) {
            object = (com.brireto.realm.Variables) objects.next();
            // Skips objects already written or linked earlier in this call.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                RealmObjectProxy proxy = (RealmObjectProxy) object;
                if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
            }
            long rowIndex = Table.NO_MATCH;
            Object primaryKeyValue = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id();
            if (primaryKeyValue != null) {
                rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$id());
            }
            cache.put(object, rowIndex);
            Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$flags(), false);
            String realmGet$distance_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$distance_unit();
            if (realmGet$distance_unit != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.distance_unitColKey, rowIndex, realmGet$distance_unit, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.distance_unitColKey, rowIndex, false);
            }
            String realmGet$cash_unit = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$cash_unit();
            if (realmGet$cash_unit != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.cash_unitColKey, rowIndex, realmGet$cash_unit, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.cash_unitColKey, rowIndex, false);
            }

            Business default_businessObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_business();
            if (default_businessObj != null) {
                Long cacheItemIndexdefault_business = cache.get(default_businessObj);
                if (cacheItemIndexdefault_business == null) {
                    cacheItemIndexdefault_business = com_brireto_realm_BusinessRealmProxy.insertOrUpdate(realm, default_businessObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.default_businessColKey, rowIndex, cacheItemIndexdefault_business, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.default_businessColKey, rowIndex);
            }

            Vehicle default_vehicleObj = ((com_brireto_realm_VariablesRealmProxyInterface) object).realmGet$default_vehicle();
            if (default_vehicleObj != null) {
                Long cacheItemIndexdefault_vehicle = cache.get(default_vehicleObj);
                if (cacheItemIndexdefault_vehicle == null) {
                    cacheItemIndexdefault_vehicle = com_brireto_realm_VehicleRealmProxy.insertOrUpdate(realm, default_vehicleObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.default_vehicleColKey, rowIndex, cacheItemIndexdefault_vehicle, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.default_vehicleColKey, rowIndex);
            }
            String realmGet$motd = ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$motd();
            if (realmGet$motd != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.motdColKey, rowIndex, realmGet$motd, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.motdColKey, rowIndex, false);
            }
            Table.nativeSetBoolean(tableNativePtr, columnInfo.banking_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$banking_notification(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.trip_notificationColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$trip_notification(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.auto_trip_trackingColKey, rowIndex, ((com_brireto_realm_VariablesRealmProxyInterface)object).realmGet$auto_trip_tracking(), false);
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following links down to maxDepth. The cache
     * records each copy with the shallowest depth at which it was seen. An object reached again at
     * the same or a greater depth is reused; one reached at a shallower depth is filled in again
     * so its links get the extra depth. Example: maxDepth 1 with the object at depth 0 copies its
     * Business at depth 1, and that Business's own links at depth 2 come back null.
     */
    public static com.brireto.realm.Variables createDetachedCopy(com.brireto.realm.Variables realmObject,
            int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Beyond maxDepth, or for a null link, the result is null; this is what stops the
        // recursion.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // Keyed by the managed source object, so every path to the same row shares one copy.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        com.brireto.realm.Variables unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new com.brireto.realm.Variables();
            // Cached before the fields are filled, so a cycle back to this object returns this
            // instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (com.brireto.realm.Variables)cachedObject.object;
            }
            // The same instance is reused and filled in again. Lowering minDepth stops later
            // visits at this depth or deeper from filling it a third time.
            unmanagedObject = (com.brireto.realm.Variables)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_brireto_realm_VariablesRealmProxyInterface unmanagedCopy = (com_brireto_realm_VariablesRealmProxyInterface) unmanagedObject;
        com_brireto_realm_VariablesRealmProxyInterface realmSource = (com_brireto_realm_VariablesRealmProxyInterface) realmObject;
        // These are the model's own setters on a plain instance, so setting the id is allowed
        // here.
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());
        unmanagedCopy.realmSet$flags(realmSource.realmGet$flags());
        unmanagedCopy.realmSet$distance_unit(realmSource.realmGet$distance_unit());
        unmanagedCopy.realmSet$cash_unit(realmSource.realmGet$cash_unit());

        // Deep copy of default_business
        unmanagedCopy.realmSet$default_business(com_brireto_realm_BusinessRealmProxy.createDetachedCopy(realmSource.realmGet$default_business(), currentDepth + 1, maxDepth, cache));

        // Deep copy of default_vehicle
        unmanagedCopy.realmSet$default_vehicle(com_brireto_realm_VehicleRealmProxy.createDetachedCopy(realmSource.realmGet$default_vehicle(), currentDepth + 1, maxDepth, cache));
        // The remaining plain fields are copied after the links; their order does not matter here.
        unmanagedCopy.realmSet$motd(realmSource.realmGet$motd());
        unmanagedCopy.realmSet$banking_notification(realmSource.realmGet$banking_notification());
        unmanagedCopy.realmSet$trip_notification(realmSource.realmGet$trip_notification());
        unmanagedCopy.realmSet$auto_trip_tracking(realmSource.realmGet$auto_trip_tracking());

        // Returns the unmanaged copy; changing it does not touch the realm.
        return unmanagedObject;
    }

    /**
     * Overwrites an existing row with all of the source's values in one builder call. Links are
     * resolved with update forced to true, so linked Business and Vehicle objects also replace
     * matching existing rows. Returns the same managed object that was passed in.
     */
    static com.brireto.realm.Variables update(Realm realm, VariablesColumnInfo columnInfo,
            com.brireto.realm.Variables realmObject, com.brireto.realm.Variables newObject,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        com_brireto_realm_VariablesRealmProxyInterface realmObjectTarget = (com_brireto_realm_VariablesRealmProxyInterface) realmObject;
        com_brireto_realm_VariablesRealmProxyInterface realmObjectSource = (com_brireto_realm_VariablesRealmProxyInterface) newObject;
        Table table = realm.getTable(com.brireto.realm.Variables.class);
        // Values are collected first and applied together by updateExistingObject at the end.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The id is included; it equals the row's own key, because the row was found by it.
        builder.addInteger(columnInfo.idColKey, realmObjectSource.realmGet$id());
        builder.addInteger(columnInfo.flagsColKey, realmObjectSource.realmGet$flags());
        builder.addString(columnInfo.distance_unitColKey, realmObjectSource.realmGet$distance_unit());
        builder.addString(columnInfo.cash_unitColKey, realmObjectSource.realmGet$cash_unit());

        Business default_businessObj = realmObjectSource.realmGet$default_business();
        // A null source link is written as null, clearing any existing link.
        if (default_businessObj == null) {
            builder.addNull(columnInfo.default_businessColKey);
        } else {
            // A target already handled in this operation is linked without a second copy.
            Business cachedbusiness = (Business) cache.get(default_businessObj);
            if (cachedbusiness != null) {
                builder.addObject(columnInfo.default_businessColKey, cachedbusiness);
            } else {
                // copyOrUpdate is called with true here, whatever update flag the original caller
                // passed.
                builder.addObject(columnInfo.default_businessColKey, com_brireto_realm_BusinessRealmProxy.copyOrUpdate(realm, (com_brireto_realm_BusinessRealmProxy.BusinessColumnInfo) realm.getSchema().getColumnInfo(Business.class), default_businessObj, true, cache, flags));
            }
        }

        Vehicle default_vehicleObj = realmObjectSource.realmGet$default_vehicle();
        if (default_vehicleObj == null) {
            builder.addNull(columnInfo.default_vehicleColKey);
        } else {
            Vehicle cachedvehicle = (Vehicle) cache.get(default_vehicleObj);
            if (cachedvehicle != null) {
                builder.addObject(columnInfo.default_vehicleColKey, cachedvehicle);
            } else {
                builder.addObject(columnInfo.default_vehicleColKey, com_brireto_realm_VehicleRealmProxy.copyOrUpdate(realm, (com_brireto_realm_VehicleRealmProxy.VehicleColumnInfo) realm.getSchema().getColumnInfo(Vehicle.class), default_vehicleObj, true, cache, flags));
            }
        }
        // The remaining fields are added after the links; each column is addressed by key, so the
        // order does not matter to the builder.
        builder.addString(columnInfo.motdColKey, realmObjectSource.realmGet$motd());
        builder.addBoolean(columnInfo.banking_notificationColKey, realmObjectSource.realmGet$banking_notification());
        builder.addBoolean(columnInfo.trip_notificationColKey, realmObjectSource.realmGet$trip_notification());
        builder.addBoolean(columnInfo.auto_trip_trackingColKey, realmObjectSource.realmGet$auto_trip_tracking());
        // Writes the collected values to the existing row matched by the id added above.
        builder.updateExistingObject();
        // The returned object is the managed proxy passed in, which now reads the new values.
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object prints fixed text instead of reading fields through the getters.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Variables = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{flags:");
        stringBuilder.append(realmGet$flags());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{distance_unit:");
        stringBuilder.append(realmGet$distance_unit() != null ? realmGet$distance_unit() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cash_unit:");
        stringBuilder.append(realmGet$cash_unit() != null ? realmGet$cash_unit() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{default_business:");
        // Only the presence of the link is shown, not the linked object's contents.
        stringBuilder.append(realmGet$default_business() != null ? "Business" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{default_vehicle:");
        stringBuilder.append(realmGet$default_vehicle() != null ? "Vehicle" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{motd:");
        stringBuilder.append(realmGet$motd() != null ? realmGet$motd() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{banking_notification:");
        stringBuilder.append(realmGet$banking_notification());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{trip_notification:");
        stringBuilder.append(realmGet$trip_notification());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{auto_trip_tracking:");
        stringBuilder.append(realmGet$auto_trip_tracking());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        // Standard 17/31 combining, applied to each of the three parts in turn.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into 32 bits by xoring its upper half into its lower half.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a plain Variables with the same values never equals a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;

        com_brireto_realm_VariablesRealmProxy aVariables = (com_brireto_realm_VariablesRealmProxy)o;

        BaseRealm otherRealm = aVariables.proxyState.getRealm$realm();
        BaseRealm thisRealm = proxyState.getRealm$realm();
        String path1 = thisRealm.getPath();
        String path2 = otherRealm.getPath();
        // Null-safe path comparison: two null paths count as equal.
        if (path1 != null ? !path1.equals(path2) : path2 != null) return false;
        // A frozen view and a live view of the same row are unequal.
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) return false;
        // Compares the version each realm is reading, so views of the same row at different
        // versions are unequal.
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aVariables.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The last test is the row key within the matched table.
        if (proxyState.getRow$realm().getObjectKey() != aVariables.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
