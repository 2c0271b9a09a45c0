/*
 * Thresholds for judging a location fix: acceptable needs an age of 0–12,000 ms, a finite accuracy
 * of 0–50 m and inArea, so a negative age or NaN fails.
 */
package tech.callania.astrasuwayda.superapp

object OperatorGpsPolicy {
    const val TARGET_INTERVAL_MS = 5_000L
    const val MAX_FIX_AGE_MS = 12_000L
    const val MAX_ACCURACY_METERS = 50f
    const val ACK_FRESH_MS = 15_000L

    fun acceptable(fixAgeMs: Long, accuracyMeters: Float, inArea: Boolean): Boolean =
        fixAgeMs in 0..MAX_FIX_AGE_MS &&
            accuracyMeters.isFinite() &&
            accuracyMeters in 0f..MAX_ACCURACY_METERS &&
            inArea
}
