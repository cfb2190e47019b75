/*
 * Tests three areas of RealmDatabase: storing courses with their units, keeping recent searches
 * for one search context, and migrating the schema from version 4 to 22. The storage tests start
 * from a deleted default Realm and block on each returned observable before reading. The migration
 * test uses its own named Realm file. It builds the old schema by hand through DynamicRealm, then
 * opens the same file at version 22 with RealmMigrations and inspects the resulting schema.
 */
package com.ixnolor.android.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.RecentSearch;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealmDatabaseTest {

    private static final RecentSearch.SearchContext UNIFIED = RecentSearch.SearchContext.UNIFIED;
    private RealmDatabase database;

    @Before
    public void setUp() {
        database = new RealmDatabase(RuntimeEnvironment.getApplication());
        // Deleting the default Realm means courses and searches from an earlier test cannot change
        // the sizes and orders asserted here.
        Realm.deleteRealm(Realm.getDefaultConfiguration());
    }

    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void storesCoursesWithUnitsAndReadsThemBack() {
        database.saveCourses(Arrays.asList(json("{id:1,name:Intro,units:[{id:11},{id:12,name:Quiz}]}", Course.class),
                json("{id:2,units:[]}", Course.class))).toBlocking().first();

        // Units keep their list order, so index 1 is unit 12.
        assertEquals("Quiz", database.getCourseById(1).toBlocking().first().getUnits().get(1).getName());
        assertEquals(2, database.getCourses().toBlocking().first().size());
        // Units can also be found by id directly, without going through their course.
        assertEquals("Quiz", database.getUnitById(12).toBlocking().first().getName());

        // a known course keeps its stored copy, and courses missing from the list are dropped
        database.saveCourses(Collections.singletonList(json("{id:1,name:New}", Course.class))).toBlocking().first();
        List<Course> stored = database.getCourses().toBlocking().first();
        assertEquals(1, stored.size());
        assertEquals("Intro", stored.get(0).getName());
    }

    @Test
    public void keepsRecentSearchesNewestFirstTrimmedAndCleared() {
        // Stores four searches, q1 to q4, in the unified context with timestamps 1 to 4.
        for (int i = 1; i <= 4; i++) {
            database.saveRecentSearch(json("{uniqueId:q" + i + ",query:q" + i + ",searchContext:unified,timestamp:" + i + "}",
                    RecentSearch.class)).toBlocking().first();
        }
        // Trimming to 3 drops the oldest search, q1, leaving q4, q3 and q2. Removing q3 by query
        // then leaves q4 and q2, newest first.
        database.trimRecentSearches(UNIFIED, 3).toBlocking().first();
        database.removeRecentSearchQueries(UNIFIED, Collections.singletonList("q3")).toBlocking().first();

        List<String> queries = new ArrayList<>();
        for (RecentSearch search : database.getRecentSearches(UNIFIED).toBlocking().first()) {
            queries.add(search.getQuery());
        }
        assertEquals(Arrays.asList("q4", "q2"), queries);
        database.clearRecentSearches(UNIFIED).toBlocking().first();
        assertEquals(0, database.getRecentSearches(UNIFIED).toBlocking().first().size());
    }

    @Test
    public void migratesAVersion4SchemaTo22() {
        // The old configuration has no migration. Its file is deleted first, so each run builds
        // the version-4 schema from nothing.
        RealmConfiguration old = new RealmConfiguration.Builder().name("migration.realm").schemaVersion(4).build();
        Realm.deleteRealm(old);
        // DynamicRealm opens without model classes, so the old classes are created by name, with
        // no fields except on Options.
        RealmSchema schema = DynamicRealm.getInstance(old).getSchema();
        for (String name : new String[]{"Course", "Unit", "Profile", "UnitRules", "Permissions", "Prerequisite", "IltSession",
                "CourseProgress", "Assignment"}) {
            schema.create(name);
        }
        // Options gets two old fields. After migration, authentication is gone and
        // testPasswordSalt exists.
        schema.create("Options").addField("authentication", String.class).addField("test_password", Boolean.class);

        RealmConfiguration current = new RealmConfiguration.Builder().name("migration.realm")
                .schemaVersion(22).migration(new RealmMigrations()).build();
        // Opening the file with a higher schema version makes Realm run RealmMigrations, which
        // must produce every class and field checked below.
        Realm.getInstance(current);

        RealmSchema migrated = DynamicRealm.getInstance(current).getSchema();
        RealmObjectSchema options = migrated.get("Options");
        assertTrue(options.hasField("testPasswordSalt"));
        assertFalse(options.hasField("authentication"));
        assertTrue(options.hasField("captions"));
        assertTrue(migrated.get("Profile").hasField("termsAccepted"));
        assertTrue(migrated.get("Profile").hasField("permissions"));
        assertTrue(migrated.get("Unit").hasField("assignment"));
        // RecentSearch was not in the version-4 schema, so the migration has to create it.
        assertTrue(migrated.get("RecentSearch").hasField("uniqueId"));
        assertTrue(migrated.get("Unit").hasField("compatibility"));
    }
}
