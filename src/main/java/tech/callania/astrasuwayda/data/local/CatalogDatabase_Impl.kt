/*
 * Defines the on-disk SQLite schema of nine catalog tables for Room and checks that an existing
 * database file still has that shape. Room uses the open delegate to build the tables on a fresh
 * file, drop them when the schema is rebuilt, and compare each live table with an expected
 * TableInfo before the database is used. The same nine table names appear again in the
 * invalidation tracker and in clearAllTables. The DDL, the validation blocks and those two lists
 * must therefore change together. All data access goes through one CatalogDao_Impl that is built
 * lazily and bound to this database.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RemoveRedundantQualifierName", "WildcardImport")
public class CatalogDatabase_Impl : CatalogDatabase() {
    /**
     * Built on the first call to catalogDao() and reused after that. Kotlin's default lazy is
     * synchronized, so two threads calling at once still share one CatalogDao_Impl tied to this
     * database instance.
     */
    private val _catalogDao: Lazy<CatalogDao> = lazy {
        CatalogDao_Impl(this)
    }

    /**
     * Supplies the object Room uses to create, drop and verify the schema. The version and hashes
     * passed to it must change whenever any table definition below changes.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 3 is the schema version Room compares with the file's stored version to decide
        // whether to create, migrate or simply open. The hash strings are compared with the
        // identity hash stored in room_master_table, so a file built from a different schema is
        // detected.
        val _openDelegate = object : RoomOpenDelegate(3, "13d958e8f9e5434af287cd78efd6c5e0",
            "d0e933b62e416ccd1ac187906d51b936") {
            // Runs on a fresh file, or after dropAllTables. IF NOT EXISTS keeps a repeated call
            // from failing on tables that are already present. Each statement must agree column
            // for column with the matching TableInfo in onValidateSchema, because that is what the
            // live table is judged against.
            public override fun createAllTables(connection: SQLiteConnection) {
                // Only this table declares column defaults, for depth, isRoot, childCount,
                // serviceCount and breadcrumbAr. Each default is repeated as the same SQL literal
                // in its TableInfo entry, so changing one here means changing the other.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `service_categories` (`id` TEXT NOT NULL, `parentId` TEXT, `rootId` TEXT, `depth` INTEGER NOT NULL DEFAULT 0, `isRoot` INTEGER NOT NULL DEFAULT 0, `slug` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `iconKey` TEXT, `sortOrder` INTEGER NOT NULL, `childCount` INTEGER NOT NULL DEFAULT 0, `serviceCount` INTEGER NOT NULL DEFAULT 0, `breadcrumbAr` TEXT NOT NULL DEFAULT '', `active` INTEGER NOT NULL, `updatedAt` TEXT, PRIMARY KEY(`id`))")
                // categoryId links a service to a category by value only. No FOREIGN KEY clause is
                // declared, which matches the empty foreign-key set expected for this table below.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `services` (`id` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `descriptionAr` TEXT, `priceMin` REAL, `priceMax` REAL, `currency` TEXT, `active` INTEGER NOT NULL, `updatedAt` TEXT, PRIMARY KEY(`id`))")
                // rating, latitude and longitude are nullable REAL columns. reviewCount, verified
                // and active must always hold a value.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `providers` (`id` TEXT NOT NULL, `displayNameAr` TEXT NOT NULL, `headlineAr` TEXT, `phonePublic` TEXT, `localityAr` TEXT, `addressAr` TEXT, `latitude` REAL, `longitude` REAL, `rating` REAL, `reviewCount` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `imageUrl` TEXT, `whatsapp` TEXT, `email` TEXT, `websiteUrl` TEXT, `facebookUrl` TEXT, `instagramUrl` TEXT, `linkedinUrl` TEXT, `tiktokUrl` TEXT, `active` INTEGER NOT NULL, `updatedAt` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `organizations` (`id` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `descriptionAr` TEXT, `phonePublic` TEXT, `whatsapp` TEXT, `email` TEXT, `websiteUrl` TEXT, `facebookUrl` TEXT, `instagramUrl` TEXT, `linkedinUrl` TEXT, `tiktokUrl` TEXT, `active` INTEGER NOT NULL, `updatedAt` TEXT, PRIMARY KEY(`id`))")
                // A branch must carry organizationId. It repeats the organization's contact
                // columns, so each branch can hold its own values for them.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `organization_branches` (`id` TEXT NOT NULL, `organizationId` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `localityAr` TEXT, `addressAr` TEXT, `latitude` REAL, `longitude` REAL, `phonePublic` TEXT, `whatsapp` TEXT, `email` TEXT, `websiteUrl` TEXT, `facebookUrl` TEXT, `instagramUrl` TEXT, `linkedinUrl` TEXT, `tiktokUrl` TEXT, `active` INTEGER NOT NULL, `updatedAt` TEXT, PRIMARY KEY(`id`))")
                // The primary key is the pair (providerId, serviceId). One provider can link to
                // many services and one service to many providers, but each pair can appear only
                // once. Inserting the same pair again conflicts with the key.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `provider_services` (`providerId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `priceTextAr` TEXT, `availabilityTextAr` TEXT, `descriptionAr` TEXT, `descriptionEn` TEXT, `active` INTEGER NOT NULL, PRIMARY KEY(`providerId`, `serviceId`))")
                // Same pair-keyed layout as provider_services, with branchId in place of
                // providerId and no availability column.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `branch_services` (`branchId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `priceTextAr` TEXT, `descriptionAr` TEXT, `descriptionEn` TEXT, `active` INTEGER NOT NULL, PRIMARY KEY(`branchId`, `serviceId`))")
                // One row per serviceId. Both columns are required, and savedAtEpochMs has no
                // default.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_services` (`serviceId` TEXT NOT NULL, `savedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`serviceId`))")
                // Plain key/value text pairs. Because key is the primary key, storing an existing
                // key conflicts instead of adding a second row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_metadata` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
                // Room's own bookkeeping table. It is created here but is not listed in
                // dropAllTables, in the validation, or in the tracker.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // The fixed row id makes INSERT OR REPLACE overwrite the single identity row
                // instead of adding another. The stored hash therefore always equals the first
                // hash given to the delegate above.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '13d958e8f9e5434af287cd78efd6c5e0')")
            }

            // Drops only the nine entity tables, in the order they are created, and leaves
            // room_master_table in place. createAllTables rewrites its row afterwards. IF EXISTS
            // lets this run on a file where some tables are missing.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `service_categories`")
                connection.execSQL("DROP TABLE IF EXISTS `services`")
                connection.execSQL("DROP TABLE IF EXISTS `providers`")
                connection.execSQL("DROP TABLE IF EXISTS `organizations`")
                connection.execSQL("DROP TABLE IF EXISTS `organization_branches`")
                connection.execSQL("DROP TABLE IF EXISTS `provider_services`")
                connection.execSQL("DROP TABLE IF EXISTS `branch_services`")
                connection.execSQL("DROP TABLE IF EXISTS `favorite_services`")
                connection.execSQL("DROP TABLE IF EXISTS `sync_metadata`")
            }

            // Left empty: creating the tables in createAllTables is the whole first-run setup.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Runs on every open and hooks the invalidation tracker to this connection.
                // Observers of the nine tables listed in createInvalidationTracker are then told
                // about later writes.
                internalInitInvalidationTracker(connection)
            }

            // Removes Room's full-text-search sync triggers before migration steps run.
            // onPostMigrate recreates none. That fits a schema with no FTS tables, as the empty
            // shadow-table map in createInvalidationTracker also shows.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected TableInfo for each table, reads the live one with
            // read(connection, name) and compares the two with equals. The first table that
            // differs ends the check with an invalid result whose message prints both shapes, and
            // later tables are not examined. A valid result is returned only when all nine tables
            // match.
            public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                val _columnsServiceCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The Column arguments are: name, SQL type, not-null flag, position in the primary
                // key (0 when the column is not part of it), default literal, and origin. Here id
                // is the first and only key column.
                _columnsServiceCategories.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("parentId", TableInfo.Column("parentId", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("rootId", TableInfo.Column("rootId", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                // Defaults are given as the literal text SQLite reports. DEFAULT 0 in the DDL is
                // therefore expected as "0". A null default means the column must have no default
                // at all.
                _columnsServiceCategories.put("depth", TableInfo.Column("depth", "INTEGER", true, 0,
                    "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("isRoot", TableInfo.Column("isRoot", "INTEGER", true,
                    0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("slug", TableInfo.Column("slug", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("iconKey", TableInfo.Column("iconKey", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // childCount and serviceCount default to 0 in both the DDL and the expected info,
                // so a row inserted without them reads back with zero counts.
                _columnsServiceCategories.put("childCount", TableInfo.Column("childCount",
                    "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("serviceCount", TableInfo.Column("serviceCount",
                    "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("breadcrumbAr", TableInfo.Column("breadcrumbAr",
                    "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("active", TableInfo.Column("active", "INTEGER", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServiceCategories.put("updatedAt", TableInfo.Column("updatedAt", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // These empty sets say the table is expected to have no foreign keys and no
                // indices, matching the DDL, which declares neither.
                val _foreignKeysServiceCategories: MutableSet<TableInfo.ForeignKey> =
                    mutableSetOf()
                val _indicesServiceCategories: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoServiceCategories: TableInfo = TableInfo("service_categories",
                    _columnsServiceCategories, _foreignKeysServiceCategories,
                    _indicesServiceCategories)
                // read() inspects the table that actually exists on this connection. The
                // comparison is against what the file holds, not against what createAllTables
                // would build.
                val _existingServiceCategories: TableInfo =
                    read(connection, "service_categories")
                // On a mismatch the message names the table and its entity class, then prints the
                // Expected and Found shapes so the differing column can be spotted. Room treats
                // this invalid result as a failure and does not go on using the database.
                if (!_infoServiceCategories.equals(_existingServiceCategories)) {
                    // trimMargin strips the leading spaces and the | margin. The result is a
                    // message like the table name and entity, then "Expected:" followed by the
                    // TableInfo text, then "Found:" and the live table's text.
                    return ValidationResult(false, """
                            |service_categories(tech.callania.astrasuwayda.data.local.CategoryEntity).
                            | Expected:
                            |""".trimMargin() + _infoServiceCategories + """
                            |
                            | Found:
                            |""".trimMargin() + _existingServiceCategories)
                }
                // Same pattern for services: nine columns, id as the only primary key column, and
                // no defaults, so every expected default is null.
                val _columnsServices: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsServices.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsServices.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServices.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsServices.put("descriptionAr", TableInfo.Column("descriptionAr", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // priceMin and priceMax are both nullable REAL, so a service may carry either
                // bound, both, or neither. The schema does not require priceMin to be at most
                // priceMax.
                _columnsServices.put("priceMin", TableInfo.Column("priceMin", "REAL", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServices.put("priceMax", TableInfo.Column("priceMax", "REAL", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsServices.put("currency", TableInfo.Column("currency", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                // active is required on every table that has it, yet has no default. This differs
                // from the counters in service_categories.
                _columnsServices.put("active", TableInfo.Column("active", "INTEGER", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsServices.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysServices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesServices: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoServices: TableInfo = TableInfo("services", _columnsServices,
                    _foreignKeysServices, _indicesServices)
                val _existingServices: TableInfo = read(connection, "services")
                if (!_infoServices.equals(_existingServices)) {
                    return ValidationResult(false, """
                            |services(tech.callania.astrasuwayda.data.local.ServiceEntity).
                            | Expected:
                            |""".trimMargin() + _infoServices + """
                            |
                            | Found:
                            |""".trimMargin() + _existingServices)
                }
                // Providers have 21 columns, and this map must list every one. A column present in
                // the file but missing here, or the reverse, makes equals fail.
                val _columnsProviders: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsProviders.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("displayNameAr", TableInfo.Column("displayNameAr", "TEXT",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("headlineAr", TableInfo.Column("headlineAr", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("phonePublic", TableInfo.Column("phonePublic", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("localityAr", TableInfo.Column("localityAr", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("addressAr", TableInfo.Column("addressAr", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("latitude", TableInfo.Column("latitude", "REAL", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("longitude", TableInfo.Column("longitude", "REAL", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("rating", TableInfo.Column("rating", "REAL", false, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                // reviewCount and verified are required INTEGER columns with no default, so any
                // insert must give them a value.
                _columnsProviders.put("reviewCount", TableInfo.Column("reviewCount", "INTEGER",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("verified", TableInfo.Column("verified", "INTEGER", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("whatsapp", TableInfo.Column("whatsapp", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("email", TableInfo.Column("email", "TEXT", false, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("websiteUrl", TableInfo.Column("websiteUrl", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("facebookUrl", TableInfo.Column("facebookUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("instagramUrl", TableInfo.Column("instagramUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("linkedinUrl", TableInfo.Column("linkedinUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("tiktokUrl", TableInfo.Column("tiktokUrl", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("active", TableInfo.Column("active", "INTEGER", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsProviders.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysProviders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesProviders: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoProviders: TableInfo = TableInfo("providers", _columnsProviders,
                    _foreignKeysProviders, _indicesProviders)
                val _existingProviders: TableInfo = read(connection, "providers")
                if (!_infoProviders.equals(_existingProviders)) {
                    return ValidationResult(false, """
                            |providers(tech.callania.astrasuwayda.data.local.ProviderEntity).
                            | Expected:
                            |""".trimMargin() + _infoProviders + """
                            |
                            | Found:
                            |""".trimMargin() + _existingProviders)
                }
                // Organizations have 13 columns. They mirror the provider contact fields but have
                // no location, rating, review count, verification or image columns.
                val _columnsOrganizations: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsOrganizations.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("descriptionAr", TableInfo.Column("descriptionAr", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("phonePublic", TableInfo.Column("phonePublic", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("whatsapp", TableInfo.Column("whatsapp", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("email", TableInfo.Column("email", "TEXT", false, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("websiteUrl", TableInfo.Column("websiteUrl", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("facebookUrl", TableInfo.Column("facebookUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("instagramUrl", TableInfo.Column("instagramUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("linkedinUrl", TableInfo.Column("linkedinUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("tiktokUrl", TableInfo.Column("tiktokUrl", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("active", TableInfo.Column("active", "INTEGER", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizations.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysOrganizations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesOrganizations: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoOrganizations: TableInfo = TableInfo("organizations",
                    _columnsOrganizations, _foreignKeysOrganizations, _indicesOrganizations)
                val _existingOrganizations: TableInfo = read(connection, "organizations")
                if (!_infoOrganizations.equals(_existingOrganizations)) {
                    return ValidationResult(false, """
                            |organizations(tech.callania.astrasuwayda.data.local.OrganizationEntity).
                            | Expected:
                            |""".trimMargin() + _infoOrganizations + """
                            |
                            | Found:
                            |""".trimMargin() + _existingOrganizations)
                }
                // organization_branches, reported with BranchEntity in the message, has 17
                // columns. Its id is the only primary key column.
                val _columnsOrganizationBranches: MutableMap<String, TableInfo.Column> =
                    mutableMapOf()
                _columnsOrganizationBranches.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                // organizationId is required. As in every table here, no foreign key is declared,
                // so the link to organizations is by value only.
                _columnsOrganizationBranches.put("organizationId",
                    TableInfo.Column("organizationId", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("nameAr", TableInfo.Column("nameAr", "TEXT", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("localityAr", TableInfo.Column("localityAr", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("addressAr", TableInfo.Column("addressAr", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("latitude", TableInfo.Column("latitude", "REAL",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("longitude", TableInfo.Column("longitude", "REAL",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("phonePublic", TableInfo.Column("phonePublic",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("whatsapp", TableInfo.Column("whatsapp", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("email", TableInfo.Column("email", "TEXT", false, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("websiteUrl", TableInfo.Column("websiteUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("facebookUrl", TableInfo.Column("facebookUrl",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("instagramUrl", TableInfo.Column("instagramUrl",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("linkedinUrl", TableInfo.Column("linkedinUrl",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("tiktokUrl", TableInfo.Column("tiktokUrl", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("active", TableInfo.Column("active", "INTEGER", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOrganizationBranches.put("updatedAt", TableInfo.Column("updatedAt", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysOrganizationBranches: MutableSet<TableInfo.ForeignKey> =
                    mutableSetOf()
                val _indicesOrganizationBranches: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoOrganizationBranches: TableInfo = TableInfo("organization_branches",
                    _columnsOrganizationBranches, _foreignKeysOrganizationBranches,
                    _indicesOrganizationBranches)
                val _existingOrganizationBranches: TableInfo =
                    read(connection, "organization_branches")
                if (!_infoOrganizationBranches.equals(_existingOrganizationBranches)) {
                    return ValidationResult(false, """
                            |organization_branches(tech.callania.astrasuwayda.data.local.BranchEntity).
                            | Expected:
                            |""".trimMargin() + _infoOrganizationBranches + """
                            |
                            | Found:
                            |""".trimMargin() + _existingOrganizationBranches)
                }
                // Composite key: providerId has position 1 and serviceId position 2, matching the
                // order in PRIMARY KEY(providerId, serviceId). Swapping the two positions would
                // make validation fail even though the column set is the same.
                val _columnsProviderServices: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsProviderServices.put("providerId", TableInfo.Column("providerId", "TEXT",
                    true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderServices.put("serviceId", TableInfo.Column("serviceId", "TEXT", true,
                    2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderServices.put("priceTextAr", TableInfo.Column("priceTextAr", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // availabilityTextAr exists only on provider links. branch_services has no such
                // column, so the two link tables do not share one row shape.
                _columnsProviderServices.put("availabilityTextAr",
                    TableInfo.Column("availabilityTextAr", "TEXT", false, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderServices.put("descriptionAr", TableInfo.Column("descriptionAr",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderServices.put("descriptionEn", TableInfo.Column("descriptionEn",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProviderServices.put("active", TableInfo.Column("active", "INTEGER", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysProviderServices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesProviderServices: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoProviderServices: TableInfo = TableInfo("provider_services",
                    _columnsProviderServices, _foreignKeysProviderServices,
                    _indicesProviderServices)
                val _existingProviderServices: TableInfo = read(connection, "provider_services")
                if (!_infoProviderServices.equals(_existingProviderServices)) {
                    return ValidationResult(false, """
                            |provider_services(tech.callania.astrasuwayda.data.local.ProviderServiceEntity).
                            | Expected:
                            |""".trimMargin() + _infoProviderServices + """
                            |
                            | Found:
                            |""".trimMargin() + _existingProviderServices)
                }
                // Same composite-key scheme as provider_services: branchId is at position 1 and
                // serviceId at 2, with six columns in all.
                val _columnsBranchServices: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsBranchServices.put("branchId", TableInfo.Column("branchId", "TEXT", true, 1,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBranchServices.put("serviceId", TableInfo.Column("serviceId", "TEXT", true,
                    2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBranchServices.put("priceTextAr", TableInfo.Column("priceTextAr", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBranchServices.put("descriptionAr", TableInfo.Column("descriptionAr",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBranchServices.put("descriptionEn", TableInfo.Column("descriptionEn",
                    "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBranchServices.put("active", TableInfo.Column("active", "INTEGER", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysBranchServices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesBranchServices: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoBranchServices: TableInfo = TableInfo("branch_services",
                    _columnsBranchServices, _foreignKeysBranchServices, _indicesBranchServices)
                val _existingBranchServices: TableInfo = read(connection, "branch_services")
                if (!_infoBranchServices.equals(_existingBranchServices)) {
                    return ValidationResult(false, """
                            |branch_services(tech.callania.astrasuwayda.data.local.BranchServiceEntity).
                            | Expected:
                            |""".trimMargin() + _infoBranchServices + """
                            |
                            | Found:
                            |""".trimMargin() + _existingBranchServices)
                }
                // favorite_services has just two required columns keyed by serviceId. Saving the
                // same service twice hits the primary key instead of adding a duplicate row.
                val _columnsFavoriteServices: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsFavoriteServices.put("serviceId", TableInfo.Column("serviceId", "TEXT", true,
                    1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteServices.put("savedAtEpochMs", TableInfo.Column("savedAtEpochMs",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysFavoriteServices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesFavoriteServices: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoFavoriteServices: TableInfo = TableInfo("favorite_services",
                    _columnsFavoriteServices, _foreignKeysFavoriteServices,
                    _indicesFavoriteServices)
                val _existingFavoriteServices: TableInfo = read(connection, "favorite_services")
                if (!_infoFavoriteServices.equals(_existingFavoriteServices)) {
                    return ValidationResult(false, """
                            |favorite_services(tech.callania.astrasuwayda.data.local.FavoriteServiceEntity).
                            | Expected:
                            |""".trimMargin() + _infoFavoriteServices + """
                            |
                            | Found:
                            |""".trimMargin() + _existingFavoriteServices)
                }
                // sync_metadata is the last table checked. Reaching the return below means all
                // nine tables matched.
                val _columnsSyncMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsSyncMetadata.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsSyncMetadata.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSyncMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSyncMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSyncMetadata: TableInfo = TableInfo("sync_metadata", _columnsSyncMetadata,
                    _foreignKeysSyncMetadata, _indicesSyncMetadata)
                val _existingSyncMetadata: TableInfo = read(connection, "sync_metadata")
                if (!_infoSyncMetadata.equals(_existingSyncMetadata)) {
                    return ValidationResult(false, """
                            |sync_metadata(tech.callania.astrasuwayda.data.local.SyncMetaEntity).
                            | Expected:
                            |""".trimMargin() + _infoSyncMetadata + """
                            |
                            | Found:
                            |""".trimMargin() + _existingSyncMetadata)
                }
                // Valid result with no message, so Room goes on opening the database.
                return ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * Lists the nine tables the tracker watches. The shadow-table map would pair FTS tables with
     * their content tables, and the view map would pair views with their source tables. Both are
     * empty because this schema has neither.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "service_categories",
            "services", "providers", "organizations", "organization_branches", "provider_services",
            "branch_services", "favorite_services", "sync_metadata")
    }

    /**
     * Deletes the rows of all nine tables but keeps the tables themselves. The false flag tells
     * performClear there are no foreign keys to handle, which matches the empty foreign-key sets
     * in the validation.
     */
    public override fun clearAllTables() {
        super.performClear(false, "service_categories", "services", "providers", "organizations",
            "organization_branches", "provider_services", "branch_services", "favorite_services",
            "sync_metadata")
    }

    /**
     * Maps the one DAO interface to the converter classes its implementation reports through
     * getRequiredConverters(). Room can then match them against the converter instances supplied
     * when the database is built.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, so Room has no auto-migration spec classes to look up or instantiate
     * for this database.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so no automatic migrations between schema versions come from this
     * class.
     */
    public override
            fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Every call returns the same DAO instance, held by the lazy field above.
     */
    public override fun catalogDao(): CatalogDao = _catalogDao.value
}
