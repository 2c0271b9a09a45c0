/*
 * Clears the pickup and destination coordinate states whenever r89Allows rejects the matching
 * point, so a null, invalid or out-of-area point leaves no stale coordinates behind.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

internal fun clearOutOfAreaPoints(
    pickup: GeoPoint?,
    destination: GeoPoint?,
    area: R89ServiceArea.Area?,
    pickupLat: MutableState<Double?>,
    pickupLon: MutableState<Double?>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>
) {
    // Latitude and longitude are cleared as a pair, and a null area clears both points.
    if (!r89Allows(area, pickup)) {
        pickupLat.value = null
        pickupLon.value = null
    }
    if (!r89Allows(area, destination)) {
        destLat.value = null
        destLon.value = null
    }
}

/** A valid point inside the service area; with no area loaded nothing is allowed. */
internal fun r89Allows(area: R89ServiceArea.Area?, point: GeoPoint?): Boolean =
    point != null && point.valid && R89ServiceArea.covers(area, point.longitude, point.latitude)
