/*
 * Holds one ranked assistant search result: target and service identifiers, Arabic display text,
 * contact and location details, rating, and the score, rank and reasons behind its ranking.
 */
package tech.callania.astrasuwayda.data.remote

/**
 * Fields left out at construction take defaults: zero reviews, score and rank, unverified, no
 * ranking reasons, and null description and links.
 */
data class AssistantRankedResultDto(
    val kind: String,
    val targetId: String,
    val organizationId: String?,
    val serviceId: String,
    val serviceNameAr: String,
    val categoryBreadcrumbAr: String?,
    val displayNameAr: String,
    val headlineAr: String?,
    val phonePublic: String?,
    val localityAr: String?,
    val addressAr: String?,
    val latitude: Double?,
    val longitude: Double?,
    val distanceKm: Double?,
    val rating: Double?,
    val reviewCount: Int = 0,
    val verified: Boolean = false,
    val priceTextAr: String?,
    val serviceDescriptionAr: String? = null,
    val availabilityMatch: Boolean?,
    val score: Double = 0.0,
    val rankingReasonsAr: List<String> = emptyList(),
    val rank: Int = 0,
    val whatsapp: String? = null,
    val facebookUrl: String? = null,
    val websiteUrl: String? = null
)
