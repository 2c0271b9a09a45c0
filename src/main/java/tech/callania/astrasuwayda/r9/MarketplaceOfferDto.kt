/*
 * Describes one offer, linked to an entity through entityType and entityId; every field is a
 * nullable string that defaults to null.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceOfferDto(
    val id: String? = null,
    val titleAr: String? = null,
    val descriptionAr: String? = null,
    val discountTextAr: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val entityType: String? = null,
    val entityId: String? = null,
    val displayNameAr: String? = null
)
