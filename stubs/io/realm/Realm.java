// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A handle on the in-memory store of its configuration name. Opening with a higher schema version
 * than the stored one runs the configuration's migration; a lower one is refused.
 */
public class Realm extends BaseRealm {

    private static RealmConfiguration defaultConfiguration;

    private Realm(RealmConfiguration configuration, Store store) {
        super(configuration, store);
    }

    /**
     * Replaces the default configuration whenever the files folder differs from the one stored at
     * the last call. Realm instead sets up only on its first init and leaves later calls without
     * effect.
     */
    public static synchronized void init(Context context) {
        String directory = context.getFilesDir().getAbsolutePath();
        if (defaultConfiguration == null || !directory.equals(RealmConfiguration.directory)) {
            RealmConfiguration.directory = directory;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Builds a new handle on every call and never checks the calling thread. Realm instead returns
     * the thread's cached instance with a reference count, and throws IllegalStateException when
     * an instance is used from another thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration, Store.open(configuration, false));
    }

    // Drops the stored data, schema and version of the configuration's name.
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return Store.delete(configuration);
    }

    /**
     * Nothing here checks whether this handle was closed, while Realm throws IllegalStateException
     * when a closed instance is used.
     */
    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        store.register(clazz);
        return new RealmQuery<>(store, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    // Runs on the calling thread, then calls onSuccess or onError.
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        try {
            executeTransaction(transaction);
        } catch (Throwable e) {
            if (onError == null) throw new RealmException("Async transaction failed", e);
            onError.onError(e);
            return;
        }
        if (onSuccess != null) onSuccess.onSuccess();
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object != null && Store.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copy(object, true);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        store.checkInWrite();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel object : objects) {
            store.copyIn(object, false, done);
        }
    }

    // Objects without a primary key are inserted as new ones.
    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        store.checkInWrite();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel object : objects) {
            store.copyIn(object, true, done);
        }
    }

    public void insertOrUpdate(RealmModel object) {
        copy(object, true);
    }

    private <E extends RealmModel> E copy(E object, boolean update) {
        store.checkInWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) store.copyIn(object, update, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        return copyFromRealm(realmObjects, Integer.MAX_VALUE);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects, int maxDepth) {
        checkDepth(maxDepth);
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : realmObjects) {
            copies.add((E) store.copyOut(object, 0, maxDepth, done));
        }
        return copies;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject, int maxDepth) {
        checkDepth(maxDepth);
        return (E) store.copyOut(realmObject, 0, maxDepth, new IdentityHashMap<>());
    }

    private static void checkDepth(int maxDepth) {
        if (maxDepth < 0) {
            throw new IllegalArgumentException("maxDepth must be > 0. It was: " + maxDepth);
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.delete(new ArrayList<>(store.list(clazz)));
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
