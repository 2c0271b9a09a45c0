package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

private suspend fun loadDriverEarnings(
    operations: R79MobilityOperations,
    mode: MutableState<String>,
    view: MutableState<R111GrossSummary?>,
    message: MutableState<String?>
) {
    when (val result = operations.r111DriverGross()) {
        is R79Result.Ok -> {
            mode.value = "ACTIVE"
            view.value = result.value
        }
        is R79Result.Error -> {
            // An unsupported-fare error switches to LEGACY without setting a message, and whatever
            // summary view already held is left in place.
            if (r111FareUnsupported(result)) mode.value = "LEGACY"
            else { mode.value = "ERROR"; message.value = r111Error(result) }
        }
    }
}
