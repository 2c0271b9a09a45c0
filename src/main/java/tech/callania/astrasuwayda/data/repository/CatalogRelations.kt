package tech.callania.astrasuwayda.data.repository

import tech.callania.astrasuwayda.data.local.BranchServiceEntity
import tech.callania.astrasuwayda.data.local.ProviderServiceEntity

/**
 * Link rows, favourite ids and two optional metadata strings; file-private like CatalogCore.
 */
private data class CatalogRelations(
    val providerServices: List<ProviderServiceEntity>,
    val branchServices: List<BranchServiceEntity>,
    val favoriteServiceIds: List<String>,
    val lastUpdated: String?,
    val version: String?
)
