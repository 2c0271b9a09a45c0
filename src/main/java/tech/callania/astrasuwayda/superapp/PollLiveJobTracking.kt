/*
 * Polls a job's tracking without end, publishing each result and notifying the customer of every
 * non-terminal status it reads. The loop has no exit condition, so it runs until its coroutine
 * ends.
 */
package tech.callania.astrasuwayda.superapp

import kotlinx.coroutines.delay

suspend fun pollLiveJobTracking(context: android.content.Context, jobId: String, service: AstraService, result: androidx.compose.runtime.MutableState<TrackingReadResult?>, previousStatus: androidx.compose.runtime.MutableState<String?>) {
    while (true) {
        val next = LiveJobTrackingClient.fetch(context, jobId)
        result.value = next
        // Results that are not data yield null here and leave the stored status unchanged.
        val nextStatus = (next as? TrackingReadResult.Data)?.job?.status
        if (nextStatus != null) {
            // A terminal state is only announced when it follows a different, already known state
            val changed = previousStatus.value != null && previousStatus.value != nextStatus
            if (nextStatus !in terminalMobilityStates || changed) {
                MobilityTripNotifications.customerState(context, service, jobId, nextStatus)
            }
            previousStatus.value = nextStatus
        }
        // Once a terminal state is stored, polling slows from every 4 seconds to every 15.
        delay(if (previousStatus.value in terminalMobilityStates) 15_000L else 4_000L)
    }
}
