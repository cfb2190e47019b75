// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The data of one configuration name: the managed objects per class, the schema model, the schema
 * version, the write lock and the change listeners. The managed objects are the model instances
 * themselves, so a setter on a managed object changes the stored data.
 */
final class Store {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    long version;
    Map<String, RealmObjectSchema> schema = new LinkedHashMap<>();
    private final Map<Class<?>, List<Object>> objects = new LinkedHashMap<>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Snapshot before;

    private Store(long version) {
        this.version = version;
    }

    /* opening, migration, deletion */

    // A new store takes the configuration's version; a dynamic open never migrates.
    static Store open(RealmConfiguration config, boolean dynamic) {
        synchronized (STORES) {
            Store store = STORES.get(config.name);
            if (store == null) {
                store = new Store(config.schemaVersion);
                STORES.put(config.name, store);
            } else if (dynamic) {
                return store;
            } else if (store.version > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                        + " is less than last set version " + store.version + ".");
            } else if (store.version < config.schemaVersion) {
                if (config.migration == null) {
                    throw new RealmMigrationNeededException(config.name, "Migration is required from version "
                            + store.version + " to " + config.schemaVersion + ", but no migration was provided.");
                }
                store.migrate(config);
            }
            // Only the version numbers are compared, so an equal version opens even when the model
            // classes have changed, whereas Realm throws RealmMigrationNeededException for such a
            // schema mismatch.
            return store;
        }
    }

    static boolean delete(RealmConfiguration config) {
        synchronized (STORES) {
            // Drops the data even while Realm instances of this configuration are still open,
            // whereas Realm's deleteRealm throws IllegalStateException in that case.
            return STORES.remove(config.name) != null;
        }
    }

    private void migrate(RealmConfiguration config) {
        Map<String, RealmObjectSchema> saved = new LinkedHashMap<>();
        for (RealmObjectSchema s : schema.values()) {
            saved.put(s.getClassName(), new RealmObjectSchema(s));
        }
        DynamicRealm realm = new DynamicRealm(config, this);
        realm.beginTransaction();
        try {
            config.migration.migrate(realm, version, config.schemaVersion);
        } catch (Throwable e) {
            realm.cancelTransaction();
            schema = saved;
            throw e;
        }
        version = config.schemaVersion;
        realm.commitTransaction();
    }

    /* schema model of the Java model classes */

    static String className(Class<?> c) {
        RealmClass annotation = c.getAnnotation(RealmClass.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : c.getSimpleName();
    }

    synchronized void register(Class<?> c) {
        String name = className(c);
        if (schema.containsKey(name)) return;
        RealmObjectSchema s = new RealmObjectSchema(name);
        schema.put(name, s);
        for (Field f : fields(c)) {
            Class<?> type = f.getType();
            if (RealmModel.class.isAssignableFrom(type)) {
                register(type);
                s.addRealmObjectField(f.getName(), schema.get(className(type)));
            } else if (RealmList.class.isAssignableFrom(type)) {
                Class<?> element = elementType(f);
                register(element);
                s.addRealmListField(f.getName(), schema.get(className(element)));
            } else {
                // @Required and @Index are never read here, so every such field is nullable and
                // unindexed, whereas Realm rejects a null written to a @Required field.
                s.put(f.getName(), type, null, false);
                if (f.isAnnotationPresent(PrimaryKey.class)) s.primaryKey = f.getName();
            }
        }
    }

    /* reflection */

    static List<Field> fields(Class<?> c) {
        List<Field> cached = FIELDS.get(c);
        if (cached != null) return cached;
        List<Field> result = new ArrayList<>();
        // Superclass fields are collected too, whereas Realm does not support inheritance between
        // model classes.
        for (Class<?> k = c; k != null && k != Object.class && k != RealmObject.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Ignore.class)) continue;
                f.setAccessible(true);
                result.add(f);
            }
        }
        FIELDS.put(c, result);
        return result;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + className(c) + ".");
    }

    static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object newInstance(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + c.getName() + " (a no-arg constructor is needed)", e);
        }
    }

    /* data */

    synchronized List<Object> list(Class<?> c) {
        List<Object> list = objects.get(c);
        if (list == null) {
            list = new ArrayList<>();
            objects.put(c, list);
        }
        return list;
    }

    synchronized boolean holds(Object o) {
        return managed.contains(o);
    }

    boolean isWriting() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // Stores a copy of src (or updates the stored object with the same primary key) and returns the managed object.
    synchronized Object copyIn(Object src, boolean update, Map<Object, Object> done) {
        if (src == null || managed.contains(src)) return src;
        Object target = done.get(src);
        if (target != null) return target;
        Class<?> c = src.getClass();
        register(c);
        Field key = primaryKey(c);
        // When update is set and the class has no primary key, this just stores a new copy,
        // whereas Realm's copyToRealmOrUpdate throws IllegalArgumentException for a class without
        // a primary key.
        if (key != null) {
            Object keyValue = read(key, src);
            for (Object o : list(c)) {
                if (Objects.equals(read(key, o), keyValue)) target = o;
            }
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Value already exists: " + keyValue);
            }
        }
        boolean fresh = target == null;
        if (fresh) target = newInstance(c);
        done.put(src, target);
        for (Field f : fields(c)) {
            Object value = read(f, src);
            Object old = read(f, target);
            if (value instanceof RealmList || (value == null && RealmList.class.isAssignableFrom(f.getType()))) {
                // as in Realm, a managed object's list is never null: a null list is stored empty
                RealmList copy = new RealmList();
                for (Object e : value == null ? new RealmList<>() : (RealmList<?>) value) {
                    copy.add(e instanceof RealmModel ? copyIn(e, update, done) : e);
                }
                if (old instanceof RealmList) {
                    // a managed object keeps its list; a fresh one keeps the list its constructor made
                    ((RealmList) old).clear();
                    ((RealmList) old).addAll(copy);
                    ((RealmList) old).store = this;
                    continue;
                }
                copy.store = this;
                value = copy;
            } else if (value instanceof RealmModel) {
                value = copyIn(value, update, done);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            write(f, target, value);
        }
        if (fresh) {
            list(c).add(target);
            managed.add(target);
            if (target instanceof RealmObject) ((RealmObject) target).store = this;
        }
        return target;
    }

    // A detached deep copy; links deeper than maxDepth are left null.
    synchronized Object copyOut(Object src, int depth, int maxDepth, Map<Object, Object> done) {
        // A negative maxDepth is not rejected and gives a copy with every link null, whereas
        // Realm's copyFromRealm throws IllegalArgumentException when maxDepth is below zero.
        if (src == null) return null;
        if (depth == 0 && !managed.contains(src)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        Object target = done.get(src);
        if (target != null) return target;
        target = newInstance(src.getClass());
        done.put(src, target);
        for (Field f : fields(src.getClass())) {
            Object value = read(f, src);
            if (value instanceof RealmList) {
                if (depth >= maxDepth) {
                    value = null;
                } else {
                    RealmList copy = new RealmList();
                    for (Object e : (RealmList<?>) value) {
                        copy.add(e instanceof RealmModel ? copyOut(e, depth + 1, maxDepth, done) : e);
                    }
                    value = copy;
                }
            } else if (value instanceof RealmModel) {
                value = depth >= maxDepth ? null : copyOut(value, depth + 1, maxDepth, done);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            write(f, target, value);
        }
        return target;
    }

    // Deletes the objects and removes every link and list entry that points at them.
    synchronized void delete(Collection<?> gone) {
        checkInWrite();
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : gone) {
            if (managed.contains(o)) set.add(o);
        }
        if (set.isEmpty()) return;
        for (List<Object> list : objects.values()) {
            list.removeIf(set::contains);
        }
        managed.removeAll(set);
        for (Object o : managed) {
            for (Field f : fields(o.getClass())) {
                Object value = read(f, o);
                if (value instanceof RealmList) {
                    ((RealmList<?>) value).removeIf(set::contains);
                } else if (value != null && set.contains(value)) {
                    write(f, o, null);
                }
            }
        }
    }

    synchronized void deleteAll() {
        checkInWrite();
        objects.clear();
        managed.clear();
    }

    /* transactions and notifications */

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (this) {
            before = new Snapshot();
        }
    }

    void commit() {
        checkInWrite();
        Set<Object> changed;
        synchronized (this) {
            changed = before.changes();
            before = null;
        }
        writeLock.unlock();
        // one commit's listeners at a time, so each subscriber gets its emissions one after another
        synchronized (listeners) {
            for (Listener l : listeners) {
                // Listeners run synchronously on the committing thread as soon as the commit ends,
                // whereas Realm delivers change notifications later, on the looper thread of each
                // listening Realm.
                if (changed.contains(l.target)) l.action.run();
            }
        }
    }

    void cancel() {
        checkInWrite();
        synchronized (this) {
            before.restore();
            before = null;
        }
        writeLock.unlock();
    }

    // target is a model class (runs after a commit that changed objects of that class) or a managed object.
    Listener listen(Object target, Runnable action) {
        Listener l = new Listener(target, action);
        listeners.add(l);
        return l;
    }

    void unlisten(Listener l) {
        listeners.remove(l);
    }

    static final class Listener {
        final Object target;
        final Runnable action;

        Listener(Object target, Runnable action) {
            this.target = target;
            this.action = action;
        }
    }

    // The state at the start of a write transaction: class lists and every field value of every managed object.
    private final class Snapshot {
        final Map<Class<?>, List<Object>> lists = new HashMap<>();
        final Map<Object, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, List<Object>> e : objects.entrySet()) {
                lists.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            for (Object o : managed) {
                List<Field> fs = fields(o.getClass());
                Object[] saved = new Object[fs.size()];
                for (int i = 0; i < saved.length; i++) {
                    Object value = read(fs.get(i), o);
                    saved[i] = value instanceof RealmList ? new SavedList((RealmList<?>) value) : value;
                }
                values.put(o, saved);
            }
        }

        // The changed classes and objects (identity set).
        Set<Object> changes() {
            Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<Class<?>> classes = new HashSet<>(lists.keySet());
            classes.addAll(objects.keySet());
            for (Class<?> c : classes) {
                List<Object> was = lists.getOrDefault(c, Collections.emptyList());
                List<Object> now = objects.getOrDefault(c, Collections.emptyList());
                if (!sameElements(was, now)) changed.add(c);
                for (Object o : was) {
                    if (!managed.contains(o)) changed.add(o);
                }
            }
            for (Object o : managed) {
                Object[] saved = values.get(o);
                if (saved == null) continue;
                List<Field> fs = fields(o.getClass());
                for (int i = 0; i < saved.length; i++) {
                    if (differs(saved[i], read(fs.get(i), o))) {
                        changed.add(o);
                        changed.add(o.getClass());
                        break;
                    }
                }
            }
            return changed;
        }

        void restore() {
            objects.clear();
            managed.clear();
            for (Map.Entry<Class<?>, List<Object>> e : lists.entrySet()) {
                objects.put(e.getKey(), new ArrayList<>(e.getValue()));
                managed.addAll(e.getValue());
            }
            for (Map.Entry<Object, Object[]> e : values.entrySet()) {
                List<Field> fs = fields(e.getKey().getClass());
                for (int i = 0; i < fs.size(); i++) {
                    Object saved = e.getValue()[i];
                    if (saved instanceof SavedList) {
                        SavedList s = (SavedList) saved;
                        s.list.clear();
                        s.list.addAll(s.elements);
                        saved = s.list;
                    }
                    write(fs.get(i), e.getKey(), saved);
                }
            }
        }
    }

    private static final class SavedList {
        final RealmList list;
        final List<Object> elements;

        SavedList(RealmList<?> list) {
            this.list = list;
            this.elements = new ArrayList<>(list);
        }
    }

    private static boolean differs(Object saved, Object now) {
        if (saved instanceof SavedList) {
            SavedList s = (SavedList) saved;
            return s.list != now || !sameElements(s.elements, s.list);
        }
        if (saved instanceof RealmModel) return saved != now;
        return !Objects.deepEquals(saved, now);
    }

    private static boolean sameElements(List<?> a, List<?> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) return false;
        }
        return true;
    }
}
