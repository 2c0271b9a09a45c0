/*
 * Plain data holder for one catalog service as it arrives from the remote API, with optional
 * prices, currency and description.
 */
package tech.callania.astrasuwayda.data.remote

data class ServiceDto(
    val id: String,
    val categoryId: String,
    val nameAr: String,
    val descriptionAr: String?,
    val priceMin: Double?,
    val priceMax: Double?,
    val currency: String?,
    val active: Boolean = true,
    val updatedAt: String?
)
