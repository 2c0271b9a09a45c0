/*
 * Holds one mobility request's summary, where the timestamp, notes and straight-line distance may
 * be absent.
 */
package tech.callania.astrasuwayda.superapp

data class MobilityActivityItem(val id: String, val service: AstraService, val status: String, val createdAt: String?, val notes: String? = null, val straightLineKm: Double? = null)
