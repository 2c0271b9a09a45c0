/*
 * Loads catalog organizations and providers in parallel into one deduplicated, capped candidate
 * list.
 */
package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun R9Repository.catalogCandidates(scope: CoroutineScope): List<MarketplaceEntityDto> {
    val orgsDeferred = scope.async { fetchCatalogOrganizations() }
    val providersDeferred = scope.async { fetchCatalogProviders() }
    // Organization entries come first, so each repeated type:id keeps its first copy; at most 24
    // survive.
    return (orgsDeferred.await() + providersDeferred.await())
        .distinctBy { "${it.entityType}:${it.entityId}" }
        .take(24)
}
