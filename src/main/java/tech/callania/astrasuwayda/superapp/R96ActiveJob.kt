/*
 * Snapshot of a job: id, kind, status, optional pickup and destination.
 */
package tech.callania.astrasuwayda.superapp

data class R96ActiveJob(val jobId: Long, val kind: String, val status: String, val pickup: GeoPoint?, val destination: GeoPoint?)
