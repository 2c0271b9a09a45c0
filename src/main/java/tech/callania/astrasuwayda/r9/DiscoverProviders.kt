package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.CoroutineScope

/**
 * Same search as discoverOrganizations, but with providers true.
 */
internal suspend fun discoverProviders(
    scope: CoroutineScope,
    repository: R9Repository,
    nameQuery: String,
): List<MarketplaceEntityDto> = repository.discover(nameQuery, providers = true)
