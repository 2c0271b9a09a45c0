/*
 * Result of reading a tracked job: Data carries the job, and the other four cases carry nothing.
 */
package tech.callania.astrasuwayda.superapp

sealed class TrackingReadResult { data class Data(val job: TrackedJob): TrackingReadResult(); data object SignInRequired: TrackingReadResult(); data object AccessDenied: TrackingReadResult(); data object Unavailable: TrackingReadResult(); data object NetworkError: TrackingReadResult() }
