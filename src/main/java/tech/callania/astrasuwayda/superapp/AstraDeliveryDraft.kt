/*
 * Bundles a delivery order's kind, locations, contacts, description, reference, ready time and
 * instructions into one immutable value.
 */
package tech.callania.astrasuwayda.superapp

data class AstraDeliveryDraft(
    val kind: DeliveryOrderKind,
    val pickup: GeoPoint?,
    val destination: GeoPoint?,
    val merchantName: String,
    val merchantPhone: String,
    val senderName: String,
    val senderPhone: String,
    val recipientName: String,
    val recipientPhone: String,
    val orderDescription: String,
    val orderReference: String,
    val pickupReadyAtEpochMillis: Long?,
    val instructions: String,
)
