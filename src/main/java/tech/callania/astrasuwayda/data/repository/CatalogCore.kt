package tech.callania.astrasuwayda.data.repository

import tech.callania.astrasuwayda.data.local.BranchEntity
import tech.callania.astrasuwayda.data.local.CategoryEntity
import tech.callania.astrasuwayda.data.local.OrganizationEntity
import tech.callania.astrasuwayda.data.local.ProviderEntity
import tech.callania.astrasuwayda.data.local.ServiceEntity

/**
 * Bundles the five main catalog entity lists as one value; being private, it is visible only
 * within this file.
 */
private data class CatalogCore(
    val categories: List<CategoryEntity>,
    val services: List<ServiceEntity>,
    val providers: List<ProviderEntity>,
    val organizations: List<OrganizationEntity>,
    val branches: List<BranchEntity>
)
