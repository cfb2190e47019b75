// In-memory stand-in for Realm Java 3's API (the native core does not load on a desktop JVM).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Conditions are ANDed; or() starts a new alternative, so a.b.or().c means (a AND b) OR c. A field
 * name may be a dotted path through links and lists ("units.id"); a list matches when any element does.
 * The async finds complete at once and their results report isLoaded().
 */
public class RealmQuery<E extends RealmModel> {

    private final Store store;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

    RealmQuery(Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, Long.class, v -> sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, Long.class, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return add(fieldName, String.class, set::contains);
    }

    /**
     * An or() with no condition after it, or before it, leaves an empty alternative, and matches
     * then accepts every object in this stub. Realm instead rejects such a query when it runs,
     * reporting the missing side of the OR.
     */
    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public long count() {
        return run(null, null).size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String fieldName : fieldNames) {
            path(fieldName);
        }
        return new RealmResults<>(this, fieldNames, sortOrders);
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return findAllSorted(fieldName, sortOrder);
    }

    public E findFirst() {
        List<E> found = run(null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    // When nothing matches, a loaded but invalid object, as Realm gives.
    public E findFirstAsync() {
        E found = findFirst();
        if (found != null) return found;
        E empty = clazz.cast(Store.newInstance(clazz));
        if (empty instanceof RealmObject) ((RealmObject) empty).store = store;
        return empty;
    }

    Store store() {
        return store;
    }

    Class<E> type() {
        return clazz;
    }

    List<E> run(String[] fieldNames, Sort[] sortOrders) {
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (Object o : store.list(clazz)) {
                if (matches(o)) found.add(clazz.cast(o));
            }
        }
        if (fieldNames != null) {
            Comparator<E> order = null;
            for (int i = 0; i < fieldNames.length; i++) {
                List<Field> path = path(fieldNames[i]);
                Comparator<E> c = (a, b) -> compare(first(a, path), first(b, path));
                if (sortOrders[i] == Sort.DESCENDING) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return found;
    }

    private boolean matches(Object o) {
        for (List<Predicate<Object>> all : alternatives) {
            boolean ok = true;
            for (Predicate<Object> p : all) {
                if (!p.test(o)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    private RealmQuery<E> add(String fieldName, Class<?> kind, Predicate<Object> test) {
        List<Field> path = path(fieldName);
        Class<?> type = path.get(path.size() - 1).getType();
        boolean ok = kind == String.class ? type == String.class
                : Arrays.asList(int.class, Integer.class, long.class, Long.class, short.class, Short.class,
                        byte.class, Byte.class).contains(type);
        if (!ok) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + kind.getSimpleName()
                    + ", expected " + type.getSimpleName() + ".");
        }
        alternatives.get(alternatives.size() - 1).add(o -> any(o, path, 0, test));
        return this;
    }

    // The fields along a dotted path, checked against the model classes.
    private List<Field> path(String fieldName) {
        List<Field> path = new ArrayList<>();
        Class<?> c = clazz;
        for (String name : fieldName.split("\\.")) {
            if (c == null) {
                throw new IllegalArgumentException("Invalid query: '" + fieldName + "' does not refer to a link field.");
            }
            Field f = Store.field(c, name);
            path.add(f);
            c = RealmList.class.isAssignableFrom(f.getType()) ? Store.elementType(f)
                    : RealmModel.class.isAssignableFrom(f.getType()) ? f.getType() : null;
        }
        return path;
    }

    private static boolean any(Object o, List<Field> path, int i, Predicate<Object> test) {
        Object value = Store.read(path.get(i), o);
        if (i == path.size() - 1) return test.test(value);
        if (value instanceof RealmList) {
            for (Object e : (RealmList<?>) value) {
                if (e != null && any(e, path, i + 1, test)) return true;
            }
            return false;
        }
        return value != null && any(value, path, i + 1, test);
    }

    private static Object first(Object o, List<Field> path) {
        for (Field f : path) {
            if (o == null) return null;
            o = Store.read(f, o);
            if (o instanceof RealmList) o = ((RealmList<?>) o).isEmpty() ? null : ((RealmList<?>) o).get(0);
        }
        return o;
    }

    private static boolean sameNumber(Object v, Integer value) {
        return v == null || value == null ? v == value : ((Number) v).longValue() == value.longValue();
    }

    // nulls first, as Realm sorts them
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number && !(a instanceof Float || a instanceof Double)) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
