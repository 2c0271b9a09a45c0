/*
 * Bundles the marketplace home sections into one value: metadata, counts, categories, four entity
 * lists and offers.
 */
package tech.callania.astrasuwayda.r9

/**
 * Every field has a default, so an absent section is empty rather than null.
 */
data class MarketplaceHomeDto(
    val meta: MarketplaceMetaDto = MarketplaceMetaDto(),
    val counts: MarketplaceCountsDto = MarketplaceCountsDto(),
    val categories: List<MarketplaceCategoryDto> = emptyList(),
    val recommended: List<MarketplaceEntityDto> = emptyList(),
    val recentlyAdded: List<MarketplaceEntityDto> = emptyList(),
    val highestRated: List<MarketplaceEntityDto> = emptyList(),
    val openNow: List<MarketplaceEntityDto> = emptyList(),
    val offers: List<MarketplaceOfferDto> = emptyList()
)
