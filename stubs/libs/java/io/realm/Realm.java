// Stand-in for Realm for running under Robolectric (in-memory), not the real library.
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

/**
 * In-memory Realm: one store (class -> list of objects) per configuration path, shared by all
 * threads, and one reference-counted instance per thread. Stored objects are handed out as they
 * are, so setters inside a transaction change the store; cancelTransaction restores the store as
 * it was at beginTransaction.
 */
public class Realm {

    static File defaultDirectory;
    private static RealmConfiguration defaultConfiguration;

    /**
     * Stores by configuration path, and open instances by path + thread; both guarded by instances.
     */
    private static final Map<String, Store> stores = new HashMap<>();
    private static final Map<String, Realm> instances = new HashMap<>();

    private final RealmConfiguration configuration;
    private final Store store;
    private final String key;
    private int referenceCount;

    /**
     * State at beginTransaction: the table lists and a detached copy of every stored object. Null
     * when no transaction is open.
     */
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, RealmObject> savedImages;

    private Realm(RealmConfiguration configuration, Store store, String key) {
        this.configuration = configuration;
        this.store = store;
        this.key = key;
    }

    /**
     * Records the files directory; the default configuration places its store there.
     */
    public static synchronized void init(Context context) {
        defaultDirectory = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * Counts open references over all threads for the configuration's path.
     */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        int count = 0;
        synchronized (instances) {
            for (Realm realm : instances.values()) {
                if (realm.configuration.path.equals(configuration.path))
                    count += realm.referenceCount;
            }
        }
        return count;
    }

    /**
     * Returns this thread's instance for the default configuration, opening it if needed; each
     * call must be matched by close().
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        String key = configuration.path + "#" + Thread.currentThread().getId();

        synchronized (instances) {
            Realm realm = instances.get(key);
            if (realm == null) {
                Store store = stores.get(configuration.path);
                if (store == null) {
                    store = new Store();
                    stores.put(configuration.path, store);
                }
                realm = new Realm(configuration, store, key);
                instances.put(key, realm);
            }
            realm.referenceCount++;
            return realm;
        }
    }

    public void close() {
        synchronized (instances) {
            referenceCount--;
            if (referenceCount == 0)
                instances.remove(key);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz, null);
    }

    public void beginTransaction() {
        if (savedTables != null)
            throw new IllegalStateException("The Realm is already in a write transaction.");

        synchronized (store) {
            savedTables = new HashMap<>();
            savedImages = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : store.tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmObject object : entry.getValue())
                    savedImages.put(object, copyObject(object));
            }
        }
    }

    public void commitTransaction() {
        checkInTransaction();

        synchronized (store) {
            savedTables = null;
            savedImages = null;
            store.version++;
        }
    }

    /**
     * Puts back the tables and every saved object's fields as they were at beginTransaction.
     */
    public void cancelTransaction() {
        checkInTransaction();

        synchronized (store) {
            for (List<RealmObject> table : store.tables.values()) {
                for (RealmObject object : table)
                    object.realmStore = null;
            }
            store.tables.clear();
            store.tables.putAll(savedTables);

            for (Map.Entry<RealmObject, RealmObject> entry : savedImages.entrySet()) {
                copyFields(entry.getValue(), entry.getKey());
                entry.getKey().realmStore = store;
            }

            savedTables = null;
            savedImages = null;
            store.version++;
        }
    }

    private void checkInTransaction() {
        if (savedTables == null)
            throw new IllegalStateException("Not in a write transaction.");
    }

    /**
     * Removes every stored object of the class.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (store) {
            List<RealmObject> table = store.table(clazz);
            for (RealmObject object : table)
                object.realmStore = null;
            table.clear();
            store.version++;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = newInstance(clazz);
        store.add(object);
        return object;
    }

    /**
     * Creates a stored object with its @PrimaryKey field set; a key already stored throws.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = newInstance(clazz);
        Field primaryKey = primaryKeyField(clazz);
        try {
            primaryKey.set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        synchronized (store) {
            checkPrimaryKeyFree(object);
            store.add(object);
        }
        return object;
    }

    /**
     * A managed object is returned as it is; an unmanaged one is stored as a deep copy, and the
     * copy is returned. A primary key already stored throws, as copyToRealm does in Realm.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object.realmStore == store)
            return object;

        E copy = copyObject(object);
        synchronized (store) {
            checkPrimaryKeyFree(copy);
            store.add(copy);
        }
        return copy;
    }

    /**
     * Returns a detached deep copy; changing it does not touch the store.
     */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        synchronized (store) {
            return copyObject(realmObject);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        synchronized (store) {
            for (E object : realmObjects)
                copies.add(copyObject(object));
        }
        return copies;
    }

    private void checkPrimaryKeyFree(RealmObject object) {
        Field primaryKey = primaryKeyField(object.getClass());
        if (primaryKey == null)
            return;

        Object value = readField(object, primaryKey);
        for (RealmObject stored : store.table(object.getClass())) {
            if (value != null && value.equals(readField(stored, primaryKey)))
                throw new IllegalArgumentException("Primary key value already exists: " + value);
        }
    }

    /**
     * Tables of one configuration path. Changes raise version, which makes results re-run.
     */
    static class Store {

        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        int version;

        synchronized List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized void add(RealmObject object) {
            table(object.getClass()).add(object);
            object.realmStore = this;
            version++;
        }

        synchronized void remove(RealmObject object) {
            List<RealmObject> table = table(object.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
            object.realmStore = null;
            version++;
        }
    }

    // Reflection over entity fields (private fields of the class and its supers below RealmObject).

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name))
                return field;
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object readField(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class))
                return field;
        }
        return null;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deep copy: linked objects and lists are copied too; back-link fields keep the constructor's
     * value.
     */
    @SuppressWarnings("unchecked")
    private static <E> E copyObject(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(LinkingObjects.class))
                continue;
            try {
                field.set(copy, copyValue(field.get(object)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof RealmObject)
            return copyObject(value);

        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value)
                list.add(copyValue(item));
            return list;
        }

        return value;
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : fields(from.getClass())) {
            if (field.isAnnotationPresent(LinkingObjects.class))
                continue;
            try {
                field.set(to, field.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
