/*
 * Summarizes ratings as an average and a count, both zero by default.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceRatingDto(
    val averageRating: Double = 0.0,
    val ratingCount: Int = 0
)
