package com.ixnolor.android.data.database;

import com.ixnolor.android.data.model.db.CourseFilter;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

/**
 * Each block runs when the stored version is below its number. A database at version 10 runs every
 * block from `< 11` through `< 22`, in file order.
 */
class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Blocks must stay in ascending order, because later steps build on schemas and fields
        // added by earlier ones.
        if (oldVersion < 3) {
            realm.m()
                .a("Options")
                .a("test_password", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 4) {
            realm.m()
                .a("Course")
                .a("unavailable", boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 5) {
            realm.m()
                .a("Profile")
                .a("permissions", CourseFilter.class);

            ++oldVersion;
        }

        if (oldVersion < 6) {
            realm.m()
                .a("Unit")
                .a("hasBeenShuffled", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 7) {
            realm.m()
                .a("Options")
                .a("mandatoryAnswers", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 8) {
            realm.m()
                .a("CourseProgress")
                .a("failed", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 9) {
            RealmSchema schema = realm.m();
            schema
                .a("Unit")
                .a("assignment", com.ixnolor.android.data.model.db.Assignment.class);
            // Refers to the test_password field added in the `< 3` step, so this step has to keep
            // running after that one.
            schema
                .a("Options")
                .a("test_password", "testPassword");
            schema
                .a("Course")
                .a("filesCount", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 10) {
            realm.m()
                .a("Course")
                .a("descriptionStripped", String.class);

            ++oldVersion;
        }

        if (oldVersion < 11) {
            RealmObjectSchema options = realm
                .m()
                .a("Options");

            options.a("testPasswordSalt", String.class);
            options.a("authentication");

            ++oldVersion;
        }

        if (oldVersion < 12) {
            realm.m()
                .a("Profile")
                .a("termsAccepted", boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 13) {
            RealmSchema schema = realm.m();

            RealmObjectSchema unitRules = schema.a("UnitRules");

            unitRules.a("completionRules", String.class);
            unitRules.a("scoreCalculation", String.class);

            RealmObjectSchema requiredUnit = schema.b("RequiredUnit");
            // completeUnits and scoreUnits both link to the same RequiredUnit schema obtained just
            // above.
            unitRules.b("completeUnits", requiredUnit);
            unitRules.b("scoreUnits", requiredUnit);

            RealmObjectSchema permissions = schema.a("Permissions");
            permissions.a("domainStatisticsView", Boolean.class);
            permissions.a("domainUsersView", Boolean.class);
            permissions.a("domainUserView", Boolean.class);
            permissions.a("userEventsView", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 14) {
            realm.m()
                .a("Course")
                .a("lastViewedUnitId", Integer.class);

            ++oldVersion;
        }

        if (oldVersion < 15) {
            realm.m()
                .a("Profile")
                .a("formattedName", String.class);

            ++oldVersion;
        }

        if (oldVersion < 16) {
            realm.m()
                .b("RecentSearch")
                .a("uniqueId", String.class, FieldAttribute.PRIMARY_KEY)
                .a("query", String.class)
                .a("searchContext", String.class)
                .a("timestamp", long.class);
                ++oldVersion;
        }

        if (oldVersion < 17) {
            RealmSchema schema = realm.m();

            // The Compatibility schema is built first, because the Unit field below points to it.
            RealmObjectSchema compatibility = schema
                    .b("Compatibility")
                    .a("url", String.class);

            RealmObjectSchema unit = schema.a("Unit");

            // Unlike the other steps, this field is added only depending on the check against the
            // Unit schema.
            if (!unit.b("compatibility")) {
                unit.a("compatibility", compatibility);
            }

            ++oldVersion;
        }

        if (oldVersion < 18) {
            RealmSchema schema = realm.m();

            RealmObjectSchema prerequisite = schema.a("Prerequisite");

            prerequisite.a("ruleSet", Integer.class);

            // Links UnitRules, set up in the `< 13` step, to the Prerequisite schema prepared
            // above.
            schema.a("UnitRules").b("prerequisiteRuleSets", prerequisite);

            ++oldVersion;
        }

        if (oldVersion < 19) {
            RealmObjectSchema session = realm
                    .m()
                    .a("IltSession");

            session.a("webinarUrl", String.class);
            session.a("earliestJoinTimestamp", Long.class);

            ++oldVersion;
        }

        if (oldVersion < 20) {
            RealmObjectSchema options = realm
                    .m()
                    .a("Options");

            options.a("syncTimer", Boolean.class);
            options.a("repeatableWhen", String.class);

            ++oldVersion;
        }

        if (oldVersion < 21) {
            realm.m()
                 .a("Options")
                 .a("showSpeed", Boolean.class);

            ++oldVersion;
        }

        if (oldVersion < 22) {
            RealmSchema schema = realm.m();

            // CaptionEntry comes before Captions, and Captions comes before Options, because each
            // later schema holds a field pointing to the earlier one.
            RealmObjectSchema captionEntry = schema
                    .b("CaptionEntry")
                    .a("fileId", Integer.class)
                    .a("url", String.class);

            RealmObjectSchema captions = schema
                    .b("Captions")
                    .a("show", Boolean.class)
                    .b("entries", captionEntry);

            // This is the last step; oldVersion is not advanced after it.
            schema
                    .a("Options")
                    .a("captions", captions);
        }

    }

}
