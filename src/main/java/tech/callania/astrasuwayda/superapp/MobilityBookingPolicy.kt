/*
 * Checks ride and parcel booking drafts and returns the first error code, or null when the draft
 * passes. Both validators check locations first, then the schedule, then their own form fields.
 * Only one code is reported per call, so a draft with several problems shows the earliest one in
 * that order.
 */
package tech.callania.astrasuwayda.superapp

internal object MobilityBookingPolicy {
    fun locations(pickup: GeoPoint?, destination: GeoPoint?): String? = when {
        pickup == null || destination == null -> "SELECT_BOTH_LOCATIONS"
        !pickup.valid || !destination.valid -> "INVALID_COORDINATES"
        pickup == destination -> "PICKUP_EQUALS_DESTINATION"
        else -> null
    }

    /**
     * Null means no schedule. Otherwise the time must be at least one minute ahead and at most
     * seven days (604,800,000 ms) ahead, measured against the clock at the moment of the check.
     */
    private fun validateSchedule(whenMillis: Long?): String? = when {
        whenMillis == null -> null
        whenMillis < System.currentTimeMillis() + 60_000L -> "SCHEDULE_IN_PAST"
        whenMillis > System.currentTimeMillis() + 7L * 24 * 60 * 60_000 -> "SCHEDULE_TOO_FAR"
        else -> null
    }

    fun validateRide(draft: RideDraft): String? = locations(draft.pickup, draft.destination)
        ?: validateSchedule(draft.scheduledEpochMillis)
        ?: if (draft.pickupNotes.length > 500) "NOTES_TOO_LONG" else null

    fun validateParcel(draft: ParcelDraft): String? = locations(draft.pickup, draft.destination)
        ?: validateSchedule(draft.scheduledEpochMillis)
        ?: when {
            // Names and descriptions are trimmed before their length is checked, so "  A " has
            // length 1 and fails. Notes limits use the raw length.
            draft.recipientName.trim().length !in 2..100 -> "RECIPIENT_NAME_REQUIRED"
            !validPhone(draft.recipientPhone) -> "RECIPIENT_PHONE_REQUIRED"
            draft.parcelDescription.trim().length !in 3..500 -> "PARCEL_DESCRIPTION_REQUIRED"
            draft.deliveryNotes.length > 500 -> "NOTES_TOO_LONG"
            else -> null
        }

    fun validPhone(phone: String): Boolean {
        val digits = phone.filter(Char::isDigit)
        // Both checks are needed. A string of only dashes and spaces matches the pattern but has
        // no digits, and the pattern also caps the total length at 24 characters.
        return Regex("[+0-9 ()-]{7,24}").matches(phone) && digits.length in 7..15
    }
}
