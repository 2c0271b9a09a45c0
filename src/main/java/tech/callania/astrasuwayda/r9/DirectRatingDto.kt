/*
 * Rating summary of one entity, with a default for every field: zero, empty or null.
 */
package tech.callania.astrasuwayda.r9

data class DirectRatingDto(
    val entityType: String? = null,
    val entityId: String? = null,
    val averageRating: Double = 0.0,
    val ratingCount: Int = 0,
    val reviews: List<DirectReviewDto> = emptyList(),
    val policy: String? = null
)
