/*
 * Holds the locally stored lists of categories, services, providers, organizations, branches and
 * their service links, plus favorite service ids, last update time and dataset version. Every
 * field has an empty or null default, so a no-argument instance is an empty snapshot. Root
 * categories are derived on demand from the category list rather than stored.
 */
package tech.callania.astrasuwayda.data.repository

import tech.callania.astrasuwayda.data.local.BranchEntity
import tech.callania.astrasuwayda.data.local.BranchServiceEntity
import tech.callania.astrasuwayda.data.local.CategoryEntity
import tech.callania.astrasuwayda.data.local.OrganizationEntity
import tech.callania.astrasuwayda.data.local.ProviderEntity
import tech.callania.astrasuwayda.data.local.ProviderServiceEntity
import tech.callania.astrasuwayda.data.local.ServiceEntity

/**
 * Local data snapshot for screen consumption.
 */
data class HomeSnapshot(
    val categories: List<CategoryEntity> = emptyList(),
    val services: List<ServiceEntity> = emptyList(),
    val providers: List<ProviderEntity> = emptyList(),
    val organizations: List<OrganizationEntity> = emptyList(),
    val branches: List<BranchEntity> = emptyList(),
    val providerServices: List<ProviderServiceEntity> = emptyList(),
    val branchServices: List<BranchServiceEntity> = emptyList(),
    val favoriteServiceIds: List<String> = emptyList(),
    val lastUpdatedEpochMs: Long? = null,
    val datasetVersion: String? = null,
) {
    /**
     * A category must be active, flagged root and have no parent; one flagged root but with a
     * parentId is dropped. Results sort by sortOrder, with ties ordered by nameAr in plain string
     * order, and an empty list yields an empty list.
     */
    fun getRootCategories(): List<CategoryEntity> = categories
        .filter { it.active && it.isRoot && it.parentId == null }
        .sortedWith(compareBy<CategoryEntity> { it.sortOrder }.thenBy { it.nameAr })
}
