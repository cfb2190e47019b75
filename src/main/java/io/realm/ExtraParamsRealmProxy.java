/*
 * Binds the ExtraParams model, which holds a single object link named scorm, to the Realm table
 * class_ExtraParams. ExtraParamsColumnInfo keeps the column index of scorm. validateTable builds
 * it once the table has been checked against the expected single OBJECT column linking to
 * class_Scorm. Each proxy instance reads and writes the link through a ProxyState that k_() must
 * fill before any accessor runs. The static copy, insert and insertOrUpdate methods write
 * unmanaged objects into a Realm, recursing into ScormRealmProxy for the linked object and sharing
 * a cache map so an object already recorded there is not written twice; createDetachedCopy builds
 * unmanaged copies in the other direction.
 */
package io.realm;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.log.RealmLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtraParamsRealmProxy extends com.ixnolor.android.data.model.db.ExtraParams
    implements io.realm.internal.n, ExtraParamsRealmProxyInterface {

    /**
     * Holds the column index resolved for scorm; copies of it are made through the base type, so
     * the copy constructor and a(src, dst) must carry every index field over.
     */
    static final class ExtraParamsColumnInfo extends io.realm.internal.c_2 {
        long scormIndex;

        ExtraParamsColumnInfo(SharedRealm realm, Table table) {
            super(1);
            // Resolves the column by name and expected type OBJECT; the resulting index is what
            // the accessors, validateTable and the insert paths use to reach the link.
            this.scormIndex = a(table, "scorm", RealmFieldType.OBJECT);
        }

        /**
         * Copy constructor: after the base copies its own state, a(src, this) copies scormIndex so
         * the new instance points at the same column.
         */
        ExtraParamsColumnInfo(io.realm.internal.c_2 src, boolean mutable) {
            super(src, mutable);
            a(src, this);
        }

        @Override
        protected final io.realm.internal.c_2 a(boolean mutable) {
            return new ExtraParamsColumnInfo(this, mutable);
        }

        @Override
        protected final void a(io.realm.internal.c_2 src, io.realm.internal.c_2 dst) {
            final ExtraParamsColumnInfo srcInfo = (ExtraParamsColumnInfo) src;
            final ExtraParamsColumnInfo dstInfo = (ExtraParamsColumnInfo) dst;
            dstInfo.scormIndex = srcInfo.scormIndex;
        }
    }

    /**
     * Built once at class load from the schema builder and shared by all instances.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();
    /**
     * Both this and proxyState stay null until k_() runs, and every accessor dereferences them.
     */
    private ExtraParamsColumnInfo columnInfo;
    private ProxyState<com.ixnolor.android.data.model.db.ExtraParams> proxyState;
    /**
     * Unmodifiable list of the persisted field names, which here is only scorm.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("scorm");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    ExtraParamsRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    @SuppressWarnings("cast")
    public void k_() {
        if (this.proxyState != null) {
            return;
        }

        final m.b_2 context = m.g.get();
        this.columnInfo = (ExtraParamsColumnInfo) context.c();
        this.proxyState = new ProxyState<com.ixnolor.android.data.model.db.ExtraParams>(this);
        proxyState.setRealm$realm(context.a());
        proxyState.setRow$realm(context.b());
        proxyState.setAcceptDefaultValue$realm(context.d());
        proxyState.setExcludeFields$realm(context.e());
    }

    @Override
    @SuppressWarnings("cast")
    public com.ixnolor.android.data.model.db.Scorm realmGet$scorm() {
        // Yields null when row.a(scormIndex) is true; otherwise it builds a Scorm object for the
        // target row index returned by m(scormIndex), with no excluded fields.
        proxyState.getRealm$realm().e();
        if (proxyState.getRow$realm().a(columnInfo.scormIndex)) {
            return null;
        }
        return (com.ixnolor.android.data.model.db.Scorm) proxyState.getRealm$realm().a(com.ixnolor.android.data.model.db.Scorm.class, proxyState.getRow$realm().m(columnInfo.scormIndex), false, Collections.<String>emptyList());
    }

    @Override
    public void realmSet$scorm(com.ixnolor.android.data.model.db.Scorm value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("scorm")) {
                return;
            }
            // Only reached under construction: an unmanaged value is turned into a managed one
            // here, so the link below can point at a row.
            if (value != null && !cb.isManaged(value)) {
                value = ((bt) proxyState.getRealm$realm()).a(value);
            }
            final io.realm.internal.p row = proxyState.getRow$realm();
            if (value == null) {
                row.o(columnInfo.scormIndex);
            } else {
                if (!cb.isValid(value)) {
                    throw new IllegalArgumentException("'value' is not a valid managed object.");
                }
                // The Realm instances are compared by reference, so a value from another instance
                // is rejected even if both instances are open on the same data.
                if (((io.realm.internal.n) value).m_().getRealm$realm() != proxyState.getRealm$realm()) {
                    throw new IllegalArgumentException("'value' belongs to a different Realm.");
                }
                // Sets the link through the row's table, using this row's index and the target
                // row's index, with a trailing true that the post-construction path does not pass.
                row.b().b(columnInfo.scormIndex, row.c(), ((io.realm.internal.n) value).m_().getRow$realm().c(), true);
            }
            return;
        }

        proxyState.getRealm$realm().e();
        if (value == null) {
            proxyState.getRow$realm().o(columnInfo.scormIndex);
            return;
        }
        // Unlike the construction path, an unmanaged value is rejected here rather than copied in.
        if (!(cb.isManaged(value) && cb.isValid(value))) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (((io.realm.internal.n) value).m_().getRealm$realm() != proxyState.getRealm$realm()) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        proxyState.getRow$realm().b(columnInfo.scormIndex, ((io.realm.internal.n) value).m_().getRow$realm().c());
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Declares the class ExtraParams with one OBJECT field, scorm, linking to the class Scorm.
        final OsObjectSchemaInfo.a_2 builder = new OsObjectSchemaInfo.a_2("ExtraParams");
        builder.a("scorm", RealmFieldType.OBJECT, "Scorm");
        return builder.a();
    }

    /**
     * Throws RealmMigrationNeededException on the first mismatch: no class_ExtraParams table,
     * fewer than one column, extra columns when allowExtraColumns is false, table.e() true, or a
     * scorm column that is missing, not OBJECT, or linked to a table other than class_Scorm.
     * Example: a table with 2 columns only logs a message when allowExtraColumns is true, and
     * throws when it is false.
     */
    public static ExtraParamsColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        if (!sharedRealm.a("class_ExtraParams")) {
            throw new RealmMigrationNeededException(sharedRealm.h(), "The 'ExtraParams' class is missing from the schema for this Realm.");
        }
        Table table = sharedRealm.b("class_ExtraParams");
        final long columnCount = table.c();
        if (columnCount != 1) {
            if (columnCount < 1) {
                throw new RealmMigrationNeededException(sharedRealm.h(), "Field count is less than expected - expected 1 but was " + columnCount);
            }
            if (allowExtraColumns) {
                RealmLog.a("Field count is more than expected - expected 1 but was %1$d", columnCount);
            } else {
                throw new RealmMigrationNeededException(sharedRealm.h(), "Field count is more than expected - expected 1 but was " + columnCount);
            }
        }
        // Maps every column name to its type, so the scorm checks below do not depend on column
        // order.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.c(i), table.d(i));
        }

        // The index lookup happens here so the link target check below can use scormIndex.
        final ExtraParamsColumnInfo columnInfo = new ExtraParamsColumnInfo(sharedRealm, table);

        if (table.e()) {
            throw new RealmMigrationNeededException(sharedRealm.h(), "Primary Key defined for field " + table.c(table.d()) + " was removed.");
        }
        if (!columnTypes.containsKey("scorm")) {
            throw new RealmMigrationNeededException(sharedRealm.h(), "Missing field 'scorm' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("scorm") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(sharedRealm.h(), "Invalid type 'Scorm' for field 'scorm'");
        }
        if (!sharedRealm.a("class_Scorm")) {
            throw new RealmMigrationNeededException(sharedRealm.h(), "Missing class 'class_Scorm' for field 'scorm'");
        }
        Table scormTable = sharedRealm.b("class_Scorm");
        // Compares the table that the scorm column links to with class_Scorm.
        if (!table.f(columnInfo.scormIndex).a(scormTable)) {
            throw new RealmMigrationNeededException(sharedRealm.h(), "Invalid RealmObject for field 'scorm': '" + table.f(columnInfo.scormIndex).j() + "' expected - was '" + scormTable.j() + "'");
        }

        return columnInfo;
    }

    public static String getTableName() {
        return "class_ExtraParams";
    }

    @SuppressWarnings("cast")
    public static com.ixnolor.android.data.model.db.ExtraParams copyOrUpdate(bt realm, com.ixnolor.android.data.model.db.ExtraParams object, boolean update, Map<ca, io.realm.internal.n> cache) {
        if (object instanceof io.realm.internal.n) {
            final m otherRealm = ((io.realm.internal.n) object).m_().getRealm$realm();
            // This runs before the same-h() shortcut, so a managed object whose Realm has a
            // different c value is rejected even if its h() value matches.
            if (otherRealm != null && otherRealm.c != realm.c) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
        }

        if (object instanceof io.realm.internal.n) {
            final m otherRealm = ((io.realm.internal.n) object).m_().getRealm$realm();
            if (otherRealm != null && otherRealm.h().equals(realm.h())) {
                return object;
            }
        }
        final m.b_2 objectContext = m.g.get();
        io.realm.internal.n cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.ixnolor.android.data.model.db.ExtraParams) cachedRealmObject;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    @SuppressWarnings("cast")
    public static com.ixnolor.android.data.model.db.ExtraParams copy(bt realm, com.ixnolor.android.data.model.db.ExtraParams newObject, boolean update, Map<ca, io.realm.internal.n> cache) {
        io.realm.internal.n cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (com.ixnolor.android.data.model.db.ExtraParams) cachedRealmObject;
        } else {
            com.ixnolor.android.data.model.db.ExtraParams realmObject = realm.a(com.ixnolor.android.data.model.db.ExtraParams.class, false, Collections.<String>emptyList());
            cache.put(newObject, (io.realm.internal.n) realmObject);

            // Deep copy of scorm
            com.ixnolor.android.data.model.db.Scorm scormObj = ((ExtraParamsRealmProxyInterface) newObject).realmGet$scorm();
            if (scormObj == null) {
                ((ExtraParamsRealmProxyInterface) realmObject).realmSet$scorm(null);
            } else {
                com.ixnolor.android.data.model.db.Scorm cachescorm = (com.ixnolor.android.data.model.db.Scorm) cache.get(scormObj);
                if (cachescorm != null) {
                    ((ExtraParamsRealmProxyInterface) realmObject).realmSet$scorm(cachescorm);
                } else {
                    ((ExtraParamsRealmProxyInterface) realmObject).realmSet$scorm(ScormRealmProxy.copyOrUpdate(realm, scormObj, update, cache));
                }
            }
            return realmObject;
        }
    }

    /**
     * Writes object as a new row through the table's native pointer and returns its row index. An
     * object already managed by a Realm with the same h() value writes nothing and returns its
     * existing row index. A null scorm leaves the new row's link unset.
     */
    public static long insert(bt realm, com.ixnolor.android.data.model.db.ExtraParams object, Map<ca, Long> cache) {
        if (object instanceof io.realm.internal.n && ((io.realm.internal.n)object).m_().getRealm$realm() != null && ((io.realm.internal.n)object).m_().getRealm$realm().h().equals(realm.h())) {
            return ((io.realm.internal.n)object).m_().getRow$realm().c();
        }
        Table table = realm.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        long tableNativePtr = table.getNativePtr();
        ExtraParamsColumnInfo columnInfo = (ExtraParamsColumnInfo) realm.f_3.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        long rowIndex = OsObject.b(table);
        // The row is cached before scorm is inserted, so a recursive insert that reaches this
        // object again finds its row index.
        cache.put(object, rowIndex);

        com.ixnolor.android.data.model.db.Scorm scormObj = ((ExtraParamsRealmProxyInterface)object).realmGet$scorm();
        if (scormObj != null) {
            Long cachescorm = cache.get(scormObj);
            if (cachescorm == null) {
                cachescorm = ScormRealmProxy.insert(realm, scormObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.scormIndex, rowIndex, cachescorm, false);
        }
        return rowIndex;
    }

    /**
     * Applies the single-object insert logic to each element. Elements already in cache are
     * skipped, and elements already managed by a Realm with the same h() value are only recorded
     * with their existing row index.
     */
    public static void insert(bt realm, Iterator<? extends ca> objects, Map<ca, Long> cache) {
        Table table = realm.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        table.getNativePtr();
        ExtraParamsColumnInfo columnInfo = (ExtraParamsColumnInfo) realm.f_3.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        com.ixnolor.android.data.model.db.ExtraParams object = null;
        while (objects.hasNext()) {
            object = (com.ixnolor.android.data.model.db.ExtraParams) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof io.realm.internal.n && ((io.realm.internal.n)object).m_().getRealm$realm() != null && ((io.realm.internal.n)object).m_().getRealm$realm().h().equals(realm.h())) {
                    cache.put(object, ((io.realm.internal.n)object).m_().getRow$realm().c());
                } else {
                    long rowIndex = OsObject.b(table);
                    cache.put(object, rowIndex);
                    com.ixnolor.android.data.model.db.Scorm scormObj = ((ExtraParamsRealmProxyInterface) object).realmGet$scorm();
                    if (scormObj != null) {
                        Long cachescorm = cache.get(scormObj);
                        if (cachescorm == null) {
                            cachescorm = ScormRealmProxy.insert(realm, scormObj, cache);
                        }
                        // Sets the link through the Table object, whereas the single-object insert
                        // calls Table.nativeSetLink directly.
                        table.b(columnInfo.scormIndex, rowIndex, cachescorm, false);
                    }
                }
            }
        }
    }

    /**
     * Works like insert, but delegates scorm to ScormRealmProxy.insertOrUpdate and writes an
     * explicit null link when scorm is null. No existing row is looked up for the ExtraParams
     * object itself, so an unmanaged object always gets a new row.
     */
    public static long insertOrUpdate(bt realm, com.ixnolor.android.data.model.db.ExtraParams object, Map<ca, Long> cache) {
        if (object instanceof io.realm.internal.n && ((io.realm.internal.n)object).m_().getRealm$realm() != null && ((io.realm.internal.n)object).m_().getRealm$realm().h().equals(realm.h())) {
            return ((io.realm.internal.n)object).m_().getRow$realm().c();
        }
        Table table = realm.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        long tableNativePtr = table.getNativePtr();
        ExtraParamsColumnInfo columnInfo = (ExtraParamsColumnInfo) realm.f_3.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        long rowIndex = OsObject.b(table);
        cache.put(object, rowIndex);

        com.ixnolor.android.data.model.db.Scorm scormObj = ((ExtraParamsRealmProxyInterface)object).realmGet$scorm();
        if (scormObj != null) {
            Long cachescorm = cache.get(scormObj);
            if (cachescorm == null) {
                cachescorm = ScormRealmProxy.insertOrUpdate(realm, scormObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.scormIndex, rowIndex, cachescorm, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.scormIndex, rowIndex);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate, with the same skipping of cached elements and the same
     * recording of elements already managed by this Realm's h() value.
     */
    public static void insertOrUpdate(bt realm, Iterator<? extends ca> objects, Map<ca, Long> cache) {
        Table table = realm.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        long tableNativePtr = table.getNativePtr();
        ExtraParamsColumnInfo columnInfo = (ExtraParamsColumnInfo) realm.f_3.c(com.ixnolor.android.data.model.db.ExtraParams.class);
        com.ixnolor.android.data.model.db.ExtraParams object = null;
        while (objects.hasNext()) {
            object = (com.ixnolor.android.data.model.db.ExtraParams) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof io.realm.internal.n && ((io.realm.internal.n)object).m_().getRealm$realm() != null && ((io.realm.internal.n)object).m_().getRealm$realm().h().equals(realm.h())) {
                    cache.put(object, ((io.realm.internal.n)object).m_().getRow$realm().c());
                } else {
                    long rowIndex = OsObject.b(table);
                    cache.put(object, rowIndex);
                    com.ixnolor.android.data.model.db.Scorm scormObj = ((ExtraParamsRealmProxyInterface) object).realmGet$scorm();
                    if (scormObj != null) {
                        Long cachescorm = cache.get(scormObj);
                        if (cachescorm == null) {
                            cachescorm = ScormRealmProxy.insertOrUpdate(realm, scormObj, cache);
                        }
                        Table.nativeSetLink(tableNativePtr, columnInfo.scormIndex, rowIndex, cachescorm, false);
                    } else {
                        Table.nativeNullifyLink(tableNativePtr, columnInfo.scormIndex, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy, following links down to maxDepth. The cache pairs each managed
     * object with its copy and the depth at which it was copied. Example: a call at depth 2 with
     * maxDepth 1 returns null at once, while a call at depth 1 returns a copy and asks for scorm
     * at depth 2.
     */
    public static com.ixnolor.android.data.model.db.ExtraParams createDetachedCopy(com.ixnolor.android.data.model.db.ExtraParams realmObject, int currentDepth, int maxDepth, Map<ca, io.realm.internal.n.a_2<ca>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        io.realm.internal.n.a_2<ca> cachedObject = cache.get(realmObject);
        com.ixnolor.android.data.model.db.ExtraParams unmanagedObject;
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.a) {
                return (com.ixnolor.android.data.model.db.ExtraParams)cachedObject.b;
            } else {
                unmanagedObject = (com.ixnolor.android.data.model.db.ExtraParams)cachedObject.b;
                // Lowering the recorded depth and falling through to copy scorm again lets this
                // shallower visit follow the link further than the earlier, deeper visit could.
                cachedObject.a = currentDepth;
            }
        } else {
            unmanagedObject = new com.ixnolor.android.data.model.db.ExtraParams();
            cache.put(realmObject, new io.realm.internal.n.a_2<ca>(currentDepth, unmanagedObject));
        }
        // Deep copy of scorm
        ((ExtraParamsRealmProxyInterface) unmanagedObject).realmSet$scorm(ScormRealmProxy.createDetachedCopy(((ExtraParamsRealmProxyInterface) realmObject).realmGet$scorm(), currentDepth + 1, maxDepth, cache));
        return unmanagedObject;
    }

    @Override
    public String toString() {
        // An invalid proxy prints a fixed text instead of reading fields. A valid one shows the
        // linked object only by type name, e.g. ExtraParams = proxy[{scorm:Scorm}].
        if (!cb.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ExtraParams = proxy[");
        stringBuilder.append("{scorm:");
        stringBuilder.append(realmGet$scorm() != null ? "Scorm" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> m_() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().h();
        String tableName = proxyState.getRow$realm().b().j();
        long rowIndex = proxyState.getRow$realm().c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExtraParamsRealmProxy aExtraParams = (ExtraParamsRealmProxy)o;

        String path = proxyState.getRealm$realm().h();
        String otherPath = aExtraParams.proxyState.getRealm$realm().h();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().b().j();
        String otherTableName = aExtraParams.proxyState.getRow$realm().b().j();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().c() != aExtraParams.proxyState.getRow$realm().c()) return false;

        return true;
    }

}
