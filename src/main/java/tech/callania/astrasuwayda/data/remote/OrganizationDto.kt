/*
 * Holds one organization's Arabic name and description, its public contact and social links, an
 * active flag and an update time.
 */
package tech.callania.astrasuwayda.data.remote

data class OrganizationDto(
    val id: String,
    val nameAr: String,
    val descriptionAr: String?,
    val phonePublic: String?,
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
