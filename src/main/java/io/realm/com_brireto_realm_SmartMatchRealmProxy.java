/*
 * Connects the SmartMatch model to one row of a Realm table. Each realmGet$/realmSet$ accessor
 * reads or writes one column of the row held in proxyState, using column keys that
 * SmartMatchColumnInfo resolves once from the live schema. A proxy works only after
 * realm$injectObjectContext has copied the realm, row, default-value flag and excluded fields out
 * of the thread-local BaseRealm.objectContext, so each creation site here sets that context, calls
 * the constructor and then clears it. The static methods move data in and out of the table through
 * JSON import, copy into the Realm, direct row inserts and unmanaged snapshots. Linked
 * Transaction, UnclassifiedReceipt, Business and Category objects go to their own proxy classes,
 * and a per-call cache keyed by source object makes shared or circular references resolve to a
 * single row.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.SmartMatch;
import com.brireto.realm.Transaction;
import com.brireto.realm.UnclassifiedReceipt;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses SmartMatch and implements its proxy interface, so a managed instance can be returned
 * wherever a SmartMatch is expected. Its realmGet$/realmSet$ methods then go to the database row
 * instead of to plain Java fields.
 */
public class com_brireto_realm_SmartMatchRealmProxy extends SmartMatch
    implements RealmObjectProxy, com_brireto_realm_SmartMatchRealmProxyInterface {

    /**
     * Holds the column key of each of the 17 SmartMatch properties. The keys are read from the
     * stored schema rather than assumed, so the accessors stay correct whatever order the columns
     * have in the file. Instances come from createColumnInfo and reach proxies through the object
     * context.
     */
    static final class SmartMatchColumnInfo extends ColumnInfo {
        /**
         * Each field is an opaque key returned by addColumnDetails. It only has meaning for the
         * schema it was read from and is never computed locally.
         */
        long idColKey;
        long flagsColKey;
        long personalColKey;
        long transactionColKey;
        long receiptColKey;
        long possibleReceiptsColKey;
        long whoColKey;
        long locationColKey;
        long businessColKey;
        long pstColKey;
        long hstColKey;
        long gstColKey;
        long categoryColKey;
        long dateColKey;
        long descriptionColKey;
        long meetingIdColKey;
        long proposedMeetingIdColKey;

        /**
         * Passes the property count 17 to the base class, which matches the number of
         * addColumnDetails calls below. Adding a property means updating both the count and the
         * list of calls.
         */
        SmartMatchColumnInfo(OsSchemaInfo schemaInfo) {
            super(17);
            // Looks the class up under the internal name SmartMatch.
            // createExpectedObjectSchemaInfo, getSimpleClassName and ClassNameHelper use the same
            // name.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("SmartMatch");
            // Each property passes the same string as its Java name and its stored column name, so
            // no property is renamed between the model and the file.
            this.idColKey = addColumnDetails("id", "id", objectSchemaInfo);
            this.flagsColKey = addColumnDetails("flags", "flags", objectSchemaInfo);
            this.personalColKey = addColumnDetails("personal", "personal", objectSchemaInfo);
            this.transactionColKey = addColumnDetails("transaction", "transaction", objectSchemaInfo);
            this.receiptColKey = addColumnDetails("receipt", "receipt", objectSchemaInfo);
            this.possibleReceiptsColKey = addColumnDetails("possibleReceipts", "possibleReceipts", objectSchemaInfo);
            this.whoColKey = addColumnDetails("who", "who", objectSchemaInfo);
            this.locationColKey = addColumnDetails("location", "location", objectSchemaInfo);
            this.businessColKey = addColumnDetails("business", "business", objectSchemaInfo);
            this.pstColKey = addColumnDetails("pst", "pst", objectSchemaInfo);
            this.hstColKey = addColumnDetails("hst", "hst", objectSchemaInfo);
            this.gstColKey = addColumnDetails("gst", "gst", objectSchemaInfo);
            this.categoryColKey = addColumnDetails("category", "category", objectSchemaInfo);
            this.dateColKey = addColumnDetails("date", "date", objectSchemaInfo);
            this.descriptionColKey = addColumnDetails("description", "description", objectSchemaInfo);
            this.meetingIdColKey = addColumnDetails("meetingId", "meetingId", objectSchemaInfo);
            this.proposedMeetingIdColKey = addColumnDetails("proposedMeetingId", "proposedMeetingId", objectSchemaInfo);
        }

        /**
         * Copy constructor used by copy(boolean). The base class copies its own state with the
         * requested mutability, and the typed copy below then fills in all 17 keys.
         */
        SmartMatchColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new SmartMatchColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final SmartMatchColumnInfo src = (SmartMatchColumnInfo) rawSrc;
            final SmartMatchColumnInfo dst = (SmartMatchColumnInfo) rawDst;
            dst.idColKey = src.idColKey;
            dst.flagsColKey = src.flagsColKey;
            dst.personalColKey = src.personalColKey;
            dst.transactionColKey = src.transactionColKey;
            dst.receiptColKey = src.receiptColKey;
            dst.possibleReceiptsColKey = src.possibleReceiptsColKey;
            dst.whoColKey = src.whoColKey;
            dst.locationColKey = src.locationColKey;
            dst.businessColKey = src.businessColKey;
            dst.pstColKey = src.pstColKey;
            dst.hstColKey = src.hstColKey;
            dst.gstColKey = src.gstColKey;
            dst.categoryColKey = src.categoryColKey;
            dst.dateColKey = src.dateColKey;
            dst.descriptionColKey = src.descriptionColKey;
            dst.meetingIdColKey = src.meetingIdColKey;
            dst.proposedMeetingIdColKey = src.proposedMeetingIdColKey;
        }
    }

    /**
     * Built once when the class is initialised and shared by every caller of
     * getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Stays null until realm$injectObjectContext runs. The accessors use it without a null check,
     * so a proxy used before injection fails with NullPointerException.
     */
    private SmartMatchColumnInfo columnInfo;
    /**
     * Carries the realm, the row, the default-value flag and the excluded field names for this
     * proxy, and tracks whether construction has finished.
     */
    private ProxyState<SmartMatch> proxyState;
    /**
     * Lazily created wrapper around the possibleReceipts list column. Later calls to
     * realmGet$possibleReceipts on this proxy return the same wrapper.
     */
    private RealmList<UnclassifiedReceipt> possibleReceiptsRealmList;

    /**
     * setConstructionFinished needs proxyState to be set already. That is why each creation site
     * in this class fills BaseRealm.objectContext before calling new. Until this line runs, the
     * setters take their under-construction branch.
     */
    com_brireto_realm_SmartMatchRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // The context is per thread, so the caller's set, new and clear steps must all run on one
        // thread, with no other proxy built in between.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (SmartMatchColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<SmartMatch>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // acceptDefaultValue decides whether setters called during construction write to the row
        // at all. The excluded names stop construction-time writes to link and list columns that
        // the caller fills in itself.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    public long realmGet$id() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.idColKey);
    }

    /**
     * After construction, any write to the primary key is rejected with RealmException, even when
     * the new value equals the stored one. During construction the call does nothing, because
     * every creation site in this class supplies the id when the row is created.
     */
    public void realmSet$id(long value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        // The primary key cannot be changed once the object exists.
        proxyState.getRealm$realm().checkIfValid();
        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    @SuppressWarnings("cast")
    public int realmGet$flags() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.flagsColKey);
    }

    /**
     * Every scalar field uses this setter pattern. During construction the value is written only
     * when default values are accepted, through the table with the default flag set. After
     * construction it goes straight to the row once the validity check passes.
     */
    public void realmSet$flags(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // Passing true marks this write as a default value rather than an ordinary change.
            row.getTable().setLong(columnInfo.flagsColKey, row.getObjectKey(), value, true);
            return;
        }
        // After construction the value is written at once. checkIfValid runs first, so nothing is
        // written through a Realm that can no longer be used.
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.flagsColKey, value);
    }

    public boolean realmGet$personal() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getBoolean(columnInfo.personalColKey);
    }

    /**
     * Follows the same two-path rule as realmSet$flags; only the column type differs.
     */
    public void realmSet$personal(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.personalColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.personalColKey, value);
    }

    /**
     * Returns null when the link column is empty. Otherwise it asks the Realm for a Transaction
     * bound to the linked row's key, with default values refused and no excluded fields.
     */
    public Transaction realmGet$transaction() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.transactionColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(Transaction.class, proxyState.getRow$realm().getLink(columnInfo.transactionColKey), false, Collections.<String>emptyList());
    }

    /**
     * Link setter. During construction the write is skipped when default values are refused or the
     * field is excluded, and an unmanaged Transaction is first copied in with copyToRealm so the
     * link can point at a real row. After construction the value is linked as given, and null
     * clears the link.
     */
    public void realmSet$transaction(Transaction value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // The field is skipped when the caller listed transaction in excludeFields, as
            // createOrUpdateUsingJsonObject does when its JSON carries that key.
            if (proxyState.getExcludeFields$realm().contains("transaction")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                // The cast means this path needs a Realm instance, not some other BaseRealm
                // subtype.
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm((Transaction) value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                // nullifyLink empties the link column and leaves the previously linked row
                // untouched.
                row.nullifyLink(columnInfo.transactionColKey);
            } else {
                proxyState.checkValidObject(value);
                // Stores the object key of the target's row, read from the target proxy's own
                // state, with the default flag set.
                row.getTable().setLink(columnInfo.transactionColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.transactionColKey);
        } else {
            proxyState.checkValidObject(value);
            // This path makes no copyToRealm call, so the caller must pass an object that
            // checkValidObject accepts. The stored value is the target row's object key.
            proxyState.getRow$realm().setLink(columnInfo.transactionColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    /**
     * Uses the same lookup as realmGet$transaction, but on the receipt column and the
     * UnclassifiedReceipt class.
     */
    public UnclassifiedReceipt realmGet$receipt() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.receiptColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(UnclassifiedReceipt.class, proxyState.getRow$realm().getLink(columnInfo.receiptColKey), false, Collections.<String>emptyList());
    }

    /**
     * Uses the same construction and post-construction rules as realmSet$transaction, applied to
     * the receipt column.
     */
    public void realmSet$receipt(UnclassifiedReceipt value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("receipt")) {
                return;
            }
            // An unmanaged receipt is copied into the Realm first, so the link always refers to a
            // row.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm((UnclassifiedReceipt) value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.receiptColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.receiptColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.receiptColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.receiptColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    /**
     * The wrapper is created once per proxy and then reused, and the validity check still runs on
     * every call. Because the wrapper sits over the native list, changes made through it go to the
     * column.
     */
    public RealmList<UnclassifiedReceipt> realmGet$possibleReceipts() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (possibleReceiptsRealmList != null) {
            return possibleReceiptsRealmList;
        } else {
            // getModelList returns the native list for this row's column. The RealmList built over
            // it is typed by UnclassifiedReceipt.class.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.possibleReceiptsColKey);
            possibleReceiptsRealmList = new RealmList<UnclassifiedReceipt>(UnclassifiedReceipt.class, osList, proxyState.getRealm$realm());
            return possibleReceiptsRealmList;
        }
    }

    /**
     * Replaces the stored list with the given elements, in order. During construction an unmanaged
     * list is rebuilt so that each unmanaged element is copied with copyToRealm. The method then
     * falls through to the same write path used after construction.
     */
    public void realmSet$possibleReceipts(RealmList<UnclassifiedReceipt> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("possibleReceipts")) {
                return;
            }
            // A managed list is used as given; only an unmanaged one is rebuilt.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<UnclassifiedReceipt> original = value;
                value = new RealmList<UnclassifiedReceipt>();
                for (UnclassifiedReceipt item : original) {
                    // Null items are carried over as they are. Managed items are reused, so their
                    // existing rows are linked rather than copied again.
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm((UnclassifiedReceipt) item));
                    }
                }
            }
        }

        // This check runs on both paths, because the construction block above has no return.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.possibleReceiptsColKey);
        // Example: a stored list of 3 keys and a new list of 3 elements gives three setRow calls
        // at indexes 0 to 2. A new list of 2 elements instead empties the column and appends 2
        // rows.
        if (value != null && value.size() == osList.size()) {
            // Lists of equal length: set each element in place
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                UnclassifiedReceipt linkedObject = value.get(i);
                // Each element is checked before its row key is read. The cast requires every
                // element to be a managed proxy by this point.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Runs for null as well as for a different length, so passing null leaves the column
            // empty rather than unchanged.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                UnclassifiedReceipt linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                // addRow appends in source order, so the stored order matches the list order.
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * A null cell comes back as null; the text is returned without conversion.
     */
    public String realmGet$who() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.whoColKey);
    }

    /**
     * Nullable string setter. Null is written with setNull on both paths; any other value is
     * stored as it is, with the default flag set only during construction.
     */
    public void realmSet$who(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                // During construction null is also written through the table with the default
                // flag, matching the string write below.
                row.getTable().setNull(columnInfo.whoColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.whoColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.whoColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.whoColKey, value);
    }

    /**
     * Reads the location column through the same guarded string read as realmGet$who.
     */
    public String realmGet$location() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.locationColKey);
    }

    /**
     * Behaves like realmSet$who, applied to the location column.
     */
    public void realmSet$location(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.locationColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.locationColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.locationColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.locationColKey, value);
    }

    /**
     * Returns null for an empty link. Otherwise it returns a Business bound to the linked row,
     * with no excluded fields.
     */
    public Business realmGet$business() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.businessColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(Business.class, proxyState.getRow$realm().getLink(columnInfo.businessColKey), false, Collections.<String>emptyList());
    }

    /**
     * Follows the link-setter rules of realmSet$transaction for the business column.
     */
    public void realmSet$business(Business value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("business")) {
                return;
            }
            // An unmanaged Business is copied into this Realm before being linked.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm((Business) value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.businessColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.businessColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.businessColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.businessColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    /**
     * pst, hst and gst are required doubles, so their getters never see null and their setters
     * take a primitive.
     */
    public double realmGet$pst() {
        proxyState.getRealm$realm().checkIfValid();
        return (double) proxyState.getRow$realm().getDouble(columnInfo.pstColKey);
    }

    /**
     * Writes pst with the scalar two-path rule. Its hst and gst siblings below do the same for
     * their own columns.
     */
    public void realmSet$pst(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // The double is stored unchanged; no rounding or range check happens here.
            row.getTable().setDouble(columnInfo.pstColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.pstColKey, value);
    }

    public double realmGet$hst() {
        proxyState.getRealm$realm().checkIfValid();
        return (double) proxyState.getRow$realm().getDouble(columnInfo.hstColKey);
    }

    public void realmSet$hst(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.hstColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.hstColKey, value);
    }

    public double realmGet$gst() {
        proxyState.getRealm$realm().checkIfValid();
        return (double) proxyState.getRow$realm().getDouble(columnInfo.gstColKey);
    }

    public void realmSet$gst(double value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setDouble(columnInfo.gstColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.gstColKey, value);
    }

    /**
     * Returns the linked Category, or null when the link column is empty.
     */
    public Category realmGet$category() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.categoryColKey)) {
            return null;
        }
        return proxyState.getRealm$realm().get(Category.class, proxyState.getRow$realm().getLink(columnInfo.categoryColKey), false, Collections.<String>emptyList());
    }

    /**
     * Follows the link-setter rules of realmSet$transaction for the category column.
     */
    public void realmSet$category(Category value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("category")) {
                return;
            }
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm((Category) value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.categoryColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.categoryColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.categoryColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.categoryColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    /**
     * The date is kept as free text, and no format is checked or parsed here.
     */
    public String realmGet$date() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.dateColKey);
    }

    /**
     * Follows the same null-or-text rule as realmSet$who, applied to the date column.
     */
    public void realmSet$date(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.dateColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.dateColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.dateColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.dateColKey, value);
    }

    public String realmGet$description() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.descriptionColKey);
    }

    /**
     * Follows the same null-or-text rule as realmSet$who, applied to the description column.
     */
    public void realmSet$description(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.descriptionColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.descriptionColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.descriptionColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.descriptionColKey, value);
    }

    /**
     * isNull is checked first, so an empty cell comes back as null rather than as a number.
     * Otherwise the long is boxed.
     */
    public Long realmGet$meetingId() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.meetingIdColKey)) {
            return null;
        }
        return (long) proxyState.getRow$realm().getLong(columnInfo.meetingIdColKey);
    }

    /**
     * The boxed Long lets callers clear the column with null. Any other value is unboxed into
     * setLong.
     */
    public void realmSet$meetingId(Long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.meetingIdColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setLong(columnInfo.meetingIdColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.meetingIdColKey);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.meetingIdColKey, value);
    }

    /**
     * Uses the same null-aware read as realmGet$meetingId, on its own column.
     */
    public Long realmGet$proposedMeetingId() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.proposedMeetingIdColKey)) {
            return null;
        }
        return (long) proxyState.getRow$realm().getLong(columnInfo.proposedMeetingIdColKey);
    }

    /**
     * Uses the same null-or-number write as realmSet$meetingId.
     */
    public void realmSet$proposedMeetingId(Long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.proposedMeetingIdColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setLong(columnInfo.proposedMeetingIdColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.proposedMeetingIdColKey);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.proposedMeetingIdColKey, value);
    }

    /**
     * Describes the table this class expects: 17 persisted properties and no computed ones. For
     * plain properties the three flags mean primary key, indexed and required. Links name their
     * target class, and possibleReceipts is a list of links to UnclassifiedReceipt.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("SmartMatch", 17, 0);
        // id is the indexed, required primary key. This is why realmSet$id refuses changes and why
        // every import path looks rows up by id.
        builder.addPersistedProperty("id", RealmFieldType.INTEGER, true, true, true);
        // flags, personal and the three doubles are required. who, location, date, description,
        // meetingId and proposedMeetingId may be null.
        builder.addPersistedProperty("flags", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("personal", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedLinkProperty("transaction", RealmFieldType.OBJECT, "Transaction");
        builder.addPersistedLinkProperty("receipt", RealmFieldType.OBJECT, "UnclassifiedReceipt");
        builder.addPersistedLinkProperty("possibleReceipts", RealmFieldType.LIST, "UnclassifiedReceipt");
        builder.addPersistedProperty("who", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("location", RealmFieldType.STRING, false, false, false);
        builder.addPersistedLinkProperty("business", RealmFieldType.OBJECT, "Business");
        builder.addPersistedProperty("pst", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("hst", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedProperty("gst", RealmFieldType.DOUBLE, false, false, true);
        builder.addPersistedLinkProperty("category", RealmFieldType.OBJECT, "Category");
        builder.addPersistedProperty("date", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("description", RealmFieldType.STRING, false, false, false);
        // These two integer columns are not required, which is what lets their accessors use Long
        // and null.
        builder.addPersistedProperty("meetingId", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty("proposedMeetingId", RealmFieldType.INTEGER, false, false, false);
        return builder.build();
    }

    /**
     * Returns the shared instance built when the class loaded, not a fresh one.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds a key table from a live schema; proxies get it later through the object context.
     */
    public static SmartMatchColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new SmartMatchColumnInfo(schemaInfo);
    }

    /**
     * Imports one JSON object. When update is true and a non-null id matches a row, that row is
     * reused; otherwise a new object is created with the JSON id. Only keys present in the JSON
     * are applied, so absent keys keep their current or default value. A JSON null on a required
     * field throws IllegalArgumentException.
     */
    @SuppressWarnings("cast")
    public static SmartMatch createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The initial capacity of 5 matches the five link and list fields that may be added below.
        final List<String> excludeFields = new ArrayList<String>(5);
        SmartMatch obj = null;
        if (update) {
            Table table = realm.getTable(SmartMatch.class);
            SmartMatchColumnInfo columnInfo = (SmartMatchColumnInfo) realm.getSchema().getColumnInfo(SmartMatch.class);
            long pkColumnKey = columnInfo.idColKey;
            long rowKey = Table.NO_MATCH;
            // A missing or null id skips the lookup and leaves rowKey at Table.NO_MATCH.
            if (!json.isNull("id")) {
                // findFirstLong returns Table.NO_MATCH when no row has this id.
                rowKey = table.findFirstLong(pkColumnKey, json.getLong("id"));
            }
            if (rowKey != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // Binds the new proxy to the matched row, with default values refused and no
                    // excluded fields. The finally block clears the thread-local context even if
                    // construction throws.
                    objectContext.set(realm, table.getUncheckedRow(rowKey), realm.getSchema().getColumnInfo(SmartMatch.class), false, Collections.<String> emptyList());
                    obj = new io.realm.com_brireto_realm_SmartMatchRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no row matched. Link and list keys present in the JSON
        // are excluded from construction-time default writes, because the code below sets them
        // from the JSON.
        if (obj == null) {
            if (json.has("transaction")) {
                excludeFields.add("transaction");
            }
            if (json.has("receipt")) {
                excludeFields.add("receipt");
            }
            if (json.has("possibleReceipts")) {
                excludeFields.add("possibleReceipts");
            }
            if (json.has("business")) {
                excludeFields.add("business");
            }
            if (json.has("category")) {
                excludeFields.add("category");
            }
            // The id key must be present. An explicit null passes a null key to
            // createObjectInternal, while a missing key throws below.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    // true lets construction write default values, except for the excluded link
                    // names.
                    obj = (io.realm.com_brireto_realm_SmartMatchRealmProxy) realm.createObjectInternal(SmartMatch.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.com_brireto_realm_SmartMatchRealmProxy) realm.createObjectInternal(SmartMatch.class, json.getLong("id"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }

        // From here on, the same code fills both a reused row and a newly created one.
        final com_brireto_realm_SmartMatchRealmProxyInterface objProxy = (com_brireto_realm_SmartMatchRealmProxyInterface) obj;
        if (json.has("flags")) {
            if (json.isNull("flags")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'flags' to null.");
            } else {
                objProxy.realmSet$flags((int) json.getInt("flags"));
            }
        }
        if (json.has("personal")) {
            if (json.isNull("personal")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'personal' to null.");
            } else {
                objProxy.realmSet$personal((boolean) json.getBoolean("personal"));
            }
        }
        // A JSON object here is imported by the Transaction proxy's own method with the same
        // update flag and then linked. A JSON null clears the link.
        if (json.has("transaction")) {
            if (json.isNull("transaction")) {
                objProxy.realmSet$transaction(null);
            } else {
                Transaction transactionObj = com_brireto_realm_TransactionRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("transaction"), update);
                objProxy.realmSet$transaction(transactionObj);
            }
        }
        if (json.has("receipt")) {
            if (json.isNull("receipt")) {
                objProxy.realmSet$receipt(null);
            } else {
                UnclassifiedReceipt receiptObj = com_brireto_realm_UnclassifiedReceiptRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("receipt"), update);
                objProxy.realmSet$receipt(receiptObj);
            }
        }
        if (json.has("possibleReceipts")) {
            if (json.isNull("possibleReceipts")) {
                objProxy.realmSet$possibleReceipts(null);
            } else {
                // The stored list is emptied first, so the array replaces it rather than adding to
                // it. Example: a stored list of 4 and an array of 2 leave exactly the 2 imported
                // items.
                objProxy.realmGet$possibleReceipts().clear();
                // getJSONArray throws JSONException if the value is not an array. Items are added
                // in array order.
                JSONArray array = json.getJSONArray("possibleReceipts");
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be a JSON object. It is imported through the
                    // UnclassifiedReceipt proxy with the same update flag before being appended.
                    UnclassifiedReceipt item = com_brireto_realm_UnclassifiedReceiptRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$possibleReceipts().add(item);
                }
            }
        }
        if (json.has("who")) {
            if (json.isNull("who")) {
                objProxy.realmSet$who(null);
            } else {
                // org.json's getString also accepts non-string values such as numbers and returns
                // their text form.
                objProxy.realmSet$who((String) json.getString("who"));
            }
        }
        if (json.has("location")) {
            if (json.isNull("location")) {
                objProxy.realmSet$location(null);
            } else {
                objProxy.realmSet$location((String) json.getString("location"));
            }
        }
        if (json.has("business")) {
            if (json.isNull("business")) {
                objProxy.realmSet$business(null);
            } else {
                Business businessObj = com_brireto_realm_BusinessRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("business"), update);
                objProxy.realmSet$business(businessObj);
            }
        }
        // The three tax doubles are required: a JSON null throws, and an absent key leaves the
        // stored value as it is.
        if (json.has("pst")) {
            if (json.isNull("pst")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'pst' to null.");
            } else {
                objProxy.realmSet$pst((double) json.getDouble("pst"));
            }
        }
        if (json.has("hst")) {
            if (json.isNull("hst")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'hst' to null.");
            } else {
                objProxy.realmSet$hst((double) json.getDouble("hst"));
            }
        }
        if (json.has("gst")) {
            if (json.isNull("gst")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'gst' to null.");
            } else {
                objProxy.realmSet$gst((double) json.getDouble("gst"));
            }
        }
        if (json.has("category")) {
            if (json.isNull("category")) {
                objProxy.realmSet$category(null);
            } else {
                // A nested category object is imported by its own proxy class, and the result is
                // linked through realmSet$category.
                Category categoryObj = com_brireto_realm_CategoryRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("category"), update);
                objProxy.realmSet$category(categoryObj);
            }
        }
        if (json.has("date")) {
            if (json.isNull("date")) {
                objProxy.realmSet$date(null);
            } else {
                objProxy.realmSet$date((String) json.getString("date"));
            }
        }
        if (json.has("description")) {
            if (json.isNull("description")) {
                objProxy.realmSet$description(null);
            } else {
                objProxy.realmSet$description((String) json.getString("description"));
            }
        }
        if (json.has("meetingId")) {
            if (json.isNull("meetingId")) {
                objProxy.realmSet$meetingId(null);
            } else {
                // getLong converts the JSON number to long; a JSON null stores an empty cell.
                objProxy.realmSet$meetingId((long) json.getLong("meetingId"));
            }
        }
        if (json.has("proposedMeetingId")) {
            if (json.isNull("proposedMeetingId")) {
                objProxy.realmSet$proposedMeetingId(null);
            } else {
                objProxy.realmSet$proposedMeetingId((long) json.getLong("proposedMeetingId"));
            }
        }
        // Both branches above produce a managed proxy, so the caller always gets a row-backed
        // object.
        return obj;
    }

    /**
     * Streams one JSON object into an unmanaged SmartMatch and copies it into the Realm only at
     * the end, so a failure part-way means this object is never written. No lookup by id happens
     * here; any existing row with the same id is left to copyToRealm.
     */
    @SuppressWarnings("cast")
    public static SmartMatch createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        boolean jsonHasPrimaryKey = false;
        // The object is a plain SmartMatch, so the realmSet$ calls below set its Java fields, not
        // a row.
        final SmartMatch obj = new SmartMatch();
        final com_brireto_realm_SmartMatchRealmProxyInterface objProxy = (com_brireto_realm_SmartMatchRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // skipValue consumes the null token first, so the reader stands after the value
                // when the exception propagates.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
                } else {
                    objProxy.realmSet$id((long) reader.nextLong());
                }
                // Set only after a non-null id has been read. The check after the loop relies on
                // this flag.
                jsonHasPrimaryKey = true;
            } else if (name.equals("flags")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'flags' to null.");
                } else {
                    // Android's JsonReader.nextInt throws NumberFormatException when the number
                    // cannot be represented exactly as an int.
                    objProxy.realmSet$flags((int) reader.nextInt());
                }
            } else if (name.equals("personal")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'personal' to null.");
                } else {
                    objProxy.realmSet$personal((boolean) reader.nextBoolean());
                }
            } else if (name.equals("transaction")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$transaction(null);
                } else {
                    // The nested Transaction is parsed from the current reader position by its own
                    // proxy class.
                    Transaction transactionObj = com_brireto_realm_TransactionRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$transaction(transactionObj);
                }
            } else if (name.equals("receipt")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$receipt(null);
                } else {
                    UnclassifiedReceipt receiptObj = com_brireto_realm_UnclassifiedReceiptRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$receipt(receiptObj);
                }
            } else if (name.equals("possibleReceipts")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$possibleReceipts(null);
                } else {
                    // A fresh unmanaged list is installed before reading, and each parsed item is
                    // appended to it through the getter.
                    objProxy.realmSet$possibleReceipts(new RealmList<UnclassifiedReceipt>());
                    reader.beginArray();
                    // Items are read until the array closes. Each one is parsed by the
                    // UnclassifiedReceipt proxy from the same reader.
                    while (reader.hasNext()) {
                        UnclassifiedReceipt item = com_brireto_realm_UnclassifiedReceiptRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$possibleReceipts().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("who")) {
                // For nullable strings, nextString also accepts a number token and returns its
                // text form.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$who((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$who(null);
                }
            } else if (name.equals("location")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$location((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$location(null);
                }
            } else if (name.equals("business")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$business(null);
                } else {
                    Business businessObj = com_brireto_realm_BusinessRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$business(businessObj);
                }
            } else if (name.equals("pst")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'pst' to null.");
                } else {
                    objProxy.realmSet$pst((double) reader.nextDouble());
                }
            } else if (name.equals("hst")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'hst' to null.");
                } else {
                    objProxy.realmSet$hst((double) reader.nextDouble());
                }
            } else if (name.equals("gst")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'gst' to null.");
                } else {
                    objProxy.realmSet$gst((double) reader.nextDouble());
                }
            } else if (name.equals("category")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$category(null);
                } else {
                    Category categoryObj = com_brireto_realm_CategoryRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$category(categoryObj);
                }
            } else if (name.equals("date")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$date((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$date(null);
                }
            } else if (name.equals("description")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$description((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$description(null);
                }
            } else if (name.equals("meetingId")) {
                if (reader.peek() != JsonToken.NULL) {
                    // nextLong reads the value; a JSON null clears the field instead of throwing,
                    // because meetingId is nullable.
                    objProxy.realmSet$meetingId((long) reader.nextLong());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$meetingId(null);
                }
            } else if (name.equals("proposedMeetingId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$proposedMeetingId((long) reader.nextLong());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$proposedMeetingId(null);
                }
            } else {
                // An unknown name is skipped together with its whole value, so extra JSON keys do
                // not fail the import.
                reader.skipValue();
            }
        }
        // endObject requires the closing brace next, so the reader ends positioned just after this
        // object.
        reader.endObject();
        // The primary key is checked only after the whole object has been read, because id may
        // appear anywhere among the keys.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // Hands the finished unmanaged object to copyToRealm and returns the managed result.
        return realm.copyToRealm(obj);
    }

    /**
     * Wraps an existing row in a new proxy, with default values refused and no excluded fields.
     * This stops setter calls made during construction from overwriting columns the caller has
     * just filled.
     */
    private static com_brireto_realm_SmartMatchRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Default values are not accepted for the new proxy
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(SmartMatch.class), false, Collections.<String>emptyList());
        io.realm.com_brireto_realm_SmartMatchRealmProxy obj = new io.realm.com_brireto_realm_SmartMatchRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed SmartMatch for object. A live managed object of the same Realm file is
     * returned unchanged, and one owned by another thread throws. Frozen, unmanaged or other-file
     * objects are copied. With update true, a row matching the id is overwritten through update;
     * otherwise copy creates a new row.
     */
    public static SmartMatch copyOrUpdate(Realm realm, SmartMatchColumnInfo columnInfo, SmartMatch object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                // Thread ids are compared before paths, so an object from the same file but
                // another thread is rejected rather than returned.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same thread and same file path means the object already lives here, so it is
                // returned without copying, even when update is true.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object already handled in this operation to its managed
        // result, so a source reached twice yields one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (SmartMatch) cachedRealmObject;
        }

        SmartMatch realmObject = null;
        // canUpdate starts as update and drops to false when no row has the id.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(SmartMatch.class);
            long pkColumnKey = columnInfo.idColKey;
            // Reads the id through the proxy interface, which works for unmanaged objects too.
            long rowKey = table.findFirstLong(pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
            if (rowKey == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowKey), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new io.realm.com_brireto_realm_SmartMatchRealmProxy();
                    // Caching before update matters. Linked objects that point back to this one
                    // are resolved through the cache while update runs, and they must find this
                    // proxy.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Example with id 42: if update is true and row 42 exists, update rewrites row 42. If
        // update is true and there is no row 42, or update is false, copy creates a new row with
        // id 42.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates a new row for an object that is not yet in this Realm and returns its proxy. A
     * source already in the cache returns the earlier result.
     */
    public static SmartMatch copy(Realm realm, SmartMatchColumnInfo columnInfo, SmartMatch newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (SmartMatch) cachedRealmObject;
        }

        com_brireto_realm_SmartMatchRealmProxyInterface unmanagedSource = (com_brireto_realm_SmartMatchRealmProxyInterface) newObject;

        Table table = realm.getTable(SmartMatch.class);
        // All scalar columns, the nullable ones included, are queued on one builder, so the row is
        // created with them in a single step. The ImportFlag set is passed to the builder.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The id is queued with the other columns, and createNewObject creates the row under this
        // key.
        builder.addInteger(columnInfo.idColKey, unmanagedSource.realmGet$id());
        builder.addInteger(columnInfo.flagsColKey, unmanagedSource.realmGet$flags());
        builder.addBoolean(columnInfo.personalColKey, unmanagedSource.realmGet$personal());
        builder.addString(columnInfo.whoColKey, unmanagedSource.realmGet$who());
        builder.addString(columnInfo.locationColKey, unmanagedSource.realmGet$location());
        builder.addDouble(columnInfo.pstColKey, unmanagedSource.realmGet$pst());
        builder.addDouble(columnInfo.hstColKey, unmanagedSource.realmGet$hst());
        builder.addDouble(columnInfo.gstColKey, unmanagedSource.realmGet$gst());
        builder.addString(columnInfo.dateColKey, unmanagedSource.realmGet$date());
        builder.addString(columnInfo.descriptionColKey, unmanagedSource.realmGet$description());
        // The builder takes the boxed value, so a null meetingId is passed on as null.
        builder.addInteger(columnInfo.meetingIdColKey, unmanagedSource.realmGet$meetingId());
        builder.addInteger(columnInfo.proposedMeetingIdColKey, unmanagedSource.realmGet$proposedMeetingId());

        // Create the underlying object and cache it before setting any object/objectlist references,
        // so circular references resolve through the object cache.
        Row row = builder.createNewObject();
        // This proxy has finished constructing, so the realmSet$ calls below take the normal write
        // path and need managed targets.
        io.realm.com_brireto_realm_SmartMatchRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        Transaction transactionObj = unmanagedSource.realmGet$transaction();
        if (transactionObj == null) {
            realmObjectCopy.realmSet$transaction(null);
        } else {
            // A Transaction already copied in this operation is reused. Otherwise it is copied or
            // updated with the same update flag, which may add more entries to the cache.
            Transaction cachetransaction = (Transaction) cache.get(transactionObj);
            if (cachetransaction != null) {
                realmObjectCopy.realmSet$transaction(cachetransaction);
            } else {
                com_brireto_realm_TransactionRealmProxy.TransactionColumnInfo columnInfo2 = (com_brireto_realm_TransactionRealmProxy.TransactionColumnInfo) realm.getSchema().getColumnInfo(Transaction.class);
                realmObjectCopy.realmSet$transaction(com_brireto_realm_TransactionRealmProxy.copyOrUpdate(realm, columnInfo2, transactionObj, update, cache, flags));
            }
        }

        UnclassifiedReceipt receiptObj = unmanagedSource.realmGet$receipt();
        if (receiptObj == null) {
            realmObjectCopy.realmSet$receipt(null);
        } else {
            // The receipt is resolved through the cache before the list below, so a receipt that
            // also appears in possibleReceipts maps to the same row.
            UnclassifiedReceipt cachereceipt = (UnclassifiedReceipt) cache.get(receiptObj);
            if (cachereceipt != null) {
                realmObjectCopy.realmSet$receipt(cachereceipt);
            } else {
                com_brireto_realm_UnclassifiedReceiptRealmProxy.UnclassifiedReceiptColumnInfo columnInfo2 = (com_brireto_realm_UnclassifiedReceiptRealmProxy.UnclassifiedReceiptColumnInfo) realm.getSchema().getColumnInfo(UnclassifiedReceipt.class);
                realmObjectCopy.realmSet$receipt(com_brireto_realm_UnclassifiedReceiptRealmProxy.copyOrUpdate(realm, columnInfo2, receiptObj, update, cache, flags));
            }
        }

        RealmList<UnclassifiedReceipt> possibleReceiptsList = unmanagedSource.realmGet$possibleReceipts();
        if (possibleReceiptsList != null) {
            // The list is cleared before appending, so the stored order matches the source order.
            RealmList<UnclassifiedReceipt> possibleReceiptsRealmList = realmObjectCopy.realmGet$possibleReceipts();
            possibleReceiptsRealmList.clear();
            for (int i = 0; i < possibleReceiptsList.size(); i++) {
                UnclassifiedReceipt possibleReceiptsItem = possibleReceiptsList.get(i);
                // Each item is looked up in the cache first, so an item listed twice, or already
                // copied as the receipt, is stored as a link to one row.
                UnclassifiedReceipt cachepossibleReceipts = (UnclassifiedReceipt) cache.get(possibleReceiptsItem);
                if (cachepossibleReceipts != null) {
                    possibleReceiptsRealmList.add(cachepossibleReceipts);
                } else {
                    possibleReceiptsRealmList.add(com_brireto_realm_UnclassifiedReceiptRealmProxy.copyOrUpdate(realm, (com_brireto_realm_UnclassifiedReceiptRealmProxy.UnclassifiedReceiptColumnInfo) realm.getSchema().getColumnInfo(UnclassifiedReceipt.class), possibleReceiptsItem, update, cache, flags));
                }
            }
        }

        Business businessObj = unmanagedSource.realmGet$business();
        if (businessObj == null) {
            realmObjectCopy.realmSet$business(null);
        } else {
            // A Business already handled in this operation is reused; otherwise the Business proxy
            // copies or updates it.
            Business cachebusiness = (Business) cache.get(businessObj);
            if (cachebusiness != null) {
                realmObjectCopy.realmSet$business(cachebusiness);
            } else {
                com_brireto_realm_BusinessRealmProxy.BusinessColumnInfo columnInfo2 = (com_brireto_realm_BusinessRealmProxy.BusinessColumnInfo) realm.getSchema().getColumnInfo(Business.class);
                realmObjectCopy.realmSet$business(com_brireto_realm_BusinessRealmProxy.copyOrUpdate(realm, columnInfo2, businessObj, update, cache, flags));
            }
        }

        Category categoryObj = unmanagedSource.realmGet$category();
        if (categoryObj == null) {
            realmObjectCopy.realmSet$category(null);
        } else {
            // A Category already handled in this operation is reused; otherwise the Category proxy
            // copies or updates it.
            Category cachecategory = (Category) cache.get(categoryObj);
            if (cachecategory != null) {
                realmObjectCopy.realmSet$category(cachecategory);
            } else {
                com_brireto_realm_CategoryRealmProxy.CategoryColumnInfo columnInfo2 = (com_brireto_realm_CategoryRealmProxy.CategoryColumnInfo) realm.getSchema().getColumnInfo(Category.class);
                realmObjectCopy.realmSet$category(com_brireto_realm_CategoryRealmProxy.copyOrUpdate(realm, columnInfo2, categoryObj, update, cache, flags));
            }
        }
        // The returned proxy is the one cached under newObject earlier, now with all its links
        // set.
        return realmObjectCopy;
    }

    /**
     * Writes an object straight into the table and returns its row key, without building proxies.
     * A managed, non-frozen object of this Realm file just returns its existing key. An existing
     * row with the same id raises the duplicate-key exception. Linked objects are inserted through
     * their own proxy classes, sharing the cache.
     */
    public static long insert(Realm realm, SmartMatch object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(SmartMatch.class);
        long tableNativePtr = table.getNativePtr();
        // The column keys come from the live schema each call, so this method does not depend on
        // any proxy's columnInfo.
        SmartMatchColumnInfo columnInfo = (SmartMatchColumnInfo) realm.getSchema().getColumnInfo(SmartMatch.class);
        long pkColumnKey = columnInfo.idColKey;
        // realmGet$id returns a primitive long, so this boxed value is never null and the lookup
        // below always runs.
        Long primaryKeyValue = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id();
        long rowKey = Table.NO_MATCH;
        if (primaryKeyValue != null) {
            rowKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
        }
        if (rowKey == Table.NO_MATCH) {
            // createRowWithPrimaryKey creates the row with its id in one step. The returned key
            // addresses the row for every write below.
            rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
        } else {
            // Reached when the id already exists in the table. insert never overwrites a row.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The key is cached before any links are written, so a link chain that leads back to this
        // object finds the row instead of inserting it again.
        cache.put(object, rowKey);
        // Writes use the default flag false, so they count as ordinary values.
        Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$flags(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.personalColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$personal(), false);

        Transaction transactionObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$transaction();
        if (transactionObj != null) {
            Long cacheTransaction = cache.get(transactionObj);
            if (cacheTransaction == null) {
                // Inserts the linked Transaction through its own proxy class, sharing this cache.
                // The result is the target row key.
                cacheTransaction = com_brireto_realm_TransactionRealmProxy.insert(realm, transactionObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.transactionColKey, rowKey, cacheTransaction, false);
        }

        UnclassifiedReceipt receiptObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$receipt();
        if (receiptObj != null) {
            Long cacheReceipt = cache.get(receiptObj);
            if (cacheReceipt == null) {
                cacheReceipt = com_brireto_realm_UnclassifiedReceiptRealmProxy.insert(realm, receiptObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.receiptColKey, rowKey, cacheReceipt, false);
        }

        // The list wrapper is built over the new row, and items are appended in order. Each item
        // is looked up in the cache before it is inserted.
        RealmList<UnclassifiedReceipt> possibleReceiptsList = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$possibleReceipts();
        if (possibleReceiptsList != null) {
            OsList possibleReceiptsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.possibleReceiptsColKey);
            for (UnclassifiedReceipt possibleReceiptsItem : possibleReceiptsList) {
                Long cacheItemIndexpossibleReceipts = cache.get(possibleReceiptsItem);
                if (cacheItemIndexpossibleReceipts == null) {
                    cacheItemIndexpossibleReceipts = com_brireto_realm_UnclassifiedReceiptRealmProxy.insert(realm, possibleReceiptsItem, cache);
                }
                possibleReceiptsOsList.addRow(cacheItemIndexpossibleReceipts);
            }
        }

        // Null strings are not written, so the cell stays as the new row created it. insert never
        // reuses a row, so there is no old text to clear.
        String whoStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$who();
        if (whoStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.whoColKey, rowKey, whoStr, false);
        }

        String locationStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$location();
        if (locationStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.locationColKey, rowKey, locationStr, false);
        }

        Business businessObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$business();
        if (businessObj != null) {
            Long cacheBusiness = cache.get(businessObj);
            if (cacheBusiness == null) {
                cacheBusiness = com_brireto_realm_BusinessRealmProxy.insert(realm, businessObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.businessColKey, rowKey, cacheBusiness, false);
        }
        // Required doubles are always written; they have no null case.
        Table.nativeSetDouble(tableNativePtr, columnInfo.pstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$pst(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.hstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$hst(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.gstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$gst(), false);

        Category categoryObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$category();
        if (categoryObj != null) {
            Long cacheCategory = cache.get(categoryObj);
            if (cacheCategory == null) {
                cacheCategory = com_brireto_realm_CategoryRealmProxy.insert(realm, categoryObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, rowKey, cacheCategory, false);
        }

        String dateStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$date();
        if (dateStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.dateColKey, rowKey, dateStr, false);
        }

        String descriptionStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$description();
        if (descriptionStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, rowKey, descriptionStr, false);
        }

        // The boxed Long is read as a Number and written with longValue only when it is present.
        Number meetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$meetingId();
        if (meetingIdLong != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.meetingIdColKey, rowKey, meetingIdLong.longValue(), false);
        }

        Number proposedMeetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$proposedMeetingId();
        if (proposedMeetingIdLong != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.proposedMeetingIdColKey, rowKey, proposedMeetingIdLong.longValue(), false);
        }
        // The caller gets the row key, which is also the value cached for this object.
        return rowKey;
    }

    /**
     * Applies the same per-object steps as the single insert to every object from the iterator.
     * The table, native pointer and column keys are fetched once for the whole batch.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(SmartMatch.class);
        long tableNativePtr = table.getNativePtr();
        SmartMatchColumnInfo columnInfo = (SmartMatchColumnInfo) realm.getSchema().getColumnInfo(SmartMatch.class);
        long pkColumnKey = columnInfo.idColKey;
        RealmModel object = null;
        while (objects.hasNext()) {
            object = (RealmModel) objects.next();
            // Skipping cached objects keeps an object that appears twice, or was already inserted
            // as another object's link, from being inserted again and hitting the duplicate-key
            // check.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // A managed object of this file is only recorded with its key; continue
                        // moves on without writing, because its row already exists.
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                Long primaryKeyValue = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id();
                long rowKey = Table.NO_MATCH;
                if (primaryKeyValue != null) {
                    rowKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
                }
                if (rowKey == Table.NO_MATCH) {
                    rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
                } else {
                    // A second object whose id is already in the table stops the batch here. This
                    // method does not undo rows written for earlier objects.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowKey);
                Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$flags(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.personalColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$personal(), false);

                Transaction transactionObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$transaction();
                if (transactionObj != null) {
                    Long cacheTransaction = cache.get(transactionObj);
                    if (cacheTransaction == null) {
                        cacheTransaction = com_brireto_realm_TransactionRealmProxy.insert(realm, transactionObj, cache);
                    }
                    // Links in this batch go through the Table instance rather than the static
                    // native call, passing the same column, row, target key and default flag
                    // false.
                    table.setLink(columnInfo.transactionColKey, rowKey, cacheTransaction, false);
                }

                UnclassifiedReceipt receiptObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$receipt();
                if (receiptObj != null) {
                    Long cacheReceipt = cache.get(receiptObj);
                    if (cacheReceipt == null) {
                        cacheReceipt = com_brireto_realm_UnclassifiedReceiptRealmProxy.insert(realm, receiptObj, cache);
                    }
                    table.setLink(columnInfo.receiptColKey, rowKey, cacheReceipt, false);
                }

                // The list is appended in source order, with each item resolved through the shared
                // cache first.
                RealmList<UnclassifiedReceipt> possibleReceiptsList = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$possibleReceipts();
                if (possibleReceiptsList != null) {
                    OsList possibleReceiptsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.possibleReceiptsColKey);
                    for (UnclassifiedReceipt possibleReceiptsItem : possibleReceiptsList) {
                        Long cacheItemIndexpossibleReceipts = cache.get(possibleReceiptsItem);
                        if (cacheItemIndexpossibleReceipts == null) {
                            cacheItemIndexpossibleReceipts = com_brireto_realm_UnclassifiedReceiptRealmProxy.insert(realm, possibleReceiptsItem, cache);
                        }
                        possibleReceiptsOsList.addRow(cacheItemIndexpossibleReceipts);
                    }
                }

                String whoStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$who();
                if (whoStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.whoColKey, rowKey, whoStr, false);
                }

                String locationStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$location();
                if (locationStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.locationColKey, rowKey, locationStr, false);
                }

                Business businessObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$business();
                if (businessObj != null) {
                    Long cacheBusiness = cache.get(businessObj);
                    if (cacheBusiness == null) {
                        cacheBusiness = com_brireto_realm_BusinessRealmProxy.insert(realm, businessObj, cache);
                    }
                    table.setLink(columnInfo.businessColKey, rowKey, cacheBusiness, false);
                }
                // The three required doubles are written for every object, with no null check.
                Table.nativeSetDouble(tableNativePtr, columnInfo.pstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$pst(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.hstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$hst(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.gstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$gst(), false);

                Category categoryObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$category();
                if (categoryObj != null) {
                    Long cacheCategory = cache.get(categoryObj);
                    if (cacheCategory == null) {
                        cacheCategory = com_brireto_realm_CategoryRealmProxy.insert(realm, categoryObj, cache);
                    }
                    table.setLink(columnInfo.categoryColKey, rowKey, cacheCategory, false);
                }

                String dateStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$date();
                if (dateStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.dateColKey, rowKey, dateStr, false);
                }

                String descriptionStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$description();
                if (descriptionStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, rowKey, descriptionStr, false);
                }

                Number meetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$meetingId();
                if (meetingIdLong != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.meetingIdColKey, rowKey, meetingIdLong.longValue(), false);
                }

                Number proposedMeetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$proposedMeetingId();
                if (proposedMeetingIdLong != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.proposedMeetingIdColKey, rowKey, proposedMeetingIdLong.longValue(), false);
                }
            }
        }
    }

    /**
     * Works like insert, but an existing row with the same id is reused. Every column is
     * rewritten, including explicit nulls and cleared links, so the row ends up matching the
     * object exactly.
     */
    public static long insertOrUpdate(Realm realm, SmartMatch object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            // A managed object of this Realm file is returned by key and is not rewritten.
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(SmartMatch.class);
        long tableNativePtr = table.getNativePtr();
        SmartMatchColumnInfo columnInfo = (SmartMatchColumnInfo) realm.getSchema().getColumnInfo(SmartMatch.class);
        long pkColumnKey = columnInfo.idColKey;
        Long primaryKeyValue = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id();
        long rowKey = Table.NO_MATCH;
        if (primaryKeyValue != null) {
            rowKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
        }
        if (rowKey == Table.NO_MATCH) {
            // There is no duplicate check here: a row that matches the id is simply overwritten
            // below.
            rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
        }
        // Cached before the links are resolved, so a chain of links back to this object reuses
        // this row.
        cache.put(object, rowKey);
        Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$flags(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.personalColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$personal(), false);

        Transaction transactionObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$transaction();
        if (transactionObj != null) {
            Long cacheTransaction = cache.get(transactionObj);
            if (cacheTransaction == null) {
                // The linked object takes its own proxy's insertOrUpdate path, sharing this cache.
                cacheTransaction = com_brireto_realm_TransactionRealmProxy.insertOrUpdate(realm, transactionObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.transactionColKey, rowKey, cacheTransaction, false);
        } else {
            // A null link is cleared, unlike in insert, because a reused row may still point at an
            // earlier target.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.transactionColKey, rowKey);
        }

        UnclassifiedReceipt receiptObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$receipt();
        if (receiptObj != null) {
            Long cacheReceipt = cache.get(receiptObj);
            if (cacheReceipt == null) {
                cacheReceipt = com_brireto_realm_UnclassifiedReceiptRealmProxy.insertOrUpdate(realm, receiptObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.receiptColKey, rowKey, cacheReceipt, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.receiptColKey, rowKey);
        }

        // The list wrapper is opened before the source list is read, so the two lengths can be
        // compared.
        OsList possibleReceiptsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.possibleReceiptsColKey);
        RealmList<UnclassifiedReceipt> possibleReceiptsList = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$possibleReceipts();
        // Uses the same in-place rule as realmSet$possibleReceipts: equal lengths overwrite slot
        // by slot; otherwise the stored list is emptied and then refilled unless the source is
        // null. Example: stored 2 and source 5 gives removeAll and 5 appends, while a null source
        // leaves the list empty.
        if (possibleReceiptsList != null && possibleReceiptsList.size() == possibleReceiptsOsList.size()) {
            // Lists of equal length: set each element in place
            int objects = possibleReceiptsList.size();
            for (int i = 0; i < objects; i++) {
                UnclassifiedReceipt possibleReceiptsItem = possibleReceiptsList.get(i);
                Long cacheItemIndexpossibleReceipts = cache.get(possibleReceiptsItem);
                if (cacheItemIndexpossibleReceipts == null) {
                    cacheItemIndexpossibleReceipts = com_brireto_realm_UnclassifiedReceiptRealmProxy.insertOrUpdate(realm, possibleReceiptsItem, cache);
                }
                // setRow replaces the key at index i and leaves the list length unchanged.
                possibleReceiptsOsList.setRow(i, cacheItemIndexpossibleReceipts);
            }
        } else {
            possibleReceiptsOsList.removeAll();
            if (possibleReceiptsList != null) {
                for (UnclassifiedReceipt possibleReceiptsItem : possibleReceiptsList) {
                    Long cacheItemIndexpossibleReceipts = cache.get(possibleReceiptsItem);
                    if (cacheItemIndexpossibleReceipts == null) {
                        cacheItemIndexpossibleReceipts = com_brireto_realm_UnclassifiedReceiptRealmProxy.insertOrUpdate(realm, possibleReceiptsItem, cache);
                    }
                    possibleReceiptsOsList.addRow(cacheItemIndexpossibleReceipts);
                }
            }
        }

        String whoStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$who();
        if (whoStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.whoColKey, rowKey, whoStr, false);
        } else {
            // nativeSetNull clears any text the reused row may still hold.
            Table.nativeSetNull(tableNativePtr, columnInfo.whoColKey, rowKey, false);
        }

        String locationStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$location();
        if (locationStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.locationColKey, rowKey, locationStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.locationColKey, rowKey, false);
        }

        Business businessObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$business();
        if (businessObj != null) {
            Long cacheBusiness = cache.get(businessObj);
            if (cacheBusiness == null) {
                cacheBusiness = com_brireto_realm_BusinessRealmProxy.insertOrUpdate(realm, businessObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.businessColKey, rowKey, cacheBusiness, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.businessColKey, rowKey);
        }
        // The doubles are overwritten without a null case, because they are required.
        Table.nativeSetDouble(tableNativePtr, columnInfo.pstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$pst(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.hstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$hst(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.gstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$gst(), false);

        Category categoryObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$category();
        if (categoryObj != null) {
            Long cacheCategory = cache.get(categoryObj);
            if (cacheCategory == null) {
                cacheCategory = com_brireto_realm_CategoryRealmProxy.insertOrUpdate(realm, categoryObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, rowKey, cacheCategory, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.categoryColKey, rowKey);
        }

        String dateStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$date();
        if (dateStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.dateColKey, rowKey, dateStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.dateColKey, rowKey, false);
        }

        String descriptionStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$description();
        if (descriptionStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, rowKey, descriptionStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.descriptionColKey, rowKey, false);
        }

        Number meetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$meetingId();
        if (meetingIdLong != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.meetingIdColKey, rowKey, meetingIdLong.longValue(), false);
        } else {
            // A null meetingId empties the cell, so a value left from the reused row does not
            // survive.
            Table.nativeSetNull(tableNativePtr, columnInfo.meetingIdColKey, rowKey, false);
        }

        Number proposedMeetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$proposedMeetingId();
        if (proposedMeetingIdLong != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.proposedMeetingIdColKey, rowKey, proposedMeetingIdLong.longValue(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.proposedMeetingIdColKey, rowKey, false);
        }
        // Returns the key of the reused or new row.
        return rowKey;
    }

    /**
     * Batch form of insertOrUpdate. It skips cached objects and only records managed objects of
     * this file, like the batch insert, but it reuses rows with matching ids instead of failing.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(SmartMatch.class);
        long tableNativePtr = table.getNativePtr();
        SmartMatchColumnInfo columnInfo = (SmartMatchColumnInfo) realm.getSchema().getColumnInfo(SmartMatch.class);
        long pkColumnKey = columnInfo.idColKey;
        RealmModel object = null;
        while (objects.hasNext()) {
            object = (RealmModel) objects.next();
            // Objects already in the cache, such as ones handled earlier as links, are skipped
            // entirely.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                Long primaryKeyValue = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id();
                long rowKey = Table.NO_MATCH;
                if (primaryKeyValue != null) {
                    rowKey = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
                }
                if (rowKey == Table.NO_MATCH) {
                    // A row is created only when the id is not found; otherwise the found row is
                    // rewritten.
                    rowKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$id());
                }
                cache.put(object, rowKey);
                Table.nativeSetLong(tableNativePtr, columnInfo.flagsColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$flags(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.personalColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$personal(), false);

                Transaction transactionObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$transaction();
                if (transactionObj != null) {
                    Long cacheTransaction = cache.get(transactionObj);
                    if (cacheTransaction == null) {
                        cacheTransaction = com_brireto_realm_TransactionRealmProxy.insertOrUpdate(realm, transactionObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.transactionColKey, rowKey, cacheTransaction, false);
                } else {
                    // A null link clears whatever the reused row pointed at.
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.transactionColKey, rowKey);
                }

                UnclassifiedReceipt receiptObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$receipt();
                if (receiptObj != null) {
                    Long cacheReceipt = cache.get(receiptObj);
                    if (cacheReceipt == null) {
                        cacheReceipt = com_brireto_realm_UnclassifiedReceiptRealmProxy.insertOrUpdate(realm, receiptObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.receiptColKey, rowKey, cacheReceipt, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.receiptColKey, rowKey);
                }

                OsList possibleReceiptsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.possibleReceiptsColKey);
                RealmList<UnclassifiedReceipt> possibleReceiptsList = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$possibleReceipts();
                if (possibleReceiptsList != null && possibleReceiptsList.size() == possibleReceiptsOsList.size()) {
                    // Lists of equal length: set each element in place
                    int objectsSize = possibleReceiptsList.size();
                    for (int i = 0; i < objectsSize; i++) {
                        UnclassifiedReceipt possibleReceiptsItem = possibleReceiptsList.get(i);
                        Long cacheItemIndexpossibleReceipts = cache.get(possibleReceiptsItem);
                        if (cacheItemIndexpossibleReceipts == null) {
                            cacheItemIndexpossibleReceipts = com_brireto_realm_UnclassifiedReceiptRealmProxy.insertOrUpdate(realm, possibleReceiptsItem, cache);
                        }
                        possibleReceiptsOsList.setRow(i, cacheItemIndexpossibleReceipts);
                    }
                } else {
                    // Runs for a null source as well as for a different length, leaving the stored
                    // list empty when the source is null.
                    possibleReceiptsOsList.removeAll();
                    if (possibleReceiptsList != null) {
                        for (UnclassifiedReceipt possibleReceiptsItem : possibleReceiptsList) {
                            Long cacheItemIndexpossibleReceipts = cache.get(possibleReceiptsItem);
                            if (cacheItemIndexpossibleReceipts == null) {
                                cacheItemIndexpossibleReceipts = com_brireto_realm_UnclassifiedReceiptRealmProxy.insertOrUpdate(realm, possibleReceiptsItem, cache);
                            }
                            possibleReceiptsOsList.addRow(cacheItemIndexpossibleReceipts);
                        }
                    }
                }

                String whoStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$who();
                if (whoStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.whoColKey, rowKey, whoStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.whoColKey, rowKey, false);
                }

                String locationStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$location();
                if (locationStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.locationColKey, rowKey, locationStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.locationColKey, rowKey, false);
                }

                Business businessObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$business();
                if (businessObj != null) {
                    Long cacheBusiness = cache.get(businessObj);
                    if (cacheBusiness == null) {
                        cacheBusiness = com_brireto_realm_BusinessRealmProxy.insertOrUpdate(realm, businessObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.businessColKey, rowKey, cacheBusiness, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.businessColKey, rowKey);
                }
                Table.nativeSetDouble(tableNativePtr, columnInfo.pstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$pst(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.hstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$hst(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.gstColKey, rowKey, ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$gst(), false);

                Category categoryObj = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$category();
                if (categoryObj != null) {
                    Long cacheCategory = cache.get(categoryObj);
                    if (cacheCategory == null) {
                        cacheCategory = com_brireto_realm_CategoryRealmProxy.insertOrUpdate(realm, categoryObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.categoryColKey, rowKey, cacheCategory, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.categoryColKey, rowKey);
                }

                String dateStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$date();
                if (dateStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.dateColKey, rowKey, dateStr, false);
                } else {
                    // A null date writes an explicit null, replacing the reused row's text.
                    Table.nativeSetNull(tableNativePtr, columnInfo.dateColKey, rowKey, false);
                }

                String descriptionStr = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$description();
                if (descriptionStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.descriptionColKey, rowKey, descriptionStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.descriptionColKey, rowKey, false);
                }

                Number meetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$meetingId();
                if (meetingIdLong != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.meetingIdColKey, rowKey, meetingIdLong.longValue(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.meetingIdColKey, rowKey, false);
                }

                Number proposedMeetingIdLong = ((com_brireto_realm_SmartMatchRealmProxyInterface) object).realmGet$proposedMeetingId();
                if (proposedMeetingIdLong != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.proposedMeetingIdColKey, rowKey, proposedMeetingIdLong.longValue(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.proposedMeetingIdColKey, rowKey, false);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following links down to maxDepth levels. For
     * each source, the cache records the unmanaged copy and the smallest depth at which it was
     * filled.
     */
    public static SmartMatch createDetachedCopy(SmartMatch realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Returns null beyond maxDepth or for a null source. Linked fields rely on this to become
        // null at the depth limit.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        SmartMatch unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new SmartMatch();
            // The copy is cached before its fields are filled, so a cycle back to this object
            // finds the copy instead of recursing forever.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // A copy filled at the same or a shallower depth already has at least as many
                // levels under it, so it is returned as it is.
                return (SmartMatch) cachedObject.object;
            }
            // The object was seen before only at a deeper level. The same instance is refilled
            // from this shallower depth so its links get a larger depth budget, and minDepth is
            // lowered. Example with maxDepth 2: first reached at depth 2, where its links were
            // dropped, then at depth 1, where it is refilled with its links copied at depth 2.
            unmanagedObject = (SmartMatch) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_brireto_realm_SmartMatchRealmProxyInterface unmanagedCopy = (com_brireto_realm_SmartMatchRealmProxyInterface) unmanagedObject;
        com_brireto_realm_SmartMatchRealmProxyInterface realmSource = (com_brireto_realm_SmartMatchRealmProxyInterface) realmObject;
        // unmanagedCopy is a plain SmartMatch, so this goes to its own setter and not to this
        // proxy's primary-key rule.
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());
        unmanagedCopy.realmSet$flags(realmSource.realmGet$flags());
        unmanagedCopy.realmSet$personal(realmSource.realmGet$personal());

        // Deep copy of transaction
        unmanagedCopy.realmSet$transaction(com_brireto_realm_TransactionRealmProxy.createDetachedCopy(realmSource.realmGet$transaction(), currentDepth + 1, maxDepth, cache));

        // Deep copy of receipt
        unmanagedCopy.realmSet$receipt(com_brireto_realm_UnclassifiedReceiptRealmProxy.createDetachedCopy(realmSource.realmGet$receipt(), currentDepth + 1, maxDepth, cache));

        // Deep copy of possibleReceipts
        if (currentDepth == maxDepth) {
            // At the last allowed depth the list becomes null rather than an empty list, and
            // single links become null through the called method's depth check. Example: maxDepth
            // 0 copies only the scalar fields of the top object.
            unmanagedCopy.realmSet$possibleReceipts(null);
        } else {
            RealmList<UnclassifiedReceipt> managedpossibleReceiptsList = realmSource.realmGet$possibleReceipts();
            RealmList<UnclassifiedReceipt> unmanagedpossibleReceiptsList = new RealmList<UnclassifiedReceipt>();
            // The list is installed before it is filled. Each item is copied at currentDepth + 1,
            // which is at most maxDepth in this branch, so only null source items give null
            // entries.
            unmanagedCopy.realmSet$possibleReceipts(unmanagedpossibleReceiptsList);
            int nextDepth = currentDepth + 1;
            int size = managedpossibleReceiptsList.size();
            for (int i = 0; i < size; i++) {
                UnclassifiedReceipt item = com_brireto_realm_UnclassifiedReceiptRealmProxy.createDetachedCopy(managedpossibleReceiptsList.get(i), nextDepth, maxDepth, cache);
                unmanagedpossibleReceiptsList.add(item);
            }
        }

        unmanagedCopy.realmSet$who(realmSource.realmGet$who());
        unmanagedCopy.realmSet$location(realmSource.realmGet$location());

        // Deep copy of business
        unmanagedCopy.realmSet$business(com_brireto_realm_BusinessRealmProxy.createDetachedCopy(realmSource.realmGet$business(), currentDepth + 1, maxDepth, cache));
        // Plain scalar fields are copied at every depth; only links and the list depend on the
        // depth budget.
        unmanagedCopy.realmSet$pst(realmSource.realmGet$pst());
        unmanagedCopy.realmSet$hst(realmSource.realmGet$hst());
        unmanagedCopy.realmSet$gst(realmSource.realmGet$gst());

        // Deep copy of category
        unmanagedCopy.realmSet$category(com_brireto_realm_CategoryRealmProxy.createDetachedCopy(realmSource.realmGet$category(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$date(realmSource.realmGet$date());
        unmanagedCopy.realmSet$description(realmSource.realmGet$description());
        unmanagedCopy.realmSet$meetingId(realmSource.realmGet$meetingId());
        unmanagedCopy.realmSet$proposedMeetingId(realmSource.realmGet$proposedMeetingId());
        // Returns the new or refilled unmanaged instance, which is the same object that is cached
        // for realmObject.
        return unmanagedObject;
    }

    /**
     * Overwrites an existing row with every field of newObject through one builder and returns the
     * same managed object. Linked objects are resolved through the cache or copied with update
     * forced to true. A null list is written as an empty list, which clears the stored one.
     */
    static SmartMatch update(Realm realm, SmartMatchColumnInfo columnInfo, SmartMatch realmObject, SmartMatch newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        com_brireto_realm_SmartMatchRealmProxyInterface realmObjectTarget = (com_brireto_realm_SmartMatchRealmProxyInterface) realmObject;
        com_brireto_realm_SmartMatchRealmProxyInterface realmObjectSource = (com_brireto_realm_SmartMatchRealmProxyInterface) newObject;
        Table table = realm.getTable(SmartMatch.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        // The id is queued along with every other column; the builder applies them all in
        // updateExistingObject.
        builder.addInteger(columnInfo.idColKey, realmObjectSource.realmGet$id());
        builder.addInteger(columnInfo.flagsColKey, realmObjectSource.realmGet$flags());
        builder.addBoolean(columnInfo.personalColKey, realmObjectSource.realmGet$personal());

        Transaction transactionObj = realmObjectSource.realmGet$transaction();
        if (transactionObj == null) {
            // addNull queues clearing the link, so a null link in the source empties the stored
            // one.
            builder.addNull(columnInfo.transactionColKey);
        } else {
            Transaction cachetransaction = (Transaction) cache.get(transactionObj);
            if (cachetransaction != null) {
                builder.addObject(columnInfo.transactionColKey, cachetransaction);
            } else {
                com_brireto_realm_TransactionRealmProxy.TransactionColumnInfo columnInfo2 = (com_brireto_realm_TransactionRealmProxy.TransactionColumnInfo) realm.getSchema().getColumnInfo(Transaction.class);
                // Passes true instead of the caller's flag, so nested objects are always copied in
                // update mode.
                builder.addObject(columnInfo.transactionColKey, com_brireto_realm_TransactionRealmProxy.copyOrUpdate(realm, columnInfo2, transactionObj, true, cache, flags));
            }
        }

        UnclassifiedReceipt receiptObj = realmObjectSource.realmGet$receipt();
        if (receiptObj == null) {
            builder.addNull(columnInfo.receiptColKey);
        } else {
            UnclassifiedReceipt cachereceipt = (UnclassifiedReceipt) cache.get(receiptObj);
            if (cachereceipt != null) {
                builder.addObject(columnInfo.receiptColKey, cachereceipt);
            } else {
                com_brireto_realm_UnclassifiedReceiptRealmProxy.UnclassifiedReceiptColumnInfo columnInfo2 = (com_brireto_realm_UnclassifiedReceiptRealmProxy.UnclassifiedReceiptColumnInfo) realm.getSchema().getColumnInfo(UnclassifiedReceipt.class);
                builder.addObject(columnInfo.receiptColKey, com_brireto_realm_UnclassifiedReceiptRealmProxy.copyOrUpdate(realm, columnInfo2, receiptObj, true, cache, flags));
            }
        }

        RealmList<UnclassifiedReceipt> possibleReceiptsList = realmObjectSource.realmGet$possibleReceipts();
        if (possibleReceiptsList != null) {
            // Items are resolved into a managed list first and then handed to the builder whole,
            // which replaces the stored list.
            RealmList<UnclassifiedReceipt> possibleReceiptsManagedCopy = new RealmList<UnclassifiedReceipt>();
            for (int i = 0; i < possibleReceiptsList.size(); i++) {
                UnclassifiedReceipt possibleReceiptsItem = possibleReceiptsList.get(i);
                UnclassifiedReceipt cachepossibleReceipts = (UnclassifiedReceipt) cache.get(possibleReceiptsItem);
                if (cachepossibleReceipts != null) {
                    possibleReceiptsManagedCopy.add(cachepossibleReceipts);
                } else {
                    possibleReceiptsManagedCopy.add(com_brireto_realm_UnclassifiedReceiptRealmProxy.copyOrUpdate(realm, (com_brireto_realm_UnclassifiedReceiptRealmProxy.UnclassifiedReceiptColumnInfo) realm.getSchema().getColumnInfo(UnclassifiedReceipt.class), possibleReceiptsItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.possibleReceiptsColKey, possibleReceiptsManagedCopy);
        } else {
            // A null source list is written as an empty list, so the stored links are removed
            // rather than kept.
            builder.addObjectList(columnInfo.possibleReceiptsColKey, new RealmList<UnclassifiedReceipt>());
        }
        // Nullable strings are queued as they are; a null value clears the cell.
        builder.addString(columnInfo.whoColKey, realmObjectSource.realmGet$who());
        builder.addString(columnInfo.locationColKey, realmObjectSource.realmGet$location());

        Business businessObj = realmObjectSource.realmGet$business();
        if (businessObj == null) {
            builder.addNull(columnInfo.businessColKey);
        } else {
            Business cachebusiness = (Business) cache.get(businessObj);
            if (cachebusiness != null) {
                builder.addObject(columnInfo.businessColKey, cachebusiness);
            } else {
                com_brireto_realm_BusinessRealmProxy.BusinessColumnInfo columnInfo2 = (com_brireto_realm_BusinessRealmProxy.BusinessColumnInfo) realm.getSchema().getColumnInfo(Business.class);
                builder.addObject(columnInfo.businessColKey, com_brireto_realm_BusinessRealmProxy.copyOrUpdate(realm, columnInfo2, businessObj, true, cache, flags));
            }
        }
        builder.addDouble(columnInfo.pstColKey, realmObjectSource.realmGet$pst());
        builder.addDouble(columnInfo.hstColKey, realmObjectSource.realmGet$hst());
        builder.addDouble(columnInfo.gstColKey, realmObjectSource.realmGet$gst());

        Category categoryObj = realmObjectSource.realmGet$category();
        if (categoryObj == null) {
            builder.addNull(columnInfo.categoryColKey);
        } else {
            Category cachecategory = (Category) cache.get(categoryObj);
            if (cachecategory != null) {
                builder.addObject(columnInfo.categoryColKey, cachecategory);
            } else {
                com_brireto_realm_CategoryRealmProxy.CategoryColumnInfo columnInfo2 = (com_brireto_realm_CategoryRealmProxy.CategoryColumnInfo) realm.getSchema().getColumnInfo(Category.class);
                builder.addObject(columnInfo.categoryColKey, com_brireto_realm_CategoryRealmProxy.copyOrUpdate(realm, columnInfo2, categoryObj, true, cache, flags));
            }
        }
        builder.addString(columnInfo.dateColKey, realmObjectSource.realmGet$date());
        builder.addString(columnInfo.descriptionColKey, realmObjectSource.realmGet$description());
        // Boxed Long values are passed on unchanged, so null empties the cell.
        builder.addInteger(columnInfo.meetingIdColKey, realmObjectSource.realmGet$meetingId());
        builder.addInteger(columnInfo.proposedMeetingIdColKey, realmObjectSource.realmGet$proposedMeetingId());

        // All queued columns are applied in this one call; nothing is written to the row before
        // this line.
        builder.updateExistingObject();
        // Returns the managed object the caller passed in, not newObject.
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid proxy prints a fixed text instead of reading columns, which would throw.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // The output is built field by field, in schema order.
        StringBuilder stringBuilder = new StringBuilder("SmartMatch = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{flags:");
        stringBuilder.append(realmGet$flags());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{personal:");
        stringBuilder.append(realmGet$personal());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transaction:");
        // Linked objects are shown only by class name or null, so the output never walks into
        // linked objects and back.
        stringBuilder.append(realmGet$transaction() != null ? "Transaction" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{receipt:");
        stringBuilder.append(realmGet$receipt() != null ? "UnclassifiedReceipt" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{possibleReceipts:");
        // The list is shown by its size only.
        stringBuilder.append("RealmList<UnclassifiedReceipt>[").append(realmGet$possibleReceipts().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{who:");
        // Nullable text is printed as null when empty; otherwise it is printed as stored.
        stringBuilder.append(realmGet$who() != null ? realmGet$who() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{location:");
        stringBuilder.append(realmGet$location() != null ? realmGet$location() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{business:");
        stringBuilder.append(realmGet$business() != null ? "Business" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pst:");
        stringBuilder.append(realmGet$pst());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{hst:");
        stringBuilder.append(realmGet$hst());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{gst:");
        stringBuilder.append(realmGet$gst());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{category:");
        stringBuilder.append(realmGet$category() != null ? "Category" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{date:");
        stringBuilder.append(realmGet$date() != null ? realmGet$date() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{description:");
        stringBuilder.append(realmGet$description() != null ? realmGet$description() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{meetingId:");
        // A null meetingId prints as null; otherwise the number is printed.
        stringBuilder.append(realmGet$meetingId() != null ? realmGet$meetingId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{proposedMeetingId:");
        stringBuilder.append(realmGet$proposedMeetingId() != null ? realmGet$proposedMeetingId() : "null");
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
        // The hash is built from the Realm file path, the table name and the object key. Two
        // proxies for the same row in the same file therefore hash alike whatever their field
        // values, and changing a field does not change the hash.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        // Starts at 17 and multiplies by 31 before each part. A null path or table name
        // contributes 0.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key by XOR of its high and low halves. Example: key 5 gives 5, and key
        // 2^32 gives 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Returns the internal table name, the same one used by the schema and column-info lookups
     * above.
     */
    public static String getSimpleClassName() {
        return "SmartMatch";
    }

    /**
     * Exposes the same internal name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "SmartMatch";
    }
}
