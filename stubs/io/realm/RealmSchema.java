// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

public class RealmSchema {
    private final Store store;

    RealmSchema(Store store) {
        this.store = store;
    }

    // null when the class is not in the schema
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schema.get(className);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schema.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema schema = new RealmObjectSchema(className);
            store.schema.put(className, schema);
            return schema;
        }
    }

    @Override
    public String toString() {
        synchronized (store) {
            return store.schema.values().toString();
        }
    }
}
