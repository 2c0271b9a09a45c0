/*
 * Holds one remote provider record: Arabic display text, contact and social links, optional map
 * coordinates and rating data.
 */
package tech.callania.astrasuwayda.data.remote

/**
 * Only fields with defaults may be left out when constructing; nullable fields without a default,
 * such as headlineAr or updatedAt, must still be passed, even as null.
 */
data class ProviderDto(
    val id: String,
    val displayNameAr: String,
    val headlineAr: String?,
    val phonePublic: String?,
    val localityAr: String?,
    val addressAr: String?,
    val latitude: Double?,
    val longitude: Double?,
    val rating: Double?,
    val reviewCount: Int = 0,
    val verified: Boolean = false,
    val imageUrl: String?,
    val whatsapp: String? = null,
    val email: String? = null,
    val websiteUrl: String? = null,
    val facebookUrl: String? = null,
    val instagramUrl: String? = null,
    val linkedinUrl: String? = null,
    val tiktokUrl: String? = null,
    val active: Boolean = true,
    val updatedAt: String?,
)
