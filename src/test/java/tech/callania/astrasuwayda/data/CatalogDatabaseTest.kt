/*
 * Checks CatalogDatabase at the DAO level: one test inserts rows and reads back filtered
 * categories, replaced metadata and ordered favourites, and removes orphans; the other writes a
 * version 1 schema by hand and opens it through the same migrations the app registers. Each test
 * opens its own named database file and closes it at the end.
 */
package tech.callania.astrasuwayda.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tech.callania.astrasuwayda.data.local.CatalogDatabase
import tech.callania.astrasuwayda.data.local.CategoryEntity
import tech.callania.astrasuwayda.data.local.FavoriteServiceEntity
import tech.callania.astrasuwayda.data.local.ServiceEntity
import tech.callania.astrasuwayda.data.local.SyncMetaEntity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogDatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Built the way AppContainer builds it. */
    private fun open(name: String) = Room.databaseBuilder(app, CatalogDatabase::class.java, name)
        .addMigrations(CatalogDatabase.MIGRATION_1_2, CatalogDatabase.MIGRATION_2_3)
        .build()

    /**
     * The id is reused for several text columns; only active is varied, and it decides whether
     * observeCategories returns the row.
     */
    private fun category(id: String, active: Boolean = true) =
        CategoryEntity(id, null, id, 0, true, id, "فئة $id", null, 0, 0, 1, "فئة $id", active, null)

    /**
     * Every service belongs to category c1.
     */
    private fun service(id: String) = ServiceEntity(id, "c1", "خدمة $id", null, null, null, null, true, null)

    @Test
    fun insertObserveFavouritesAndOrphans() = runBlocking {
        val db = open("catalog-test.db")
        val dao = db.catalogDao()
        dao.insertCategories(listOf(category("c1"), category("c2", active = false)))
        dao.insertServices(listOf(service("s1"), service("s2")))
        dao.putMeta(SyncMetaEntity("dataset_version", "m2-a"))
        // The same key is written twice, and the read at 462 expects the second value to replace
        // the first.
        dao.putMeta(SyncMetaEntity("dataset_version", "m2-b"))

        // c2 is inactive, so only c1 is observed; it is also the one active root, which gives 1 at
        // 461.
        assertEquals(listOf("c1"), dao.observeCategories().first().map { it.id })
        assertEquals(1, dao.activeRootCategoryCount())
        assertEquals("m2-b", dao.observeMeta("dataset_version").first())

        dao.insertFavoriteService(FavoriteServiceEntity("s1", 1))
        dao.insertFavoriteService(FavoriteServiceEntity("s2", 2))
        // The favourites come back with the higher second argument first: s2 (2) before s1 (1).
        assertEquals(listOf("s2", "s1"), dao.observeFavoriteServiceIds().first())
        dao.deleteFavoriteService("s2")
        assertEquals(0, dao.favoriteServiceCount("s2"))

        // After this step s1 is still a favourite but its service is gone; s2 is reinserted and
        // favourited again, so deleteOrphanFavorites drops s1 and leaves only s2.
        dao.clearServices()
        dao.insertServices(listOf(service("s2")))
        dao.insertFavoriteService(FavoriteServiceEntity("s2", 3))
        dao.deleteOrphanFavorites()
        assertEquals(listOf("s2"), dao.observeFavoriteServiceIds().first())
        db.close()
    }

    @Test
    fun versionOneDatabaseMigratesToThree() = runBlocking {
        // getDatabasePath is used so that Room, given the same name at 494, opens this very file.
        val file = app.getDatabasePath("catalog-v1.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE service_categories (id TEXT NOT NULL, slug TEXT NOT NULL, nameAr TEXT NOT NULL, iconKey TEXT, sortOrder INTEGER NOT NULL, active INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE services (id TEXT NOT NULL, categoryId TEXT NOT NULL, nameAr TEXT NOT NULL, descriptionAr TEXT, priceMin REAL, priceMax REAL, currency TEXT, active INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE providers (id TEXT NOT NULL, displayNameAr TEXT NOT NULL, headlineAr TEXT, phonePublic TEXT, localityAr TEXT, addressAr TEXT, latitude REAL, longitude REAL, rating REAL, reviewCount INTEGER NOT NULL, verified INTEGER NOT NULL, imageUrl TEXT, active INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE organizations (id TEXT NOT NULL, nameAr TEXT NOT NULL, descriptionAr TEXT, phonePublic TEXT, active INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE organization_branches (id TEXT NOT NULL, organizationId TEXT NOT NULL, nameAr TEXT NOT NULL, localityAr TEXT, addressAr TEXT, latitude REAL, longitude REAL, phonePublic TEXT, active INTEGER NOT NULL, updatedAt TEXT, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE provider_services (providerId TEXT NOT NULL, serviceId TEXT NOT NULL, priceTextAr TEXT, availabilityTextAr TEXT, active INTEGER NOT NULL, PRIMARY KEY(providerId, serviceId))")
            v1.execSQL("CREATE TABLE branch_services (branchId TEXT NOT NULL, serviceId TEXT NOT NULL, priceTextAr TEXT, active INTEGER NOT NULL, PRIMARY KEY(branchId, serviceId))")
            v1.execSQL("CREATE TABLE sync_metadata (`key` TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(`key`))")
            v1.execSQL("INSERT INTO service_categories VALUES ('c1', 'health', 'صحة', NULL, 1, 1, NULL)")
            v1.execSQL("INSERT INTO sync_metadata VALUES ('dataset_version', 'm2-old')")
            // Setting the user version to 1 is what makes Room run MIGRATION_1_2 and then
            // MIGRATION_2_3 when it opens the file.
            v1.version = 1
        }
        val db = open("catalog-v1.db")
        val dao = db.catalogDao()
        val migrated = dao.observeCategories().first().single()
        assertEquals("صحة", migrated.nameAr)
        // The columns added by the migrations come back with the defaults the migrations give
        // them, while the old name and metadata survive unchanged.
        assertEquals(0, migrated.depth)
        assertFalse(migrated.isRoot)
        assertEquals("", migrated.breadcrumbAr)
        assertEquals("m2-old", dao.getMeta("dataset_version"))
        // The favourites table must exist after the migration, and it accepts s1 even though no
        // service rows exist.
        dao.insertFavoriteService(FavoriteServiceEntity("s1", 1))
        assertTrue(dao.favoriteServiceCount("s1") == 1)
        db.close()
    }
}
