package tech.callania.astrasuwayda.superapp

/** A road polyline with optional distance and duration. */
data class RoadRoute(
    val points: List<GeoPoint>,
    val distanceMeters: Double?,
    val durationSeconds: Double?,
)
