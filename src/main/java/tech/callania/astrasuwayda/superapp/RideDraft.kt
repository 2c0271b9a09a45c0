/*
 * Holds a ride request being drafted; pickup and destination may be unset, and scheduling is
 * optional.
 */
package tech.callania.astrasuwayda.superapp

data class RideDraft(
    val pickup: GeoPoint?,
    val destination: GeoPoint?,
    val taxiClass: TaxiClass,
    val pickupNotes: String,
    val vehiclePreference: VehiclePreference = VehiclePreference.ANY,
    val scheduledEpochMillis: Long? = null,
)
