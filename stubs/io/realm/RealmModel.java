// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

public interface RealmModel {
}
