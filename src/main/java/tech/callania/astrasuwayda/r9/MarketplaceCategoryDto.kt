/*
 * Holds one marketplace category, where only id and nameAr must be given.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceCategoryDto(
    val id: String,
    val slug: String?     = null,
    val nameAr: String,
    val nameEn: String?   = null,
    val descriptionAr: String? = null
)
