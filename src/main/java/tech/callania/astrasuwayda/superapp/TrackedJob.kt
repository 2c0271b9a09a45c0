/*
 * Snapshot of a tracked job; only status and operator lack defaults and must be given.
 */
package tech.callania.astrasuwayda.superapp

data class TrackedJob(val status: String?, val operator: LastKnownOperatorPosition?, val pickup: GeoPoint? = null, val destination: GeoPoint? = null, val operatorName: String? = null, val assigned: Boolean = false)
