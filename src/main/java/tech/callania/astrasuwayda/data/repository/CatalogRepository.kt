/*
 * Keeps a local Room copy of the service catalog in step with the remote CatalogApi and exposes it
 * as one reactive snapshot. Private mappers copy each DTO into its matching entity. sync compares
 * the stored dataset version with the server's. If they differ, or the cache fails hasUsableCache,
 * it downloads the bootstrap, validates it, and replaces every catalog table and both metadata
 * rows in one transaction. homeFlow joins ten DAO flows through two five-way combines, so a change
 * to any table re-emits a full HomeSnapshot. Favorites live in their own table that sync never
 * clears, and search and release lookups pass straight to the API.
 */
package tech.callania.astrasuwayda.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tech.callania.astrasuwayda.data.local.BranchEntity
import tech.callania.astrasuwayda.data.local.BranchServiceEntity
import tech.callania.astrasuwayda.data.local.CatalogDao
import tech.callania.astrasuwayda.data.local.CatalogDatabase
import tech.callania.astrasuwayda.data.local.CategoryEntity
import tech.callania.astrasuwayda.data.local.FavoriteServiceEntity
import tech.callania.astrasuwayda.data.local.OrganizationEntity
import tech.callania.astrasuwayda.data.local.ProviderEntity
import tech.callania.astrasuwayda.data.local.ProviderServiceEntity
import tech.callania.astrasuwayda.data.local.ServiceEntity
import tech.callania.astrasuwayda.data.local.SyncMetaEntity
import tech.callania.astrasuwayda.data.remote.AndroidReleaseDto
import tech.callania.astrasuwayda.data.remote.AssistantSearchRequestDto
import tech.callania.astrasuwayda.data.remote.AssistantSearchResponseDto
import tech.callania.astrasuwayda.data.remote.BranchDto
import tech.callania.astrasuwayda.data.remote.BranchServiceDto
import tech.callania.astrasuwayda.data.remote.CatalogApi
import tech.callania.astrasuwayda.data.remote.CategoryDto
import tech.callania.astrasuwayda.data.remote.OrganizationDto
import tech.callania.astrasuwayda.data.remote.ProviderDto
import tech.callania.astrasuwayda.data.remote.ProviderServiceDto
import tech.callania.astrasuwayda.data.remote.ServiceDto

/**
 * Metadata key written by sync and read by homeFlow and hasUsableCache; renaming it leaves
 * previously stored values unread.
 */
private const val META_DATASET_VERSION = "dataset_version"

/**
 * Stored as a decimal string of epoch milliseconds, and parsed back to a Long in homeFlow.
 */
private const val META_LAST_UPDATED = "last_updated_epoch_ms"

/**
 * Field-for-field copy with no conversion or filtering, so inactive rows are stored too and keep
 * their active flag.
 */
private fun CategoryDto.toEntity() = CategoryEntity(
    id = id,
    parentId = parentId,
    rootId = rootId,
    depth = depth,
    isRoot = isRoot,
    slug = slug,
    nameAr = nameAr,
    iconKey = iconKey,
    sortOrder = sortOrder,
    childCount = childCount,
    serviceCount = serviceCount,
    breadcrumbAr = breadcrumbAr,
    active = active,
    updatedAt = updatedAt
)

/**
 * Prices and currency pass through unchanged, nulls included; no check that priceMin is at most
 * priceMax.
 */
private fun ServiceDto.toEntity() = ServiceEntity(
    id = id,
    categoryId = categoryId,
    nameAr = nameAr,
    descriptionAr = descriptionAr,
    priceMin = priceMin,
    priceMax = priceMax,
    currency = currency,
    active = active,
    updatedAt = updatedAt
)

private fun ProviderDto.toEntity() = ProviderEntity(
    id = id,
    displayNameAr = displayNameAr,
    headlineAr = headlineAr,
    phonePublic = phonePublic,
    localityAr = localityAr,
    addressAr = addressAr,
    latitude = latitude,
    longitude = longitude,
    rating = rating,
    reviewCount = reviewCount,
    verified = verified,
    imageUrl = imageUrl,
    whatsapp = whatsapp,
    email = email,
    websiteUrl = websiteUrl,
    facebookUrl = facebookUrl,
    instagramUrl = instagramUrl,
    linkedinUrl = linkedinUrl,
    tiktokUrl = tiktokUrl,
    active = active,
    updatedAt = updatedAt
)

