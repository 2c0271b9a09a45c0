/*
 * Holds one contact entry; every field has a default, with isPrimary defaulting to false.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceContactDto(
    val kind: String?     = null,
    val labelAr: String?  = null,
    val value: String?    = null,
    val isPrimary: Boolean = false
)
