/*
 * Drains location fixes from a channel until one passes all checks, then returns its coordinates
 * as a GeoPoint.
 */
package tech.callania.astrasuwayda.superapp

import android.location.Location
import android.os.SystemClock
import kotlinx.coroutines.channels.Channel

// Waits for a fresh, non-mock fix whose accuracy is within the clamped limit.
internal suspend fun Channel<Location>.receiveFix(
    accuracyLimitMeters: Float,
    requirePrecise: Boolean,
): GeoPoint {
    while (true) {
        val location = receive()
        // Elapsed-realtime clocks ignore wall-clock changes, and a negative age fails the check
        // below.
        val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        val point = GeoPoint(location.latitude, location.longitude)
        // Accepts ages up to 15 s, and clamps the limit: with requirePrecise, 500 m becomes 150 m,
        // and 0.5 m becomes 1 m.
        if (
            point.valid &&
            ageNanos in 0..15_000_000_000 &&
            !location.isFromMockProvider &&
            location.hasAccuracy() &&
            location.accuracy.isFinite() &&
            location.accuracy >= 0f &&
            location.accuracy <= accuracyLimitMeters.coerceIn(
                minimumValue = 1f,
                maximumValue = if (requirePrecise) 150f else 5_000f,
            )
        ) {
            return point
        }
    }
}
