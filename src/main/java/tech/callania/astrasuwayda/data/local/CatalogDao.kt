/*
 * Declares the Room access layer for the cached catalog. Flow queries re-emit whenever their table
 * changes, so screens follow later inserts and clears without polling. Suspend queries give
 * one-off reads and counts. REPLACE inserts and per-table clears are separate calls with no
 * transaction declared here. Because branch_services has foreign keys, its parent branch and
 * service rows must exist before its own rows are inserted.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    /**
     * Like the other observe methods, the first emission holds the current rows and later
     * emissions follow any change to the table.
     */
    @Query("SELECT * FROM organizations ORDER BY nameAr")
    fun observeOrganizations(): Flow<List<OrganizationEntity>>

    @Query("SELECT * FROM organization_branches ORDER BY nameAr")
    fun observeBranches(): Flow<List<BranchEntity>>

    @Query("SELECT * FROM providers ORDER BY nameAr")
    fun observeProviders(): Flow<List<ProviderEntity>>

    /**
     * Categories are ordered by their sortOrder value, not by name.
     */
    @Query("SELECT * FROM service_categories ORDER BY sortOrder")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM services ORDER BY nameAr")
    fun observeServices(): Flow<List<ServiceEntity>>

    @Query("SELECT * FROM provider_services")
    fun observeProviderServices(): Flow<List<ProviderServiceEntity>>

    @Query("SELECT * FROM branch_services")
    fun observeBranchServices(): Flow<List<BranchServiceEntity>>

    /**
     * Emits null while no row with this key exists, and emits again once putMeta writes it.
     */
    @Query("SELECT value FROM sync_meta WHERE `key` = :key")
    fun observeMeta(key: String): Flow<String?>

    @Query("SELECT value FROM sync_meta WHERE `key` = :key")
    suspend fun getMeta(key: String): String?

    @Query("SELECT COUNT(*) FROM service_categories WHERE active = 1")
    suspend fun activeCategoryCount(): Int

    /**
     * Counts only categories that are both active and roots. Right after the 1→2 migration every
     * old row has isRoot 0, so this returns 0 until categories are reinserted.
     */
    @Query("SELECT COUNT(*) FROM service_categories WHERE active = 1 AND isRoot = 1")
    suspend fun activeRootCategoryCount(): Int

    /**
     * Newest first, because savedAtEpochMs is the time the favorite was stored.
     */
    @Query("SELECT serviceId FROM favorite_services ORDER BY savedAtEpochMs DESC")
    fun observeFavoriteServiceIds(): Flow<List<String>>

    /**
     * serviceId is the primary key, so the result is only 0 or 1 and serves as an existence check.
     */
    @Query("SELECT COUNT(*) FROM favorite_services WHERE serviceId = :serviceId")
    suspend fun favoriteServiceCount(serviceId: String): Int

    /**
     * Saving an existing favorite again overwrites savedAtEpochMs, which moves it to the top of
     * observeFavoriteServiceIds.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavoriteService(item: FavoriteServiceEntity)

    @Query("DELETE FROM favorite_services WHERE serviceId = :serviceId")
    suspend fun deleteFavoriteService(serviceId: String)

    /**
     * Drops favorites whose service is missing or inactive. For example, a favorite for service
     * "s1" is removed if s1 has active = 0.
     */
    @Query("DELETE FROM favorite_services WHERE serviceId NOT IN (SELECT id FROM services WHERE active = 1)")
    suspend fun deleteOrphanFavorites()

    /**
     * REPLACE overwrites any row with the same primary key and keeps rows absent from the list;
     * call the matching clear first for a full refresh.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrganizations(items: List<OrganizationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBranches(items: List<BranchEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProviders(items: List<ProviderEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(items: List<CategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServices(items: List<ServiceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProviderServices(items: List<ProviderServiceEntity>)

    /**
     * Each branchId and serviceId must already exist in its parent table, or the foreign key
     * constraint fails.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBranchServices(items: List<BranchServiceEntity>)

    /**
     * Upserts one sync_meta entry keyed by its key column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMeta(item: SyncMetaEntity)

    @Query("DELETE FROM organizations") suspend fun clearOrganizations()
    /**
     * Cascades to branch_services rows that point at the removed branches.
     */
    @Query("DELETE FROM organization_branches") suspend fun clearBranches()
    @Query("DELETE FROM providers") suspend fun clearProviders()
    @Query("DELETE FROM service_categories") suspend fun clearCategories()
    /**
     * Cascades to branch_services, but favorite_services has no foreign key, so favorites stay
     * until deleteOrphanFavorites runs.
     */
    @Query("DELETE FROM services") suspend fun clearServices()
    @Query("DELETE FROM provider_services") suspend fun clearProviderServices()
    @Query("DELETE FROM branch_services") suspend fun clearBranchServices()
}
