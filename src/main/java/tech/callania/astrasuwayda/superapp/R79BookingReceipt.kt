/*
 * Outcome of creating a booking, including dispatch status and its HTTP code.
 */
package tech.callania.astrasuwayda.superapp

data class R79BookingReceipt(
    val jobId: Long,
    val bookingStatus: String,
    val dispatchStatus: String,
    val offers: Int?,
    val dispatchHttpStatus: Int
)
