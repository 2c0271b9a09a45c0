/*
 * Asks operations to move a job to the status in next and stores a notice: on success the text
 * from mobilityStatusAr for the returned status, on failure a message with the error code. The
 * finally block runs even if the call throws or is cancelled.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun transitionActiveJob(
    operations: R79MobilityOperations,
    jobId: Long,
    next: String,
    appContext: Context,
    service: AstraService,
    actionNotice: MutableState<String?>,
    activeJobBusy: MutableState<Boolean>,
    readbackRevision: MutableIntState,
) {
    try {
        actionNotice.value = when (val result = operations.transitionJob(jobId, next)) {
            is R79Result.Ok -> {
                // The notification uses the status returned in result.value, not the requested
                // next.
                MobilityTripNotifications.driverState(appContext, service, jobId, result.value)
                mobilityStatusAr(result.value)
            }
            is R79Result.Error -> "لم يتأكد التحديث (${result.code})؛ راجع حالة الرحلة."
        }
    } finally {
        // Clearing the flag here ends the busy state however the call finished.
        activeJobBusy.value = false
        // Bumping the revision makes the screen read the job state back.
        readbackRevision.intValue = readbackRevision.intValue + 1
    }
}
