/*
 * Polls rider fares for one job every six seconds until the calling coroutine is cancelled,
 * writing each outcome into the mode, fares and message Compose states.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun pollRiderFares(
    operations: R79MobilityOperations,
    jobId: Long,
    mode: MutableState<String>,
    state: MutableState<R111RiderFares?>,
    message: MutableState<String?>
) {
    while (true) {
        when (val result = operations.r111RiderFares(jobId)) {
            is R79Result.Ok -> {
                mode.value = "ACTIVE"
                state.value = result.value
            }
            is R79Result.Error -> {
                // An unsupported-fare error switches to LEGACY and clears the fares; any other
                // error keeps the last fares and sets the message, which success never resets.
                if (r111FareUnsupported(result)) {
                    mode.value = "LEGACY"
                    state.value = null
                } else {
                    mode.value = "ERROR"
                    message.value = r111Error(result)
                }
            }
        }
        delay(6_000)
    }
}
