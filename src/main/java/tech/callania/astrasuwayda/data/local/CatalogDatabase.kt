/*
 * Declares the Room database over the nine catalog tables and gives access to the single DAO. It
 * also defines the step-by-step migrations that move an installed database from version 1 to 2 and
 * from 2 to 3. Room applies these migrations only when they are passed to the database builder's
 * addMigrations.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * With exportSchema true, Room writes each version's schema as JSON to the schema location set in
 * the build configuration.
 */
@Database(
    entities = [
        OrganizationEntity::class,
        BranchEntity::class,
        ProviderEntity::class,
        CategoryEntity::class,
        ServiceEntity::class,
        ProviderServiceEntity::class,
        BranchServiceEntity::class,
        FavoriteServiceEntity::class,
        SyncMetaEntity::class,
    ],
    version = 3,
    exportSchema = true,
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao

    companion object {
        /**
         * Adds the category hierarchy columns and the favorites table. In SQLite, an ADD COLUMN
         * that is NOT NULL needs a DEFAULT to fill existing rows. Old categories therefore become
         * depth 0, isRoot 0, with zero counts and an empty breadcrumb.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE service_categories ADD COLUMN parentId TEXT")
                db.execSQL("ALTER TABLE service_categories ADD COLUMN rootId TEXT")
                db.execSQL("ALTER TABLE service_categories ADD COLUMN depth INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE service_categories ADD COLUMN isRoot INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE service_categories ADD COLUMN childCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE service_categories ADD COLUMN serviceCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE service_categories ADD COLUMN breadcrumbAr TEXT NOT NULL DEFAULT ''")
                // This table must match FavoriteServiceEntity exactly, or Room's schema check
                // after migration fails.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS favorite_services (
                        serviceId TEXT NOT NULL,
                        savedAtEpochMs INTEGER NOT NULL,
                        PRIMARY KEY(serviceId)
                    )
                """.trimIndent())
            }
        }

        /**
         * Every added column is nullable TEXT, so no default is needed and existing rows read as
         * null.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE provider_services ADD COLUMN descriptionAr TEXT")
                db.execSQL("ALTER TABLE provider_services ADD COLUMN descriptionEn TEXT")
                db.execSQL("ALTER TABLE branch_services ADD COLUMN descriptionAr TEXT")
                db.execSQL("ALTER TABLE branch_services ADD COLUMN descriptionEn TEXT")
                // Contact columns shared by providers, organizations and branches
                listOf("whatsapp","email","websiteUrl","facebookUrl","instagramUrl","linkedinUrl","tiktokUrl").forEach { c ->
                    db.execSQL("ALTER TABLE providers ADD COLUMN $c TEXT")
                    // Seven contact names times three tables gives 21 ALTER statements in total.
                    db.execSQL("ALTER TABLE organizations ADD COLUMN $c TEXT")
                    db.execSQL("ALTER TABLE organization_branches ADD COLUMN $c TEXT")
                }
            }
        }
    }
}
