/*
 * Decides whether a chosen vehicle may go to review: the choice must be made and the id positive
 * and available, with booking enabled, not scheduled and the route confirmed.
 */
package tech.callania.astrasuwayda.superapp

object R105RideChoicePolicy {
    /**
     * A non-numeric id becomes 0 and fails, as do "abc" and "-3".
     */
    fun selectionValid(
        made: Boolean,
        vehicleId: String?,
        exactAvailableIds: Set<String>
    ): Boolean = made && vehicleId != null
        && (vehicleId.toLongOrNull() ?: 0L) > 0L
        && vehicleId in exactAvailableIds

    fun mayReview(
        made: Boolean,
        vehicleId: String?,
        exactAvailableIds: Set<String>,
        bookingEnabled: Boolean,
        scheduled: Boolean,
        routeConfirmed: Boolean
    ): Boolean = bookingEnabled && !scheduled && routeConfirmed
        && selectionValid(made, vehicleId, exactAvailableIds)
}
