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
        // Each variant is searched live in the directory under the parent plan, so its intent
        // (not the variant's own) decides which rows count.
        async<List<MarketplaceEntityDto>> { repository.searchCapability(plan, q) }
    }

    // One failing query fails the whole search.
    val searched = requests.awaitAll().flatten()

    // Falls back to a name lookup only when the plain search found nothing.
    if (searched.isEmpty() && R14NameSearchPolicy.isNameLookup(plan)) {
        // A timeout after 3 seconds counts as no results.
        val resolved = withTimeoutOrNull(3_000) { repository.searchNamed(plan) }.orEmpty()
        if (resolved.isNotEmpty()) {
            return resolved.take(30)
        }
    }

    val deduped = searched
        .distinctBy { "${it.entityType}:${it.entityId}:${it.matchedTargetKind}:${it.matchedTargetId}" }
        .take(50)

    if (!includeRatings) return deduped

    // On timeout or a missing key, each result keeps its existing rating.
    val ratings = withTimeoutOrNull(1_200) { repository.searchRatings(deduped) }.orEmpty()
    return deduped.map { result ->
        result.copy(
            rating = ratings["${result.entityType}:${result.entityId}"] ?: result.rating,
        )
    }
}
