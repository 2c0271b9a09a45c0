/*
 * Plain data holder for one marketplace service; every field is nullable and defaults to null when
 * omitted.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceServiceDto(
    val id: String? = null,
    val nameAr: String? = null,
    val descriptionAr: String? = null,
    val priceMode: String? = null,
    val priceAmount: Double? = null,
    val priceMin: Double? = null,
    val priceMax: Double? = null,
    val currency: String? = null,
    val durationMinutes: Int? = null,
)