private fun OrganizationDto.toEntity() = OrganizationEntity(
    id = id,
    nameAr = nameAr,
    descriptionAr = descriptionAr,
    phonePublic = phonePublic,
    whatsapp = whatsapp,
    email = email,
    websiteUrl = websiteUrl,
    facebookUrl = facebookUrl,
    instagramUrl = instagramUrl,
    linkedinUrl = linkedinUrl,
    tiktokUrl = tiktokUrl,
    active = active,
    updatedAt = updatedAt
)

private fun BranchDto.toEntity() = BranchEntity(
    id = id,
    organizationId = organizationId,
    nameAr = nameAr,
    localityAr = localityAr,
    addressAr = addressAr,
    latitude = latitude,
    longitude = longitude,
    phonePublic = phonePublic,
    whatsapp = whatsapp,
    email = email,
    websiteUrl = websiteUrl,
    facebookUrl = facebookUrl,
    instagramUrl = instagramUrl,
    linkedinUrl = linkedinUrl,
    tiktokUrl = tiktokUrl,
    active = active,
    updatedAt = updatedAt
)

/**
 * Join row keyed by providerId and serviceId; nothing here checks that either id exists among the
 * inserted providers or services.
 */
private fun ProviderServiceDto.toEntity() = ProviderServiceEntity(
    providerId = providerId,
    serviceId = serviceId,
    priceTextAr = priceTextAr,
    availabilityTextAr = availabilityTextAr,
    descriptionAr = descriptionAr,
    descriptionEn = descriptionEn,
    active = active
)

private fun BranchServiceDto.toEntity() = BranchServiceEntity(
    branchId = branchId,
    serviceId = serviceId,
    priceTextAr = priceTextAr,
    descriptionAr = descriptionAr,
    descriptionEn = descriptionEn,
    active = active
)

/**
 * The typed combine overloads in kotlinx.coroutines stop at five flows, so the ten sources are
 * split into this group and CatalogRelations.
 */
private data class CatalogCore(
    val categories: List<CategoryEntity>,
    val services: List<ServiceEntity>,
    val providers: List<ProviderEntity>,
    val organizations: List<OrganizationEntity>,
    val branches: List<BranchEntity>
)

/**
 * Second half of the snapshot: join tables, favorite ids, and the two metadata values still as raw
 * strings.
 */
private data class CatalogRelations(
    val providerServices: List<ProviderServiceEntity>,
    val branchServices: List<BranchServiceEntity>,
    val favoriteServiceIds: List<String>,
    val lastUpdated: String?,
    val version: String?
)

