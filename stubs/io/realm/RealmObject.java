// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import io.realm.internal.ManagableObject;

import java.util.Collections;

import rx.Emitter;
import rx.Observable;

/**
 * Base of the models. A managed object is the stored instance itself; it turns invalid when deleted.
 */
public abstract class RealmObject implements RealmModel, ManagableObject {

    transient Store store;

    @Override
    public final boolean isManaged() {
        return store != null;
    }

    @Override
    public final boolean isValid() {
        return store == null || store.holds(this);
    }

    public final boolean isLoaded() {
        return true;
    }

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!isValid()) {
            throw new IllegalStateException("Object malformed: missing object in Realm.");
        }
        store.delete(Collections.singletonList(this));
    }

    // Emits this object at subscribe and again after every commit that changed or deleted it.
    public final <E extends RealmObject> Observable<E> asObservable() {
        if (store == null) {
            throw new IllegalArgumentException("Cannot create Observables from unmanaged RealmObjects");
        }
        final E self = (E) this;
        return Observable.create(emitter -> {
            emitter.onNext(self);
            Store.Listener listener = store.listen(self, () -> emitter.onNext(self));
            emitter.setCancellation(() -> store.unlisten(listener));
        }, Emitter.BackpressureMode.LATEST);
    }
}
