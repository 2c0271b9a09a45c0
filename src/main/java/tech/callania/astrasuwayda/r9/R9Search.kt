package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CoroutineScope.r9Search(
    query: String,
    includeRatings: Boolean,
    repository: R9Repository,
): List<MarketplaceEntityDto> {
    val plan = R14SearchPolicy.plan(query)
    // Plans whose raw text is shorter than two characters return nothing without any request.
    if (plan.raw.length < 2) return emptyList()

    val requests = plan.queries.map { q ->
        async<List<MarketplaceEntityDto>> {
            if (plan.isNating) {
                listOf(repository.ensureNatingSeedAvailable(q))
            } else {
                // Tried in order: nating search if it returns results, then cached search, then
                // live search. Only a live-search failure propagates.
                runCatching { repository.searchCapabilityNating(q) }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?: runCatching { repository.searchCachedCapability(q) }
                        .getOrElse { runCatching { repository.searchCapability(q) }.getOrThrow() }
            }
        }
    }

    // One failing query fails the whole search.
    val searched = requests.awaitAll().flatten()

    // Falls back to a name lookup only when the plain search found nothing.
    if (searched.isEmpty() && R14NameSearchPolicy.isNameLookup(plan)) {
        // A timeout after 3 seconds counts as no results.
        val resolved = withTimeoutOrNull(3_000) { namedLookup(repository, plan) }.orEmpty()
        if (resolved.isNotEmpty()) {
            return resolved.take(30)
        }
    }

    val deduped = searched
        .distinctBy { "${it.entityType}:${it.entityId}:${it.matchedTargetKind}:${it.matchedTargetId}" }
        .take(50)

    if (!includeRatings) return deduped

    // On timeout or a missing key, each result keeps its existing rating.
    val ratings = withTimeoutOrNull(1_200) { ratingsFor(repository, deduped) }.orEmpty()
    return deduped.map { result ->
        result.copy(
            rating = ratings["${result.entityType}:${result.entityId}"] ?: result.rating,
        )
    }
}
