// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

/**
 * Gives the schema model of a store. The migration receives one; tests can open one with
 * getInstance to set up an older schema (a new store takes the configuration's schema version).
 */
public class DynamicRealm extends BaseRealm {

    DynamicRealm(RealmConfiguration configuration, Store store) {
        super(configuration, store);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(configuration, Store.open(configuration, true));
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
