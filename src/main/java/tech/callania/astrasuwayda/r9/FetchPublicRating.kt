/*
 * Fetches an entity's public rating; any failure yields null instead of throwing.
 */
package tech.callania.astrasuwayda.r9

suspend fun R9ViewModel.fetchPublicRating(entity: MarketplaceEntityDto): DirectRatingDto? =
    runCatching {
        repository.publicRating(entity.entityType, entity.entityId)
    }.getOrNull()
