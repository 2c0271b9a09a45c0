/*
 * Holds one branch of an organization as received from the remote service, with its location,
 * contact channels and an active flag; only the ids and the name are non-nullable.
 */
package tech.callania.astrasuwayda.data.remote

data class BranchDto(
    val id: String,
    val organizationId: String,
    val nameAr: String,
    val localityAr: String?,
    val addressAr: String?,
    val latitude: Double?,
    val longitude: Double?,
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
