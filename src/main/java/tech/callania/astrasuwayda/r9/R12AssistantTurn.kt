/*
 * Bundles an assistant reply with the query it used and the entities, pharmacies, offers and
 * suggestions that come with it.
 */
package tech.callania.astrasuwayda.r9

/**
 * Callers must pass the first three fields; the rest default to empty lists, null or false.
 */
data class R12AssistantTurn(
    val effectiveQuery: String,
    val reply: String,
    val results: List<MarketplaceEntityDto>,
    val pharmacies: List<PharmacyDutyDto> = emptyList(),
    val offers: List<MarketplaceOfferDto> = emptyList(),
    val suggestions: List<String> = emptyList(),
    val contextServiceId: String? = null,
    val contextDomain: String? = null,
    val shownResultKeys: List<String> = emptyList(),
    val followupApplied: Boolean = false,
    val backendGrounded: Boolean = false
)
