/*
 * Returns this identity's rating pair for an entity; null when no identity or on failure.
 */
package tech.callania.astrasuwayda.r9

suspend fun R9ViewModel.fetchMyRating(entity: MarketplaceEntityDto): Pair<Int?, String?>? {
    if (_auth.value.identity == null) return null
    return runCatching {
        repository.myRating(entity.entityType, entity.entityId)
    }.getOrNull()
}
