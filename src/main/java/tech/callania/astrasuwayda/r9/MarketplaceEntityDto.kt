/*
 * Holds one marketplace entity as an immutable record with names, location, opening state, nested
 * contact, service, branch and rating records, and optional fields naming the search target it
 * matched.
 */
package tech.callania.astrasuwayda.r9

/**
 * Only type, id and Arabic display name are required; every other property defaults to null,
 * false, an empty list or a default rating, and data-class equality and copy cover all of them.
 */
data class MarketplaceEntityDto(
    val entityType: String,
    val entityId: String,
    val displayNameAr: String,
    val displayNameEn: String? = null,
    val descriptionAr: String? = null,
    val imageUrl: String? = null,
    val publicSlug: String? = null,
    val verified: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    // Location info
    val addressAr: String? = null,
    val localityAr: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    // Open/closed Now
    val openNow: Boolean? = null,
    val contacts: List<MarketplaceContactDto> = emptyList(),
    val services: List<MarketplaceServiceDto> = emptyList(),
    val branches: List<MarketplaceBranchDto> = emptyList(),
    val rating: MarketplaceRatingDto = MarketplaceRatingDto(),
    val recommendationReasonsAr: List<String> = emptyList(),
    // Search match info
    val matchedServiceId: String? = null,
    val matchedServiceNameAr: String? = null,
    val matchedCategoryBreadcrumbAr: String? = null,
    val matchedTargetKind: String? = null,
    val matchedTargetId: String? = null
)
