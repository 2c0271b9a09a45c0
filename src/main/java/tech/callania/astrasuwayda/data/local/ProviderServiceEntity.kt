/*
 * Links one provider to one service by their ids, with optional Arabic texts, optional Arabic and
 * English descriptions, and an active flag.
 */
package tech.callania.astrasuwayda.data.local

data class ProviderServiceEntity(
    val providerId: String,
    val serviceId: String,
    val priceTextAr: String?,
    val availabilityTextAr: String?,
    val descriptionAr: String?,
    val descriptionEn: String?,
    val active: Boolean
)
