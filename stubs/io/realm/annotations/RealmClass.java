// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    // The class name in the schema; the simple Java name when empty.
    String name() default "";
}
