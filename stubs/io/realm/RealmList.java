// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import io.realm.internal.ManagableObject;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E extends RealmModel> extends ArrayList<E> implements ManagableObject {

    transient Store store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    @Override
    public boolean isManaged() {
        return store != null;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
