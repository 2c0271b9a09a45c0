/*
 * Enriches ratings for deduplicated search results, passing a fixed 12 to enrichRatingMap.
 */
package tech.callania.astrasuwayda.r9

internal suspend fun R9Repository.searchRatings(unique: List<MarketplaceEntityDto>) =
    enrichRatingMap(unique, 12)
