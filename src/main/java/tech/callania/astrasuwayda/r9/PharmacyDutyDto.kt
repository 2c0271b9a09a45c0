/*
 * Plain data holder for one pharmacy duty: name, address, phone, time span and coordinates.
 */
package tech.callania.astrasuwayda.r9

data class PharmacyDutyDto(
    val id: String? = null,
    val pharmacyNameAr: String = "صيدلية",
    val addressAr: String? = null,
    val phone: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val isOnDutyNow: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
