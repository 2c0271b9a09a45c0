/*
 * One chat entry with its role, its text and any results, pharmacies, offers or suggestions
 * attached to it.
 */
package tech.callania.astrasuwayda.r9

data class R12ChatMessage(
    val id: Long,
    val role: R12ChatRole,
    val text: String,
    val results: List<MarketplaceEntityDto> = emptyList(),
    val pharmacies: List<PharmacyDutyDto> = emptyList(),
    val offers: List<MarketplaceOfferDto> = emptyList(),
    val suggestions: List<String> = emptyList()
)
