package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.CoroutineScope

/**
 * Same search as discoverProviders, but with providers false.
 */
internal suspend fun discoverOrganizations(
    scope: CoroutineScope,
    repository: R9Repository,
    nameQuery: String,
): List<MarketplaceEntityDto> = repository.discover(nameQuery, providers = false)
