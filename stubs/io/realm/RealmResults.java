// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import rx.Emitter;
import rx.Observable;

public class RealmResults<E extends RealmModel> extends OrderedRealmCollectionImpl<E> {

    private final RealmQuery<E> query;
    private final String[] fieldNames;
    private final Sort[] sortOrders;

    RealmResults(RealmQuery<E> query, String[] fieldNames, Sort[] sortOrders) {
        super(query.store(), query.run(fieldNames, sortOrders));
        this.query = query;
        this.fieldNames = fieldNames;
        this.sortOrders = sortOrders;
    }

    public boolean isLoaded() {
        return true;
    }

    // Emits these results at subscribe, then the query run again after every commit that changed
    // objects of the queried class (on the committing thread). Never completes.
    public Observable<RealmResults<E>> asObservable() {
        return Observable.create(emitter -> {
            emitter.onNext(this);
            Store.Listener listener = store.listen(query.type(),
                    () -> emitter.onNext(new RealmResults<>(query, fieldNames, sortOrders)));
            emitter.setCancellation(() -> store.unlisten(listener));
        }, Emitter.BackpressureMode.LATEST);
    }
}
