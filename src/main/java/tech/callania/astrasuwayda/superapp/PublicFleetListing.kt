/*
 * Holds one car entry of a public fleet list: a required display name, nullable details and a
 * string map of raw extra values.
 */
package tech.callania.astrasuwayda.superapp

/**
 * Every field after office has a default, so callers may pass only the first five.
 */
data class PublicFleetListing(
    val displayName: String,
    val vehicleModel: String?,
    val classification: String?,
    val rating: Double?,
    val office: String?,
    val vehicleId: String? = null,
    val driverId: String? = null,
    val vehicleImageUrl: String? = null,
    val confirmedApproved: Boolean = false,
    val confirmedAvailable: Boolean = false,
    val vehicleKind: String? = null,
    val driverImageUrl: String? = null,
    val exactSelectionAvailable: Boolean = false,
    val color: String? = null,
    val modelYear: String? = null,
    val availabilityVerified: Boolean = false,
    /** Raw per-car values the list shows as they come (availabilityStatus, etaMinutes). */
    val payload: Map<String, String> = emptyMap(),
)
