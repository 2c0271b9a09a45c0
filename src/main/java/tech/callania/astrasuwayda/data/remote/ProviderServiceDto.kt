/*
 * Links one provider to one service by their ids, with optional Arabic price, availability and
 * description text.
 */
package tech.callania.astrasuwayda.data.remote

data class ProviderServiceDto(
    val providerId: String,
    val serviceId: String,
    val priceTextAr: String?,
    val availabilityTextAr: String?,
    val descriptionAr: String? = null,
    val descriptionEn: String? = null,
    val active: Boolean = true,
)
