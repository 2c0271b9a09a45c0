/*
 * Branch entry of a marketplace listing; every field, including the coordinates and openNow, is
 * nullable and defaults to null.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceBranchDto(
    val id: String? = null,
    val nameAr: String? = null,
    val addressAr: String? = null,
    val localityAr: String? = null,
    val phonePublic: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val openNow: Boolean? = null,
)
