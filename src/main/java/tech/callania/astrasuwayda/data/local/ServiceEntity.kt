/*
 * Describes a service within a category: Arabic name, optional price range and currency, an active
 * flag and an optional update time.
 */
package tech.callania.astrasuwayda.data.local

data class ServiceEntity(
    val id: String,
    val categoryId: String,
    val nameAr: String,
    val descriptionAr: String?,
    val priceMin: Double?,
    val priceMax: Double?,
    val currency: String?,
    val active: Boolean,
    val updatedAt: String?
)