class CatalogRepository(
    private val database: CatalogDatabase,
    private val api: CatalogApi
) {
    private val dao: CatalogDao = database.catalogDao()

    // combine emits only after every source has produced a value, then re-emits with the latest of
    // all five whenever any one changes.
    private val coreFlow: Flow<CatalogCore> = combine(
        dao.observeCategories(),
        dao.observeServices(),
        dao.observeProviders(),
        dao.observeOrganizations(),
        dao.observeBranches()
    ) { c, s, p, o, b ->
        CatalogCore(c, s, p, o, b)
    }

    private val relationsFlow: Flow<CatalogRelations> = combine(
        dao.observeProviderServices(),
        dao.observeBranchServices(),
        dao.observeFavoriteServiceIds(),
        dao.observeMeta(META_LAST_UPDATED),
        dao.observeMeta(META_DATASET_VERSION)
    ) { ps, bs, f, l, v ->
        CatalogRelations(ps, bs, f, l, v)
    }

    // Emits nothing until all ten DAO flows have produced a value. lastUpdated is parsed here, so
    // "1700000000000" becomes 1700000000000L, while a missing or non-numeric value such as "abc"
    // becomes null.
    val homeFlow: Flow<HomeSnapshot> = combine(coreFlow, relationsFlow) { core, rel ->
        HomeSnapshot(
            categories = core.categories,
            services = core.services,
            providers = core.providers,
            organizations = core.organizations,
            branches = core.branches,
            providerServices = rel.providerServices,
            branchServices = rel.branchServices,
            favoriteServiceIds = rel.favoriteServiceIds,
            lastUpdatedEpochMs = rel.lastUpdated?.toLongOrNull(),
            datasetVersion = rel.version
        )
    }

    // True only when the stored version starts with "m2-" and at least one active category and one
    // active root category exist. A missing version row gives null, which the compare against true
    // turns into false.
    suspend fun hasUsableCache(): Boolean {
        val version = dao.getMeta(META_DATASET_VERSION)
        return version?.startsWith("m2-") == true &&
            dao.activeCategoryCount() > 0 &&
            dao.activeRootCategoryCount() > 0
    }

    // On a full run it reports 0.08, 0.25, 0.62, 0.82 and 1 in that order, or only 0.08 then 1
    // when already current. Errors from the API calls escape to the caller.
    suspend fun sync(onProgress: (Float, String) -> Unit): SyncResult {
        onProgress(0.08f, "جاري الاتصال بمنصة CivicHub…")
        val currentVersion = dao.getMeta(META_DATASET_VERSION)
        val versionInfo = api.getCatalogVersion()

        // Skips the download only when a version is stored, it equals the server's, and the cache
        // is usable. For example, a stored "m2-5" matching a server "m2-5" returns UpToDate, but a
        // matching version without the "m2-" prefix still forces a full download.
        if (currentVersion != null && currentVersion == versionInfo.datasetVersion && hasUsableCache()) {
            onProgress(1f, "البيانات محدثة")
            return SyncResult.UpToDate(versionInfo.datasetVersion)
        }

        onProgress(0.25f, "جاري تنزيل دليل الخدمات المنظّم…")
        val bootstrap = api.getBootstrap()

        onProgress(0.62f, "جاري التحقق من بنية التصنيفات…")
        // If validation throws, it does so before any table is cleared, so the previous cache
        // stays as it was.
        CatalogValidator.validate(bootstrap)

        onProgress(0.82f, "جاري حفظ الدليل على الجهاز…")
        // All clears and inserts share one Room transaction, so an exception rolls back
        // everything. Clearing goes from the join tables through branches, organizations,
        // providers and services to categories. Inserting runs in the reverse direction,
        // categories first.
        database.withTransaction {
            dao.clearProviderServices()
            dao.clearBranchServices()
            dao.clearBranches()
            dao.clearOrganizations()
            dao.clearProviders()
            dao.clearServices()
            dao.clearCategories()

            dao.insertCategories(bootstrap.categories.map { it.toEntity() })
            dao.insertServices(bootstrap.services.map { it.toEntity() })
            dao.insertProviders(bootstrap.providers.map { it.toEntity() })
            dao.insertOrganizations(bootstrap.organizations.map { it.toEntity() })
            dao.insertBranches(bootstrap.branches.map { it.toEntity() })
            dao.insertProviderServices(bootstrap.providerServices.map { it.toEntity() })
            dao.insertBranchServices(bootstrap.branchServices.map { it.toEntity() })
            // Runs after the new services are inserted, so it works against the fresh catalog
            // rather than the old one.
            dao.deleteOrphanFavorites()
            // The version is written inside the same transaction, so a sync that fails never
            // records a version whose data was not saved.
            dao.putMeta(SyncMetaEntity(META_DATASET_VERSION, bootstrap.datasetVersion))
            // Uses the device clock at save time, not a time supplied by the server.
            dao.putMeta(SyncMetaEntity(META_LAST_UPDATED, System.currentTimeMillis().toString()))
        }

        onProgress(1f, "تم تحديث دليل السويداء")
        return SyncResult.Updated(bootstrap.datasetVersion)
    }

    // Only the query is trimmed; coordinates and limit are sent as given, with limit defaulting to
    // 20. Results are returned directly and not stored locally.
    suspend fun assistantSearch(
        query: String,
        latitude: Double? = null,
        longitude: Double? = null,
        limit: Int = 20
    ): AssistantSearchResponseDto = api.assistantSearch(
        AssistantSearchRequestDto(
            query = query.trim(),
            latitude = latitude,
            longitude = longitude,
            limit = limit
        )
    )

    suspend fun getAndroidRelease(): AndroidReleaseDto = api.getAndroidRelease()

    // Flips the favorite state of serviceId and returns the new state: true if it was just added,
    // false if it was just removed.
    suspend fun toggleFavorite(serviceId: String): Boolean {
        val exists = dao.favoriteServiceCount(serviceId) > 0
        return if (exists) {
            dao.deleteFavoriteService(serviceId)
            false
        } else {
            // Stores the id together with the current epoch milliseconds.
            dao.insertFavoriteService(FavoriteServiceEntity(serviceId, System.currentTimeMillis()))
            true
        }
    }
}
