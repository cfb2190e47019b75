// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One class of the schema model: field name -> type, or link target for object and list links.
 */
public class RealmObjectSchema {

    private static final Set<Class<?>> SUPPORTED = new HashSet<>(Arrays.asList(
            String.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            byte.class, Byte.class, boolean.class, Boolean.class, float.class, Float.class,
            double.class, Double.class, byte[].class, Date.class));

    private final String className;
    private final Map<String, Spec> fields;
    String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
        this.fields = new LinkedHashMap<>();
    }

    RealmObjectSchema(RealmObjectSchema other) {
        this.className = other.className;
        this.fields = new LinkedHashMap<>(other.fields);
        this.primaryKey = other.primaryKey;
    }

    String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (!SUPPORTED.contains(fieldType)) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        put(fieldName, fieldType, null, false);
        // Only PRIMARY_KEY is acted on; INDEXED and REQUIRED are ignored. Realm instead adds a
        // search index or makes the field non-nullable.
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                if (primaryKey != null) {
                    throw new IllegalStateException(className + " already has a primary key: " + primaryKey);
                }
                primaryKey = fieldName;
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        put(fieldName, null, objectSchema.className, false);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        put(fieldName, null, objectSchema.className, true);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        checkExists(fieldName);
        fields.remove(fieldName);
        if (fieldName.equals(primaryKey)) primaryKey = null;
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        checkExists(currentFieldName);
        if (fields.containsKey(newFieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newFieldName);
        }
        Map<String, Spec> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, Spec> e : fields.entrySet()) {
            renamed.put(e.getKey().equals(currentFieldName) ? newFieldName : e.getKey(), e.getValue());
        }
        fields.clear();
        fields.putAll(renamed);
        if (currentFieldName.equals(primaryKey)) primaryKey = newFieldName;
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    /**
     * Accepts any field name. Realm's schema throws IllegalArgumentException for a null or empty
     * name.
     */
    void put(String fieldName, Class<?> type, String linkTarget, boolean list) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, new Spec(type, linkTarget, list));
    }

    private void checkExists(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalStateException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
    }

    @Override
    public String toString() {
        return className + fields + (primaryKey != null ? " primaryKey=" + primaryKey : "");
    }

    private static final class Spec {
        final Class<?> type;
        final String linkTarget;
        final boolean list;

        Spec(Class<?> type, String linkTarget, boolean list) {
            this.type = type;
            this.linkTarget = linkTarget;
            this.list = list;
        }

        @Override
        public String toString() {
            return list ? "RealmList<" + linkTarget + ">" : linkTarget != null ? linkTarget : type.getSimpleName();
        }
    }
}
