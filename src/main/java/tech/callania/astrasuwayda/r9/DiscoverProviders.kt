package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.CoroutineScope

/**
 * Same search as discoverOrganizations, but with includeProviders true.
 */
internal suspend fun discoverProviders(
    scope: CoroutineScope,
    repository: R9Repository,
    nameQuery: String,
): List<MarketplaceEntityDto> = discover(scope, repository, nameQuery, includeProviders = true)
