/*
 * Refreshes ratings for a chunk of entities concurrently, with one public-rating request per
 * entity, and returns pairs of "type:id" key and rating in chunk order.
 */
package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun R9Repository.enrichBatch(chunk: List<MarketplaceEntityDto>) =
    coroutineScope {
        chunk.map { entity ->
            async {
                val key = "${entity.entityType}:${entity.entityId}"
                // A thrown error, an unsuccessful response or an empty body falls back to the
                // entity's existing rating, so one bad request does not fail the whole batch.
                val rating =
                    runCatching { api.publicRating(entity.entityType, entity.entityId) }
                        .getOrNull()
                        ?.takeIf { it.isSuccessful }
                        ?.body()
                        ?.let { MarketplaceRatingDto(it.averageRating, it.ratingCount) }
                        ?: entity.rating
                key to rating
            }
        }.awaitAll()
    }
