// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import java.io.Closeable;

abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final Store store;
    private volatile boolean closed;

    BaseRealm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    // Blocks while another thread is writing to the same store.
    public void beginTransaction() {
        store.begin();
    }

    // Listeners of the changed classes and objects run on this thread after the commit.
    public void commitTransaction() {
        store.commit();
    }

    // Restores every object, list and link to its state at beginTransaction.
    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.isWriting();
    }

    // Only marks the instance; the data stays in memory until deleteRealm.
    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
