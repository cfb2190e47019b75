// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
