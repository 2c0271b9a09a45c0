package tech.callania.astrasuwayda.superapp

/** A driver offer as listed by GET /api/v1/mobility/me/offers. */
data class R79DriverOffer(
    val offerId: Long,
    val jobId: Long,
    val kind: String,
    val pickup: GeoPoint,
    val destination: GeoPoint?,
    val expiresAt: String?,
    val passengerCount: Int?,
    val agreedFare: String?,
    val fareCurrency: String?,
    val notes: String? = null,
    val straightLineKm: Double? = null,
    val merchantName: String? = null,
    val pickupReadyAt: String? = null,
)
