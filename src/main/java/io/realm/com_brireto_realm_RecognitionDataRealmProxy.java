/*
 * Binds the RecognitionData model to a Realm table: each accessor reads or writes one column of
 * the row held in proxyState, and static helpers create, copy, insert, update, detach and parse
 * such objects. Column keys come from RecognitionDataColumnInfo, built against the schema that
 * createExpectedObjectSchemaInfo describes, with pointStart as the primary key. A proxy instance
 * is only made after BaseRealm.objectContext has been filled for the current thread, because
 * realm$injectObjectContext takes its realm, row, column info and default-value settings from
 * there. The dataPoints list links to RecognitionDataPoint rows; the copy, insert and update paths
 * hand each uncached element to the RecognitionDataPoint proxy's matching static method, passing
 * along one identity cache so an object reached twice maps to a single row.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.brireto.realm.RecognitionData;
import com.brireto.realm.RecognitionDataPoint;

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

@SuppressWarnings("all")
public class com_brireto_realm_RecognitionDataRealmProxy extends RecognitionData
    implements RealmObjectProxy, com_brireto_realm_RecognitionDataRealmProxyInterface {

  /**
   * Holds the column key of each of the five RecognitionData columns, resolved by name against the
   * opened schema, so every accessor can address its column directly instead of looking it up on
   * each call.
   */
  static final class RecognitionDataColumnInfo extends ColumnInfo {
    long pointStartColKey;
    long startLocationUpdatesColKey;
    long dataPointsColKey;
    long pointEndColKey;
    long endLocationUpdatesColKey;

    /**
     * Looks up the RecognitionData object schema and registers each column by name; super(5) sizes
     * the holder for exactly the five columns added below, so a new field needs a higher count
     * plus matching lines here, in copy and in createExpectedObjectSchemaInfo.
     */
    RecognitionDataColumnInfo(OsSchemaInfo schemaInfo) {
      super(5);
      OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("RecognitionData");
      this.pointStartColKey = addColumnDetails("pointStart", "pointStart", objectSchemaInfo);
      this.startLocationUpdatesColKey = addColumnDetails("startLocationUpdates", "startLocationUpdates", objectSchemaInfo);
      this.dataPointsColKey = addColumnDetails("dataPoints", "dataPoints", objectSchemaInfo);
      this.pointEndColKey = addColumnDetails("pointEnd", "pointEnd", objectSchemaInfo);
      this.endLocationUpdatesColKey = addColumnDetails("endLocationUpdates", "endLocationUpdates", objectSchemaInfo);
    }

    /**
     * Used by copy(boolean): the base constructor takes over the shared state, then copy(src,
     * this) brings across the five keys.
     */
    RecognitionDataColumnInfo(ColumnInfo src, boolean mutable) {
      super(src, mutable);
      copy(src, this);
    }

    @Override
    protected final ColumnInfo copy(boolean mutable) {
      return new RecognitionDataColumnInfo(this, mutable);
    }

    @Override
    protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
      // Both arguments must be RecognitionDataColumnInfo or the casts throw ClassCastException; a
      // key field left out here would keep 0 in the copied holder.
      final RecognitionDataColumnInfo src = (RecognitionDataColumnInfo) rawSrc;
      final RecognitionDataColumnInfo dst = (RecognitionDataColumnInfo) rawDst;
      dst.pointStartColKey = src.pointStartColKey;
      dst.startLocationUpdatesColKey = src.startLocationUpdatesColKey;
      dst.dataPointsColKey = src.dataPointsColKey;
      dst.pointEndColKey = src.pointEndColKey;
      dst.endLocationUpdatesColKey = src.endLocationUpdatesColKey;
    }
  }

  /**
   * Built once when the class loads and handed out by getExpectedObjectSchemaInfo, so every caller
   * gets the same schema instance.
   */
  private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

  /**
   * Column keys for the Realm this proxy belongs to, taken from the thread's object context in
   * realm$injectObjectContext.
   */
  private RecognitionDataColumnInfo columnInfo;
  /**
   * Links this proxy to its Realm and row; null until realm$injectObjectContext runs, and its
   * construction flag decides whether setters treat a write as a default value or a normal change.
   */
  private ProxyState<RecognitionData> proxyState;
  /**
   * Wrapper over the row's dataPoints list, created on first read and reused afterwards, so
   * repeated reads return the same RealmList instance.
   */
  private RealmList<RecognitionDataPoint> dataPointsRealmList;

  /**
   * proxyState must already be set when this body runs, which is why each creation site in this
   * class fills BaseRealm.objectContext first; marking construction finished switches the setters
   * from default-value handling to normal writes.
   */
  com_brireto_realm_RecognitionDataRealmProxy() {
    proxyState.setConstructionFinished();
  }

  @Override
  public void realm$injectObjectContext() {
    // Runs at most once per proxy: a later call keeps the state from the first.
    if (this.proxyState != null) {
      return;
    }

    // The caller fills this thread-local context just before constructing the proxy and clears it
    // right after, so these values all describe the row being wrapped.
    final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
    this.columnInfo = (RecognitionDataColumnInfo) context.getColumnInfo();
    this.proxyState = new ProxyState<RecognitionData>(this);
    proxyState.setRealm$realm(context.getRealm());
    proxyState.setRow$realm(context.getRow());
    proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
    proxyState.setExcludeFields$realm(context.getExcludeFields());
  }

  @SuppressWarnings("cast")
  @Override
  public long realmGet$pointStart() {
    // Fails if the Realm instance is no longer usable, before any native read of the row.
    proxyState.getRealm$realm().checkIfValid();
    return (long) proxyState.getRow$realm().getLong(columnInfo.pointStartColKey);
  }

  @Override
  public void realmSet$pointStart(long value) {
    // pointStart is the primary key, already given to the row when it was created, so the value
    // coming from field initialisers during construction is dropped; after construction every
    // write is rejected.
    if (proxyState.isUnderConstruction()) {
      // default value of the primary key for Object Store.
      return;
    } else {

      // This is the primary key and it has already been set.
      // There cannot be another primary key with the same value so throw.
      proxyState.getRealm$realm().checkIfValid();
      // Thrown even when value equals the stored key, since no comparison is made, so pointStart
      // must never be set on a managed object.
      throw new RealmException("Primary key field 'pointStart' cannot be changed after object was created.");
    }
  }

  @SuppressWarnings("cast")
  @Override
  public long realmGet$startLocationUpdates() {
    proxyState.getRealm$realm().checkIfValid();
    return (long) proxyState.getRow$realm().getLong(columnInfo.startLocationUpdatesColKey);
  }

  @Override
  public void realmSet$startLocationUpdates(long value) {
    // During construction a write comes from the model's field initialisers; it is dropped unless
    // the context accepts default values, which newProxyInstance and the lookup paths in this
    // class refuse.
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      final Row row = proxyState.getRow$realm();
      // Writes through the table with true as the last argument, flagging the value as a default
      // rather than a user change.
      row.getTable().setLong(columnInfo.startLocationUpdatesColKey, row.getObjectKey(), value, true);
      return;
    }
    // After construction the write goes straight to the row, but only once the Realm has passed
    // its validity check.
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.startLocationUpdatesColKey, value);
  }

  @Override
  public RealmList<RecognitionDataPoint> realmGet$dataPoints() {
    proxyState.getRealm$realm().checkIfValid();
    // use the cached value if available
    if (dataPointsRealmList != null) {
      return dataPointsRealmList;
    } else {
      // The first read wraps the native list once; later reads skip the native lookup and return
      // the cached field.
      OsList osList = proxyState.getRow$realm().getModelList(columnInfo.dataPointsColKey);
      dataPointsRealmList = new RealmList<RecognitionDataPoint>(RecognitionDataPoint.class, osList, proxyState.getRealm$realm());
      return dataPointsRealmList;
    }
  }

  @Override
  public void realmSet$dataPoints(RealmList<RecognitionDataPoint> value) {
    // While under construction, a list passed in is treated as a default value: it is skipped when
    // defaults are not accepted or when the caller excluded dataPoints, as
    // createOrUpdateUsingJsonObject does when its JSON carries its own list.
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      if (proxyState.getExcludeFields$realm().contains("dataPoints")) {
        return;
      }
      // An unmanaged list's unmanaged elements are copied into the Realm first, so each has a row
      // key that can be linked; null and already managed elements are kept as they are. The cast
      // assumes this proxy's Realm is a Realm instance.
      if (value != null && !value.isManaged()) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        final RealmList<RecognitionDataPoint> original = value;
        value = new RealmList<RecognitionDataPoint>();
        for (RecognitionDataPoint item : original) {
          if (item == null || RealmObject.isManaged(item)) {
            value.add(item);
          } else {
            value.add(realm.copyToRealm(item));
          }
        }
      }
    }

    proxyState.getRealm$realm().checkIfValid();
    OsList osList = proxyState.getRow$realm().getModelList(columnInfo.dataPointsColKey);
    // Example: a stored list of 3 and a new list of 3 overwrite slots 0 to 2 in place; a new list
    // of 2 clears all 3 links and appends 2; a null value clears the list and stops there.
    if (value != null && value.size() == osList.size()) {
      // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
      int i = 0;
      for (RecognitionDataPoint linkedObject : value) {
        // Each element is checked as a valid managed object before its row key is read, because
        // the list stores row keys, not copies.
        proxyState.checkValidObject(linkedObject);
        osList.setRow(i++, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
      }
    } else {
      osList.removeAll();
      if (value == null) {
        return;
      }
      for (RecognitionDataPoint linkedObject : value) {
        proxyState.checkValidObject(linkedObject);
        osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
      }
    }
  }

  @SuppressWarnings("cast")
  @Override
  public long realmGet$pointEnd() {
    proxyState.getRealm$realm().checkIfValid();
    return (long) proxyState.getRow$realm().getLong(columnInfo.pointEndColKey);
  }

  @Override
  public void realmSet$pointEnd(long value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      final Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.pointEndColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.pointEndColKey, value);
  }

  @SuppressWarnings("cast")
  @Override
  public long realmGet$endLocationUpdates() {
    proxyState.getRealm$realm().checkIfValid();
    return (long) proxyState.getRow$realm().getLong(columnInfo.endLocationUpdatesColKey);
  }

  @Override
  public void realmSet$endLocationUpdates(long value) {
    if (proxyState.isUnderConstruction()) {
      if (!proxyState.getAcceptDefaultValue$realm()) {
        return;
      }
      final Row row = proxyState.getRow$realm();
      row.getTable().setLong(columnInfo.endLocationUpdatesColKey, row.getObjectKey(), value, true);
      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setLong(columnInfo.endLocationUpdatesColKey, value);
  }

  private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
    // Five persisted properties and no computed ones; the booleans mark primary key, indexed and
    // required, so pointStart is the required, indexed primary key and the other three integers
    // are required but not indexed.
    OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("RecognitionData", 5, 0);
    builder.addPersistedProperty("pointStart", RealmFieldType.INTEGER, true, true, true);
    builder.addPersistedProperty("startLocationUpdates", RealmFieldType.INTEGER, false, false, true);
    // dataPoints is stored as a list of links into the RecognitionDataPoint table, not as embedded
    // values.
    builder.addPersistedLinkProperty("dataPoints", RealmFieldType.LIST, "RecognitionDataPoint");
    builder.addPersistedProperty("pointEnd", RealmFieldType.INTEGER, false, false, true);
    builder.addPersistedProperty("endLocationUpdates", RealmFieldType.INTEGER, false, false, true);
    return builder.build();
  }

  public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
    return expectedObjectSchemaInfo;
  }

  /**
   * Builds a fresh column-key holder for the given schema, which must contain a RecognitionData
   * class with all five columns, since the constructor looks each one up by name.
   */
  public static RecognitionDataColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
    return new RecognitionDataColumnInfo(schemaInfo);
  }

  public static String getSimpleClassName() {
    return "RecognitionData";
  }

  public static final class ClassNameHelper {
    /**
     * Same name as in the schema builder and getSimpleClassName; keep all three equal so table and
     * schema lookups match.
     */
    public static final String INTERNAL_CLASS_NAME = "RecognitionData";
  }

  @SuppressWarnings("cast")
  public static RecognitionData createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
      boolean update) throws JSONException {
    // Receives "dataPoints" when the JSON supplies that list, so a newly created object does not
    // first store its initialiser's list and then the JSON one.
    final List<String> excludeFields = new ArrayList<String>(1);
    RecognitionData obj = null;
    // With update set, an existing row is looked up by pointStart and wrapped; a null or missing
    // pointStart leaves colKey at NO_MATCH and the create branch below runs instead.
    if (update) {
      Table table = realm.getTable(RecognitionData.class);
      RecognitionDataColumnInfo columnInfo = (RecognitionDataColumnInfo) realm.getSchema().getColumnInfo(RecognitionData.class);
      long pkColumnKey = columnInfo.pointStartColKey;
      long colKey = Table.NO_MATCH;
      if (!json.isNull("pointStart")) {
        colKey = table.findFirstLong(pkColumnKey, json.getLong("pointStart"));
      }
      if (colKey != Table.NO_MATCH) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
          // The context refuses default values and excludes no fields, and the finally clears it
          // so a failed construction does not leave it filled for this thread.
          objectContext.set(realm, table.getUncheckedRow(colKey), realm.getSchema().getColumnInfo(RecognitionData.class), false, Collections.<String> emptyList());
          obj = new io.realm.com_brireto_realm_RecognitionDataRealmProxy();
        } finally {
          objectContext.clear();
        }
      }
    }
    // Reached when update is false or no row matched. Example: {"pointStart":7} with update true
    // and no row 7 creates a new object with key 7; JSON without a pointStart key throws here.
    if (obj == null) {
      if (json.has("dataPoints")) {
        excludeFields.add("dataPoints");
      }
      if (json.has("pointStart")) {
        if (json.isNull("pointStart")) {
          // A JSON null is passed on to createObjectInternal as a null key.
          obj = (io.realm.com_brireto_realm_RecognitionDataRealmProxy) realm.createObjectInternal(RecognitionData.class, null, true, excludeFields);
        } else {
          obj = (io.realm.com_brireto_realm_RecognitionDataRealmProxy) realm.createObjectInternal(RecognitionData.class, json.getLong("pointStart"), true, excludeFields);
        }
      } else {
        throw new IllegalArgumentException("JSON object doesn't have the primary key field 'pointStart'.");
      }
    }
    // From here found and new objects get the same handling: only keys present in the JSON are
    // written, so absent fields keep their stored or initial values, and a null for any integer
    // field throws.
    final com_brireto_realm_RecognitionDataRealmProxyInterface objProxy = (com_brireto_realm_RecognitionDataRealmProxyInterface) obj;
    if (json.has("startLocationUpdates")) {
      if (json.isNull("startLocationUpdates")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'startLocationUpdates' to null.");
      } else {
        objProxy.realmSet$startLocationUpdates((long) json.getLong("startLocationUpdates"));
      }
    }
    // A JSON null empties the stored list; otherwise the list is cleared and rebuilt from the
    // array, each element created or updated by the RecognitionDataPoint proxy with the same
    // update flag.
    if (json.has("dataPoints")) {
      if (json.isNull("dataPoints")) {
        objProxy.realmSet$dataPoints(null);
      } else {
        objProxy.realmGet$dataPoints().clear();
        JSONArray array = json.getJSONArray("dataPoints");
        for (int i = 0; i < array.length(); i++) {
          RecognitionDataPoint item = com_brireto_realm_RecognitionDataPointRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
          objProxy.realmGet$dataPoints().add(item);
        }
      }
    }
    if (json.has("pointEnd")) {
      if (json.isNull("pointEnd")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'pointEnd' to null.");
      } else {
        objProxy.realmSet$pointEnd((long) json.getLong("pointEnd"));
      }
    }
    if (json.has("endLocationUpdates")) {
      if (json.isNull("endLocationUpdates")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'endLocationUpdates' to null.");
      } else {
        objProxy.realmSet$endLocationUpdates((long) json.getLong("endLocationUpdates"));
      }
    }
    return obj;
  }

  @SuppressWarnings("cast")
  public static RecognitionData createUsingJsonStream(Realm realm, JsonReader reader)
      throws IOException {
    // Unlike the JSONObject path, this builds an unmanaged RecognitionData in memory while
    // streaming and only copies it into the Realm after the whole object has been read.
    boolean jsonHasPrimaryKey = false;
    final RecognitionData obj = new RecognitionData();
    final com_brireto_realm_RecognitionDataRealmProxyInterface objProxy = (com_brireto_realm_RecognitionDataRealmProxyInterface) obj;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      // A null for pointStart or any integer field throws after the null token is consumed; names
      // not listed here are skipped with skipValue.
      if (name.equals("pointStart")) {
        if (reader.peek() == JsonToken.NULL) {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'pointStart' to null.");
        } else {
          objProxy.realmSet$pointStart((long) reader.nextLong());
        }
        // Records that the key was seen; the check after endObject rejects objects without it, so
        // the key may appear at any position in the stream.
        jsonHasPrimaryKey = true;
      } else if (name.equals("startLocationUpdates")) {
        if (reader.peek() == JsonToken.NULL) {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'startLocationUpdates' to null.");
        } else {
          objProxy.realmSet$startLocationUpdates((long) reader.nextLong());
        }
      } else if (name.equals("dataPoints")) {
        if (reader.peek() == JsonToken.NULL) {
          reader.skipValue();
          objProxy.realmSet$dataPoints(null);
        } else {
          // A fresh list is set first so each parsed point can be appended through the getter;
          // points are parsed in place from the same reader, element by element.
          objProxy.realmSet$dataPoints(new RealmList<RecognitionDataPoint>());
          reader.beginArray();
          while (reader.hasNext()) {
            RecognitionDataPoint item = com_brireto_realm_RecognitionDataPointRealmProxy.createUsingJsonStream(realm, reader);
            objProxy.realmGet$dataPoints().add(item);
          }
          reader.endArray();
        }
      } else if (name.equals("pointEnd")) {
        if (reader.peek() == JsonToken.NULL) {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'pointEnd' to null.");
        } else {
          objProxy.realmSet$pointEnd((long) reader.nextLong());
        }
      } else if (name.equals("endLocationUpdates")) {
        if (reader.peek() == JsonToken.NULL) {
          reader.skipValue();
          throw new IllegalArgumentException("Trying to set non-nullable field 'endLocationUpdates' to null.");
        } else {
          objProxy.realmSet$endLocationUpdates((long) reader.nextLong());
        }
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    if (!jsonHasPrimaryKey) {
      throw new IllegalArgumentException("JSON object doesn't have the primary key field 'pointStart'.");
    }
    // copyToRealm takes the fully parsed object in one step; this method has no update flag, so it
    // only creates.
    return realm.copyToRealm(obj);
  }

  private static com_brireto_realm_RecognitionDataRealmProxy newProxyInstance(BaseRealm realm,
      Row row) {
    // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
    final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // The context is filled just for the constructor and cleared right after; the row must already
    // exist, as createNewObject in copy ensures.
    objectContext.set(realm, row, realm.getSchema().getColumnInfo(RecognitionData.class), false, Collections.<String>emptyList());
    io.realm.com_brireto_realm_RecognitionDataRealmProxy obj = new io.realm.com_brireto_realm_RecognitionDataRealmProxy();
    objectContext.clear();
    return obj;
  }

  public static RecognitionData copyOrUpdate(Realm realm, RecognitionDataColumnInfo columnInfo,
      RecognitionData object, boolean update, Map<RealmModel,RealmObjectProxy> cache,
      Set<ImportFlag> flags) {
    // An object held by a live, unfrozen Realm is rejected if that Realm runs on another thread,
    // and returned unchanged if it is the same file; frozen objects and objects of other files
    // fall through and are copied.
    if (object instanceof RealmObjectProxy) {
      RealmObjectProxy objectProxy = (RealmObjectProxy) object;
      if (!RealmObject.isFrozen(object) && objectProxy.realmGet$proxyState().getRealm$realm() != null) {
        final BaseRealm otherRealm = objectProxy.realmGet$proxyState().getRealm$realm();
        if (otherRealm.threadId != realm.threadId) {
          throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (otherRealm.getPath().equals(realm.getPath())) {
          return object;
        }
      }
    }
    final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // The cache maps source objects to their managed counterparts for one top-level call, so an
    // object reachable twice, or through a cycle, is handled once.
    RealmObjectProxy cachedRealmObject = cache.get(object);
    if (cachedRealmObject != null) {
      return (RecognitionData) cachedRealmObject;
    }

    RecognitionData realmObject = null;
    boolean canUpdate = update;
    // Update only applies when a row with the same pointStart exists. Example: update true and no
    // row 42 sets canUpdate false and runs copy, still passing update true so nested points may be
    // updated.
    if (canUpdate) {
      Table table = realm.getTable(RecognitionData.class);
      long pkColumnKey = columnInfo.pointStartColKey;
      long colKey = table.findFirstLong(pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
      if (colKey == Table.NO_MATCH) {
        canUpdate = false;
      } else {
        try {
          objectContext.set(realm, table.getUncheckedRow(colKey), columnInfo, false, Collections.<String> emptyList());
          realmObject = new io.realm.com_brireto_realm_RecognitionDataRealmProxy();
          // The found row is cached before update runs, so nested references back to this object
          // resolve to it instead of recursing.
          cache.put(object, (RealmObjectProxy) realmObject);
        } finally {
          objectContext.clear();
        }
      }
    }

    return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
  }

  public static RecognitionData copy(Realm realm, RecognitionDataColumnInfo columnInfo,
      RecognitionData newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache,
      Set<ImportFlag> flags) {
    // copy is also called directly, so the cache is checked here as well as in copyOrUpdate.
    RealmObjectProxy cachedRealmObject = cache.get(newObject);
    if (cachedRealmObject != null) {
      return (RecognitionData) cachedRealmObject;
    }

    com_brireto_realm_RecognitionDataRealmProxyInterface realmObjectSource = (com_brireto_realm_RecognitionDataRealmProxyInterface) newObject;

    Table table = realm.getTable(RecognitionData.class);
    OsObjectBuilder builder = new OsObjectBuilder(table, flags);

    // Add all non-"object reference" fields
    builder.addInteger(columnInfo.pointStartColKey, realmObjectSource.realmGet$pointStart());
    builder.addInteger(columnInfo.startLocationUpdatesColKey, realmObjectSource.realmGet$startLocationUpdates());
    builder.addInteger(columnInfo.pointEndColKey, realmObjectSource.realmGet$pointEnd());
    builder.addInteger(columnInfo.endLocationUpdatesColKey, realmObjectSource.realmGet$endLocationUpdates());

    // Create the underlying object and cache it before setting any object/objectlist references
    // This will allow us to break any circular dependencies by using the object cache.
    Row row = builder.createNewObject();
    com_brireto_realm_RecognitionDataRealmProxy realmObjectCopy = newProxyInstance(realm, row);
    cache.put(newObject, realmObjectCopy);

    // Finally add all fields that reference other Realm Objects, either directly or through a list
    RealmList<RecognitionDataPoint> dataPointsList = realmObjectSource.realmGet$dataPoints();
    if (dataPointsList != null) {
      // The new row's list is cleared before filling; each element reuses a cached managed copy or
      // goes through the RecognitionDataPoint proxy's copyOrUpdate with the same update flag.
      RealmList<RecognitionDataPoint> dataPointsRealmList = realmObjectCopy.realmGet$dataPoints();
      dataPointsRealmList.clear();
      for (int i = 0; i < dataPointsList.size(); i++) {
        RecognitionDataPoint dataPointsItem = dataPointsList.get(i);
        RecognitionDataPoint cacheitem = (RecognitionDataPoint) cache.get(dataPointsItem);
        if (cacheitem != null) {
          dataPointsRealmList.add(cacheitem);
        } else {
          dataPointsRealmList.add(com_brireto_realm_RecognitionDataPointRealmProxy.copyOrUpdate(realm, (com_brireto_realm_RecognitionDataPointRealmProxy.RecognitionDataPointColumnInfo) realm.getSchema().getColumnInfo(RecognitionDataPoint.class), dataPointsItem, update, cache, flags));
        }
      }
    }

    return realmObjectCopy;
  }

  public static long insert(Realm realm, RecognitionData object, Map<RealmModel, Long> cache) {
    // An object already stored in this same Realm file is not inserted again; its existing row key
    // is returned.
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy)object;
      if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
      }
    }
    Table table = realm.getTable(RecognitionData.class);
    long tableNativePtr = table.getNativePtr();
    RecognitionDataColumnInfo columnInfo = (RecognitionDataColumnInfo) realm.getSchema().getColumnInfo(RecognitionData.class);
    long pkColumnKey = columnInfo.pointStartColKey;
    long rowIndex = Table.NO_MATCH;
    Object primaryKeyValue = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart();
    if (primaryKeyValue != null) {
      rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
    }
    // insert never overwrites: a matching pointStart raises a duplicate primary key exception, and
    // a missing one creates the row with the key already set.
    if (rowIndex == Table.NO_MATCH) {
      rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
    } else {
      Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
    }
    // The row key is cached before the list is written, so a nested insert that reaches this
    // object again reuses the row instead of inserting it twice.
    cache.put(object, rowIndex);
    // false as the last argument marks an ordinary write, not a default value.
    Table.nativeSetLong(tableNativePtr, columnInfo.startLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$startLocationUpdates(), false);

    RealmList<RecognitionDataPoint> dataPointsList = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$dataPoints();
    if (dataPointsList != null) {
      // The row is new, so its list starts empty and links are only appended; each element uses
      // its cached row key or is inserted through the RecognitionDataPoint proxy.
      OsList dataPointsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.dataPointsColKey);
      for (RecognitionDataPoint dataPointsItem : dataPointsList) {
        Long cacheItemIndexdataPoints = cache.get(dataPointsItem);
        if (cacheItemIndexdataPoints == null) {
          cacheItemIndexdataPoints = com_brireto_realm_RecognitionDataPointRealmProxy.insert(realm, dataPointsItem, cache);
        }
        dataPointsOsList.addRow(cacheItemIndexdataPoints);
      }
    }

    Table.nativeSetLong(tableNativePtr, columnInfo.pointEndColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointEnd(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$endLocationUpdates(), false);
    return rowIndex;
  }

  public static void insert(Realm realm, Iterator<? extends RealmModel> objects,
      Map<RealmModel, Long> cache) {
    // The table, its native pointer and the column keys are fetched once for the whole batch
    // rather than per object.
    Table table = realm.getTable(RecognitionData.class);
    long tableNativePtr = table.getNativePtr();
    RecognitionDataColumnInfo columnInfo = (RecognitionDataColumnInfo) realm.getSchema().getColumnInfo(RecognitionData.class);
    long pkColumnKey = columnInfo.pointStartColKey;
    RecognitionData object = null;
    while (objects.hasNext()) {
      object = (RecognitionData) objects.next();
      // Objects already handled, earlier in this batch or by a nested insert, are skipped; objects
      // already stored in this Realm only have their row key recorded.
      if(cache.containsKey(object)) {
        continue;
      }
      if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getObjectKey());
        continue;
      }
      long rowIndex = Table.NO_MATCH;
      Object primaryKeyValue = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart();
      if (primaryKeyValue != null) {
        rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
      }
      if (rowIndex == Table.NO_MATCH) {
        rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
      } else {
        // As in the single-object insert, an existing pointStart throws a duplicate key error and
        // the rest of the batch is not processed.
        Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
      }
      cache.put(object, rowIndex);
      Table.nativeSetLong(tableNativePtr, columnInfo.startLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$startLocationUpdates(), false);

      RealmList<RecognitionDataPoint> dataPointsList = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$dataPoints();
      if (dataPointsList != null) {
        OsList dataPointsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.dataPointsColKey);
        for (RecognitionDataPoint dataPointsItem : dataPointsList) {
          Long cacheItemIndexdataPoints = cache.get(dataPointsItem);
          if (cacheItemIndexdataPoints == null) {
            cacheItemIndexdataPoints = com_brireto_realm_RecognitionDataPointRealmProxy.insert(realm, dataPointsItem, cache);
          }
          dataPointsOsList.addRow(cacheItemIndexdataPoints);
        }
      }

      Table.nativeSetLong(tableNativePtr, columnInfo.pointEndColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointEnd(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$endLocationUpdates(), false);
    }
  }

  /**
   * Like insert, but a row with the same pointStart is reused and all its fields overwritten
   * instead of throwing.
   */
  public static long insertOrUpdate(Realm realm, RecognitionData object,
      Map<RealmModel, Long> cache) {
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy)object;
      if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
      }
    }
    Table table = realm.getTable(RecognitionData.class);
    long tableNativePtr = table.getNativePtr();
    RecognitionDataColumnInfo columnInfo = (RecognitionDataColumnInfo) realm.getSchema().getColumnInfo(RecognitionData.class);
    long pkColumnKey = columnInfo.pointStartColKey;
    long rowIndex = Table.NO_MATCH;
    Object primaryKeyValue = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart();
    if (primaryKeyValue != null) {
      rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
    }
    // Only a missing key creates a row; an existing one is written over, so repeating the call
    // with the same data leaves a single row.
    if (rowIndex == Table.NO_MATCH) {
      rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
    }
    cache.put(object, rowIndex);
    Table.nativeSetLong(tableNativePtr, columnInfo.startLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$startLocationUpdates(), false);

    // The target row may be an old one, so its list can already hold links and has to be
    // reconciled rather than appended to.
    OsList dataPointsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.dataPointsColKey);
    RealmList<RecognitionDataPoint> dataPointsList = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$dataPoints();
    // Example: stored list has 4 links and the object has 4 points, so slots 0 to 3 are replaced
    // in place; with 2 points all 4 links are removed and 2 appended; a null list just leaves it
    // emptied.
    if (dataPointsList != null && dataPointsList.size() == dataPointsOsList.size()) {
      // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
      int objects = dataPointsList.size();
      for (int i = 0; i < objects; i++) {
        RecognitionDataPoint dataPointsItem = dataPointsList.get(i);
        Long cacheItemIndexdataPoints = cache.get(dataPointsItem);
        if (cacheItemIndexdataPoints == null) {
          cacheItemIndexdataPoints = com_brireto_realm_RecognitionDataPointRealmProxy.insertOrUpdate(realm, dataPointsItem, cache);
        }
        dataPointsOsList.setRow(i, cacheItemIndexdataPoints);
      }
    } else {
      dataPointsOsList.removeAll();
      if (dataPointsList != null) {
        for (RecognitionDataPoint dataPointsItem : dataPointsList) {
          Long cacheItemIndexdataPoints = cache.get(dataPointsItem);
          if (cacheItemIndexdataPoints == null) {
            cacheItemIndexdataPoints = com_brireto_realm_RecognitionDataPointRealmProxy.insertOrUpdate(realm, dataPointsItem, cache);
          }
          dataPointsOsList.addRow(cacheItemIndexdataPoints);
        }
      }
    }

    Table.nativeSetLong(tableNativePtr, columnInfo.pointEndColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointEnd(), false);
    Table.nativeSetLong(tableNativePtr, columnInfo.endLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$endLocationUpdates(), false);
    return rowIndex;
  }

  /**
   * Batch form of insertOrUpdate with the same skip rules as the batch insert; an existing
   * pointStart never throws here.
   */
  public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects,
      Map<RealmModel, Long> cache) {
    Table table = realm.getTable(RecognitionData.class);
    long tableNativePtr = table.getNativePtr();
    RecognitionDataColumnInfo columnInfo = (RecognitionDataColumnInfo) realm.getSchema().getColumnInfo(RecognitionData.class);
    long pkColumnKey = columnInfo.pointStartColKey;
    RecognitionData object = null;
    while (objects.hasNext()) {
      object = (RecognitionData) objects.next();
      if(cache.containsKey(object)) {
        continue;
      }
      if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getObjectKey());
        continue;
      }
      long rowIndex = Table.NO_MATCH;
      Object primaryKeyValue = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart();
      if (primaryKeyValue != null) {
        rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
      }
      if (rowIndex == Table.NO_MATCH) {
        rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointStart());
      }
      cache.put(object, rowIndex);
      Table.nativeSetLong(tableNativePtr, columnInfo.startLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$startLocationUpdates(), false);

      OsList dataPointsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.dataPointsColKey);
      RealmList<RecognitionDataPoint> dataPointsList = ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$dataPoints();
      if (dataPointsList != null && dataPointsList.size() == dataPointsOsList.size()) {
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
        int objectsCount = dataPointsList.size();
        for (int i = 0; i < objectsCount; i++) {
          RecognitionDataPoint dataPointsItem = dataPointsList.get(i);
          Long cacheItemIndexdataPoints = cache.get(dataPointsItem);
          if (cacheItemIndexdataPoints == null) {
            cacheItemIndexdataPoints = com_brireto_realm_RecognitionDataPointRealmProxy.insertOrUpdate(realm, dataPointsItem, cache);
          }
          dataPointsOsList.setRow(i, cacheItemIndexdataPoints);
        }
      } else {
        dataPointsOsList.removeAll();
        if (dataPointsList != null) {
          for (RecognitionDataPoint dataPointsItem : dataPointsList) {
            Long cacheItemIndexdataPoints = cache.get(dataPointsItem);
            if (cacheItemIndexdataPoints == null) {
              cacheItemIndexdataPoints = com_brireto_realm_RecognitionDataPointRealmProxy.insertOrUpdate(realm, dataPointsItem, cache);
            }
            dataPointsOsList.addRow(cacheItemIndexdataPoints);
          }
        }
      }

      Table.nativeSetLong(tableNativePtr, columnInfo.pointEndColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$pointEnd(), false);
      Table.nativeSetLong(tableNativePtr, columnInfo.endLocationUpdatesColKey, rowIndex, ((com_brireto_realm_RecognitionDataRealmProxyInterface) object).realmGet$endLocationUpdates(), false);
    }
  }

  /**
   * Builds an unmanaged copy that follows links down to maxDepth; the cache records, for each
   * source, the shallowest depth it has been copied at.
   */
  public static RecognitionData createDetachedCopy(RecognitionData realmObject, int currentDepth,
      int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
    // Example: maxDepth 0 gives a copy whose dataPoints is null; a null input, or a depth past the
    // limit, returns null.
    if (currentDepth > maxDepth || realmObject == null) {
      return null;
    }
    CacheData<RealmModel> cachedObject = cache.get(realmObject);
    RecognitionData unmanagedObject;
    if (cachedObject == null) {
      unmanagedObject = new RecognitionData();
      cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
    } else {
      // Reuse cached object or recreate it because it was encountered at a lower depth.
      if (currentDepth >= cachedObject.minDepth) {
        return (RecognitionData) cachedObject.object;
      }
      // Reached when this object was first copied deeper: the same instance is refilled and its
      // minDepth lowered, so its links can now reach further.
      unmanagedObject = (RecognitionData) cachedObject.object;
      cachedObject.minDepth = currentDepth;
    }
    com_brireto_realm_RecognitionDataRealmProxyInterface unmanagedCopy = (com_brireto_realm_RecognitionDataRealmProxyInterface) unmanagedObject;
    com_brireto_realm_RecognitionDataRealmProxyInterface realmSource = (com_brireto_realm_RecognitionDataRealmProxyInterface) realmObject;
    unmanagedCopy.realmSet$pointStart(realmSource.realmGet$pointStart());
    unmanagedCopy.realmSet$startLocationUpdates(realmSource.realmGet$startLocationUpdates());

    // Deep copy of dataPoints
    if (currentDepth == maxDepth) {
      // At the depth limit the list is set to null rather than empty, marking that links were not
      // followed.
      unmanagedCopy.realmSet$dataPoints(null);
    } else {
      RealmList<RecognitionDataPoint> manageddataPointsList = realmSource.realmGet$dataPoints();
      RealmList<RecognitionDataPoint> unmanageddataPointsList = new RealmList<RecognitionDataPoint>();
      unmanagedCopy.realmSet$dataPoints(unmanageddataPointsList);
      // Each point is copied one level deeper with the same cache, so a point reached twice yields
      // one unmanaged instance.
      int nextDepth = currentDepth + 1;
      int size = manageddataPointsList.size();
      for (int i = 0; i < size; i++) {
        RecognitionDataPoint item = com_brireto_realm_RecognitionDataPointRealmProxy.createDetachedCopy(manageddataPointsList.get(i), nextDepth, maxDepth, cache);
        unmanageddataPointsList.add(item);
      }
    }

    unmanagedCopy.realmSet$pointEnd(realmSource.realmGet$pointEnd());
    unmanagedCopy.realmSet$endLocationUpdates(realmSource.realmGet$endLocationUpdates());

    return unmanagedObject;
  }

  /**
   * Overwrites every field of the managed realmObject with newObject's values in one builder pass,
   * including pointStart with its unchanged value, and returns realmObject itself.
   */
  static RecognitionData update(Realm realm, RecognitionDataColumnInfo columnInfo,
      RecognitionData realmObject, RecognitionData newObject, Map<RealmModel, RealmObjectProxy> cache,
      Set<ImportFlag> flags) {
    com_brireto_realm_RecognitionDataRealmProxyInterface realmObjectTarget = (com_brireto_realm_RecognitionDataRealmProxyInterface) realmObject;
    com_brireto_realm_RecognitionDataRealmProxyInterface realmObjectSource = (com_brireto_realm_RecognitionDataRealmProxyInterface) newObject;
    Table table = realm.getTable(RecognitionData.class);
    OsObjectBuilder builder = new OsObjectBuilder(table, flags);
    builder.addInteger(columnInfo.pointStartColKey, realmObjectSource.realmGet$pointStart());
    builder.addInteger(columnInfo.startLocationUpdatesColKey, realmObjectSource.realmGet$startLocationUpdates());

    RealmList<RecognitionDataPoint> dataPointsList = realmObjectSource.realmGet$dataPoints();
    // Each point reuses a cached managed copy or goes through copyOrUpdate with update forced to
    // true, so existing points are updated rather than duplicated.
    if (dataPointsList != null) {
      RealmList<RecognitionDataPoint> dataPointsManagedCopy = new RealmList<RecognitionDataPoint>();
      for (int i = 0; i < dataPointsList.size(); i++) {
        RecognitionDataPoint dataPointsItem = dataPointsList.get(i);
        RecognitionDataPoint cachedason = (RecognitionDataPoint) cache.get(dataPointsItem);
        if (cachedason != null) {
          dataPointsManagedCopy.add(cachedason);
        } else {
          dataPointsManagedCopy.add(com_brireto_realm_RecognitionDataPointRealmProxy.copyOrUpdate(realm, (com_brireto_realm_RecognitionDataPointRealmProxy.RecognitionDataPointColumnInfo) realm.getSchema().getColumnInfo(RecognitionDataPoint.class), dataPointsItem, true, cache, flags));
        }
      }
      builder.addObjectList(columnInfo.dataPointsColKey, dataPointsManagedCopy);
    } else {
      // A null source list is written as an empty list, so the stored links are cleared.
      builder.addObjectList(columnInfo.dataPointsColKey, new RealmList<RecognitionDataPoint>());
    }
    builder.addInteger(columnInfo.pointEndColKey, realmObjectSource.realmGet$pointEnd());
    builder.addInteger(columnInfo.endLocationUpdatesColKey, realmObjectSource.realmGet$endLocationUpdates());
    // Nothing is written before this call; the builder then applies all collected values to the
    // existing object at once.
    builder.updateExistingObject();
    return realmObject;
  }

  @Override
  public String toString() {
    // An invalid object, such as a deleted one or one whose Realm is closed, prints a fixed text
    // instead of reading its row.
    if (!RealmObject.isValid(this)) {
      return "Invalid object";
    }
    StringBuilder stringBuilder = new StringBuilder("RecognitionData = proxy[");
    stringBuilder.append("{pointStart:");
    stringBuilder.append(realmGet$pointStart());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{startLocationUpdates:");
    stringBuilder.append(realmGet$startLocationUpdates());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{dataPoints:");
    // Lists show only their size. Example output: RecognitionData =
    // proxy[{pointStart:1},{startLocationUpdates:0},{dataPoints:RealmList<RecognitionDataPoint>[2]},{pointEnd:5},{endLocationUpdates:0}].
    stringBuilder.append("RealmList<RecognitionDataPoint>[").append(realmGet$dataPoints().size()).append("]");
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{pointEnd:");
    stringBuilder.append(realmGet$pointEnd());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{endLocationUpdates:");
    stringBuilder.append(realmGet$endLocationUpdates());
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
    // The hash uses file path, table name and row key, all of which equals also compares, so two
    // proxies that are equal hash alike.
    String realmName = proxyState.getRealm$realm().getPath();
    String tableName = proxyState.getRow$realm().getTable().getName();
    long rowIndex = proxyState.getRow$realm().getObjectKey();

    int result = 17;
    result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
    result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
    // Folds the 64-bit key into an int. Example: key 5 gives 5, and key 2^32 gives 2^32 ^ 1, which
    // casts to 1.
    result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only the exact same proxy class can compare equal, so an unmanaged RecognitionData never
    // equals a proxy.
    if (o == null || getClass() != o.getClass()) return false;

    com_brireto_realm_RecognitionDataRealmProxy aRecognitionData = (com_brireto_realm_RecognitionDataRealmProxy)o;

    final BaseRealm realm = proxyState.getRealm$realm();
    final BaseRealm otherRealm = aRecognitionData.proxyState.getRealm$realm();
    String path = realm.getPath();
    String otherPath = otherRealm.getPath();
    if (path == null ? otherPath != null : !path.equals(otherPath)) return false;
    // Proxies of the same row still differ if one is frozen and the other live, or if their Realms
    // are at different versions.
    if (realm.isFrozen() != otherRealm.isFrozen()) return false;
    if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
      return false;
    }

    String tableName = proxyState.getRow$realm().getTable().getName();
    String otherTableName = aRecognitionData.proxyState.getRow$realm().getTable().getName();
    if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

    // With file, frozen state, version and table already matching, the row key decides.
    if (proxyState.getRow$realm().getObjectKey() != aRecognitionData.proxyState.getRow$realm().getObjectKey()) return false;

    return true;
  }

}
