// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import io.realm.internal.ManagableObject;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The objects found by a query. Objects deleted later drop out of it; iteration runs over a
 * snapshot, so deleting or changing objects while iterating is safe.
 */
public abstract class OrderedRealmCollectionImpl<E extends RealmModel> extends AbstractList<E> implements ManagableObject {

    final Store store;
    private final List<E> items;

    OrderedRealmCollectionImpl(Store store, List<E> items) {
        this.store = store;
        this.items = items;
    }

    // the found objects that are still stored
    private List<E> items() {
        synchronized (store) {
            items.removeIf(o -> !store.holds(o));
            return items;
        }
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(items()).iterator();
    }

    public E first() {
        List<E> list = items();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> list = new ArrayList<>(items());
        store.delete(list);
        return !list.isEmpty();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
