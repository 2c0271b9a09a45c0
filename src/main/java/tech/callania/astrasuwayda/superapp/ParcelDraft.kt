/*
 * Holds one parcel delivery form's values; either point may be unset, and the schedule defaults to
 * null.
 */
package tech.callania.astrasuwayda.superapp

data class ParcelDraft(
    val pickup: GeoPoint?,
    val destination: GeoPoint?,
    val recipientName: String,
    val recipientPhone: String,
    val parcelDescription: String,
    val deliveryNotes: String,
    val scheduledEpochMillis: Long? = null
)
