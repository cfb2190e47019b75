/*
 * Upgrades a stored Realm database from an older schema version to the current one, one version at
 * a time, through Realm's dynamic schema API. Each block checks whether oldVersion is below its
 * target, then changes named classes by adding, renaming or removing fields, or by creating new
 * classes. Blocks from version 3 through 21 end by raising oldVersion by one, so a file at version
 * 5 runs every block from 6 onward, in order. RealmDatabase sets this migration on its default
 * configuration with schema version 22, and Realm calls migrate when it opens an older file.
 */
package com.ixnolor.android.data.database;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Blocks must stay in ascending order, because each one relies on the classes and fields
        // that earlier blocks produced. oldVersion only reaches the next threshold through the
        // increment at the end of the block before it.
        if (oldVersion < 3) {
            realm.getSchema()
                .get("Options")
                .addField("test_password", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 4) {
            realm.getSchema()
                .get("Course")
                .addField("unavailable", boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 5) {
            realm.getSchema()
                .get("Profile")
                .addRealmObjectField("permissions", realm.getSchema().get("Permissions"));

            ++oldVersion;
        }

        if (oldVersion < 6) {
            realm.getSchema()
                .get("Unit")
                .addField("hasBeenShuffled", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 7) {
            realm.getSchema()
                .get("Options")
                .addField("mandatoryAnswers", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 8) {
            realm.getSchema()
                .get("CourseProgress")
                .addField("failed", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 9) {
            RealmSchema schema = realm.getSchema();
            schema
                .get("Unit")
                .addRealmObjectField("assignment", schema.get("Assignment"));
            // This rename works only because the block for version 3 has already added
            // test_password. The ascending order of the blocks guarantees that.
            schema
                .get("Options")
                .renameField("test_password", "testPassword");
            schema
                .get("Course")
                .addField("filesCount", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 10) {
            realm.getSchema()
                .get("Course")
                .addField("descriptionStripped", String.class);

            ++oldVersion;
        }

        if (oldVersion < 11) {
            RealmObjectSchema options = realm
                .getSchema()
                .get("Options");

            options.addField("testPasswordSalt", String.class);
            // Removing a field also drops its stored values from every existing Options row.
            options.removeField("authentication");

            ++oldVersion;
        }

        if (oldVersion < 12) {
            realm.getSchema()
                .get("Profile")
                .addField("termsAccepted", boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 13) {
            RealmSchema schema = realm.getSchema();

            RealmObjectSchema unitRules = schema.get("UnitRules");

            unitRules.addField("completionRules", String.class);
            unitRules.addField("scoreCalculation", String.class);

            // RequiredUnit is created here with no fields, and both new list fields point at this
            // same class.
            RealmObjectSchema requiredUnit = schema.create("RequiredUnit");
            unitRules.addRealmListField("completeUnits", requiredUnit);
            unitRules.addRealmListField("scoreUnits", requiredUnit);

            RealmObjectSchema permissions = schema.get("Permissions");
            permissions.addField("domainStatisticsView", Boolean.class);
            permissions.addField("domainUsersView", Boolean.class);
            permissions.addField("domainUserView", Boolean.class);
            permissions.addField("userEventsView", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 14) {
            realm.getSchema()
                .get("Course")
                .addField("lastViewedUnitId", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 15) {
            realm.getSchema()
                .get("Profile")
                .addField("formattedName", String.class);

            ++oldVersion;
        }

        if (oldVersion < 16) {
            // uniqueId is the primary key. RealmDatabase.insertRecentSearch relies on it, because
            // copyToRealmOrUpdate replaces an existing entry that has the same key.
            realm.getSchema()
                .create("RecentSearch")
                .addField("uniqueId", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("query", String.class)
                .addField("searchContext", String.class)
                .addField("timestamp", long.class);
                ++oldVersion;
        }

        if (oldVersion < 17) {
            RealmSchema schema = realm.getSchema();

            RealmObjectSchema compatibility = schema
                    .create("Compatibility")
                    .addField("url", String.class);

            RealmObjectSchema unit = schema.get("Unit");

            // Adding a field that already exists throws, so this check lets a Unit schema that
            // already has compatibility pass this step unchanged.
            if (!unit.hasField("compatibility")) {
                unit.addRealmObjectField("compatibility", compatibility);
            }

            ++oldVersion;
        }

        if (oldVersion < 18) {
            RealmSchema schema = realm.getSchema();

            RealmObjectSchema prerequisite = schema.get("Prerequisite");

            prerequisite.addField("ruleSet", Integer.class);

            // Prerequisite gets its ruleSet field first, and only then does UnitRules link to it
            // as a list.
            schema.get("UnitRules").addRealmListField("prerequisiteRuleSets", prerequisite);

            ++oldVersion;
        }

        if (oldVersion < 19) {
            RealmObjectSchema session = realm
                    .getSchema()
                    .get("IltSession");

            session.addField("webinarUrl", String.class);
            // Boxed types such as Long and Boolean create nullable fields. Primitive types, such
            // as boolean in Course.unavailable or long in RecentSearch.timestamp, create required
            // fields.
            session.addField("earliestJoinTimestamp", Long.class);

            ++oldVersion;
        }

        if (oldVersion < 20) {
            RealmObjectSchema options = realm
                    .getSchema()
                    .get("Options");

            options.addField("syncTimer", Boolean.class);
            options.addField("repeatableWhen", String.class);

            ++oldVersion;
        }

        if (oldVersion < 21) {
            realm.getSchema()
                 .get("Options")
                 .addField("showSpeed", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 22) {
            RealmSchema schema = realm.getSchema();

            // CaptionEntry must exist before Captions can list it, and Captions must exist before
            // Options can link to it, so the creation order in this block matters.
            RealmObjectSchema captionEntry = schema
                    .create("CaptionEntry")
                    .addField("fileId", Integer.class)
                    .addField("url", String.class);

            RealmObjectSchema captions = schema
                    .create("Captions")
                    .addField("show", Boolean.class)
                    .addRealmListField("entries", captionEntry);

            schema
                    .get("Options")
                    .addRealmObjectField("captions", captions);
        }

    }

}
