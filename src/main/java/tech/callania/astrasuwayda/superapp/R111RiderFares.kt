/*
 * Fare quotes offered to a rider for one job, with its booking status.
 */
package tech.callania.astrasuwayda.superapp

data class R111RiderFares(val jobId: Long, val bookingStatus: String, val quotes: List<R111FareQuote>)
