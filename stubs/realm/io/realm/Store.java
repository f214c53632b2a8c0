// Stands in for Realm's native storage core: every object of one configuration, kept in memory and
// shared by all Realm instances and threads. A managed object is the stored instance itself; fields
// are read and written by reflection (static, transient, final and @Ignore fields are not stored).
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    private static final Map<String, Store> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final List<Realm> realms = new CopyOnWriteArrayList<>();
    long version;
    private final File file;

    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final Set<Object> managed = identitySet();
    private final Set<Object> deleted = identitySet();

    // State at beginTransaction, put back by cancelTransaction.
    private Map<Class<?>, List<Object>> savedTables;
    private Map<Object, Object[]> savedValues;
    private Map<List<Object>, Object[]> savedLists;

    private Store(File file) {
        this.file = file;
    }

    static Store get(String path) {
        return STORES.computeIfAbsent(path, p -> {
            File file = new File(p);
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException ignored) {
            }
            return new Store(file);
        });
    }

    // A new process starts with empty stores.
    static void reset() {
        STORES.clear();
    }

    static Store owner(Object object) {
        for (Store store : STORES.values()) {
            synchronized (store) {
                if (store.managed.contains(object)) return store;
            }
        }
        return null;
    }

    static boolean wasDeleted(Object object) {
        for (Store store : STORES.values()) {
            synchronized (store) {
                if (store.deleted.contains(object)) return true;
            }
        }
        return false;
    }

    static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    // ---- model classes

    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m)
                            || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return out;
        });
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static boolean isList(Field f) {
        return RealmList.class.isAssignableFrom(f.getType());
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage(), e);
        }
    }

    static void write(Field f, Object o, Object value) {
        // A null for a primitive field is silently skipped here; Realm throws
        // IllegalArgumentException when a required field is set to null.
        if (value == null && f.getType().isPrimitive()) return;
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.getMessage(), e);
        }
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + type.getName(), e);
        }
    }

    // Follows a field path such as "category_obj.id"; a missing link gives null.
    static Object valueAt(Object o, String path) {
        for (String name : path.split("\\.")) {
            if (o == null) return null;
            o = read(field(o.getClass(), name), o);
        }
        return o;
    }

    // Numbers compare by value whatever their boxed type; null sorts first.
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    private static boolean integral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    static Object convert(Object v, Class<?> t) {
        if (v == null || t.isInstance(v)) return v;
        if (t == String.class) return String.valueOf(v);
        if (t == boolean.class || t == Boolean.class) return v instanceof Boolean ? v : Boolean.valueOf(String.valueOf(v));
        Number n = v instanceof Number ? (Number) v : new BigDecimal(String.valueOf(v));
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        return v;
    }

    // ---- transactions

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void begin() {
        writeLock.lock();
        synchronized (this) {
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            savedLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            for (Object o : managed) {
                List<Field> fs = fields(o.getClass());
                Object[] values = new Object[fs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = read(fs.get(i), o);
                    if (values[i] instanceof RealmList) savedLists.put(list(values[i]), list(values[i]).toArray());
                }
                savedValues.put(o, values);
            }
        }
    }

    void commit() {
        synchronized (this) {
            adoptUnmanaged();
            save();
            savedTables = null;
            savedValues = null;
            savedLists = null;
            version++;
        }
        writeLock.unlock();
    }

    void cancel() {
        synchronized (this) {
            Set<Object> created = identitySet();
            created.addAll(managed);
            tables.clear();
            managed.clear();
            for (Map.Entry<Class<?>, List<Object>> e : savedTables.entrySet()) {
                tables.put(e.getKey(), e.getValue());
                managed.addAll(e.getValue());
            }
            created.removeAll(managed);
            deleted.addAll(created);
            deleted.removeAll(managed);
            for (Map.Entry<Object, Object[]> e : savedValues.entrySet()) {
                List<Field> fs = fields(e.getKey().getClass());
                for (int i = 0; i < fs.size(); i++) write(fs.get(i), e.getKey(), e.getValue()[i]);
            }
            for (Map.Entry<List<Object>, Object[]> e : savedLists.entrySet()) {
                e.getKey().clear();
                e.getKey().addAll(Arrays.asList(e.getValue()));
            }
            savedTables = null;
            savedValues = null;
            savedLists = null;
            version++;
        }
        writeLock.unlock();
    }

    // Unmanaged objects that were set on managed links or added to managed lists are stored now,
    // upserted by primary key; links to deleted objects are dropped.
    private void adoptUnmanaged() {
        // Realm copies such an object into the store the moment it is set on a link or added to a
        // list, so its getter then returns the managed copy; here the unmanaged instance stays in
        // place until commit.
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Object o : new ArrayList<>(managed)) {
            for (Field f : fields(o.getClass())) {
                Object v = read(f, o);
                if (isList(f)) {
                    if (v == null) {
                        write(f, o, new RealmList<>());
                        continue;
                    }
                    for (ListIterator<Object> it = list(v).listIterator(); it.hasNext(); ) {
                        Object e = it.next();
                        if (!(e instanceof RealmModel) || managed.contains(e)) continue;
                        if (deleted.contains(e)) it.remove();
                        else it.set(copy(e, true, done));
                    }
                } else if (v instanceof RealmModel && !managed.contains(v)) {
                    write(f, o, deleted.contains(v) ? null : copy(v, true, done));
                }
            }
        }
    }

    // Every object goes to the configuration's file as plain text, a line per object under its
    // class, so that a copy of the file carries the data; nothing reads it back.
    private void save() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            out.append(e.getKey().getSimpleName()).append('\n');
            for (Object o : e.getValue()) {
                for (Field f : fields(e.getKey())) out.append(' ').append(f.getName()).append('=').append(text(read(f, o)));
                out.append('\n');
            }
        }
        try {
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RealmException(e.getMessage(), e);
        }
    }

    // Strings quoted, lists in brackets, a linked object as Class#primaryKey (Class@line in its
    // class when it has no primary key).
    private String text(Object v) {
        if (v instanceof RealmList) {
            List<String> items = new ArrayList<>();
            for (Object e : list(v)) items.add(text(e));
            return items.toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        if (!(v instanceof RealmModel)) return String.valueOf(v);
        Field pk = primaryKey(v.getClass());
        return v.getClass().getSimpleName() + (pk == null ? "@" + table(v.getClass()).indexOf(v) : "#" + text(read(pk, v)));
    }

    // ---- reading and writing objects

    synchronized List<Object> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    synchronized Object findByKey(Class<?> type, Object key) {
        Field pk = primaryKey(type);
        for (Object o : table(type)) {
            if (same(read(pk, o), key)) return o;
        }
        return null;
    }

    private void add(Object o) {
        for (Field f : fields(o.getClass())) {
            if (isList(f) && read(f, o) == null) write(f, o, new RealmList<>());
        }
        table(o.getClass()).add(o);
        managed.add(o);
        version++;
    }

    synchronized <E> E create(Class<E> type, Object key, boolean withKey) {
        Field pk = primaryKey(type);
        if (withKey != (pk != null)) {
            throw new RealmException(type.getSimpleName() + (pk == null
                    ? " has no primary key" : " has a primary key, use createObject(Class, Object)"));
        }
        E o = newInstance(type);
        if (pk != null) {
            // This and the other duplicate-key checks throw plain RealmException; Realm throws its
            // subclass RealmPrimaryKeyConstraintException.
            if (findByKey(type, key) != null) throw new RealmException("Primary key value already exists: " + key);
            write(pk, o, convert(key, pk.getType()));
        }
        add(o);
        return o;
    }

    // Deep copy into the store; with update, objects with an existing primary key are overwritten.
    synchronized Object copy(Object obj, boolean update, Map<Object, Object> done) {
        if (obj == null || managed.contains(obj)) return obj;
        Object target = done.get(obj);
        if (target != null) return target;
        Class<?> type = obj.getClass();
        Field pk = primaryKey(type);
        if (pk != null) {
            target = findByKey(type, read(pk, obj));
            if (target != null && !update) throw new RealmException("Primary key value already exists: " + read(pk, obj));
        }
        if (target == null) {
            target = newInstance(type);
            if (pk != null) write(pk, target, read(pk, obj));
            add(target);
        }
        done.put(obj, target);
        for (Field f : fields(type)) {
            if (f == pk) continue;
            Object v = read(f, obj);
            if (isList(f)) {
                List<Object> items = new ArrayList<>();
                if (v != null) {
                    for (Object e : list(v)) items.add(e instanceof RealmModel ? copy(e, update, done) : e);
                }
                List<Object> own = ownList(f, target);
                own.clear();
                own.addAll(items);
            } else {
                write(f, target, v instanceof RealmModel ? copy(v, update, done) : v);
            }
        }
        version++;
        return target;
    }

    // Deep copy out of the store, detached from it.
    synchronized Object detach(Object obj, Map<Object, Object> done) {
        if (obj == null) return null;
        Object copy = done.get(obj);
        if (copy != null) return copy;
        copy = newInstance(obj.getClass());
        done.put(obj, copy);
        for (Field f : fields(obj.getClass())) {
            Object v = read(f, obj);
            if (v instanceof RealmList) {
                RealmList<Object> items = new RealmList<>();
                for (Object e : list(v)) items.add(e instanceof RealmModel ? detach(e, done) : e);
                v = items;
            } else if (v instanceof RealmModel) {
                v = detach(v, done);
            }
            write(f, copy, v);
        }
        return copy;
    }

    // Keys are Java field names; nested objects and arrays of objects are upserted the same way.
    synchronized Object fromJson(Class<?> type, JSONObject json, boolean update) throws JSONException {
        Field pk = primaryKey(type);
        Object target = null;
        if (pk != null) {
            if (!json.has(pk.getName())) {
                throw new IllegalArgumentException("JSON object has no primary key field '" + pk.getName() + "'");
            }
            Object key = convert(json.get(pk.getName()), pk.getType());
            target = findByKey(type, key);
            if (target != null && !update) throw new RealmException("Primary key value already exists: " + key);
            if (target == null) target = create(type, key, true);
        } else {
            target = create(type, null, false);
        }
        for (Field f : fields(type)) {
            if (f == pk || !json.has(f.getName())) continue;
            Object v = json.isNull(f.getName()) ? null : json.get(f.getName());
            if (isList(f)) {
                List<Object> own = ownList(f, target);
                own.clear();
                Class<?> element = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                JSONArray array = (JSONArray) v;
                for (int i = 0; array != null && i < array.length(); i++) {
                    own.add(fromJson(element, array.getJSONObject(i), update));
                }
            } else if (RealmModel.class.isAssignableFrom(f.getType())) {
                write(f, target, v == null ? null : fromJson(f.getType(), (JSONObject) v, update));
            } else {
                write(f, target, convert(v, f.getType()));
            }
        }
        version++;
        return target;
    }

    synchronized void delete(Collection<?> objects) {
        Set<Object> gone = identitySet();
        for (Object o : objects) {
            if (managed.contains(o)) gone.add(o);
        }
        if (gone.isEmpty()) return;
        for (List<Object> table : tables.values()) table.removeIf(gone::contains);
        managed.removeAll(gone);
        deleted.addAll(gone);
        // Links to deleted objects become null and lists drop them.
        for (Object o : managed) {
            for (Field f : fields(o.getClass())) {
                Object v = read(f, o);
                if (v instanceof RealmList) list(v).removeIf(gone::contains);
                else if (v != null && gone.contains(v)) write(f, o, null);
            }
        }
        version++;
    }

    synchronized void deleteAll() {
        delete(new ArrayList<>(managed));
    }

    private static List<Object> ownList(Field f, Object target) {
        if (read(f, target) == null) write(f, target, new RealmList<>());
        return list(read(f, target));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object v) {
        return (List<Object>) v;
    }
}
