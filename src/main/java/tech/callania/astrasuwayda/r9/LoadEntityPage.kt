/*
 * Opens an entity page by running the detail, public-rating and own-rating fetches concurrently,
 * then writing all results into the detail state at once.
 */
package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun R9ViewModel.openEntityDetail(entity: MarketplaceEntityDto) = coroutineScope {
    val detailJob = async { fetchEntityDetail(entity) }
    val ratingJob = async { fetchPublicRating(entity) }
    val myRatingJob = async { fetchMyRating(entity) }
    // Awaiting only after all three launch keeps them parallel.
    val detail = detailJob.await()
    val rating = ratingJob.await()
    val my = myRatingJob.await()
    // Sets the first six fields; the remaining two keep their defaults.
    _detail.value = _detail.value.copy(
        detail,
        false,
        rating,
        false,
        my?.first,
        my?.second.orEmpty()
    )
}
