package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Cancels request [id] and reports the outcome; whatever happens, the busy
// flag is cleared and the refresh revision is bumped so the list reloads.
internal suspend fun cancelMobilityRequest(
    operations: R79MobilityOperations,
    id: Long,
    onResolved: () -> Unit,
    actionNotice: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
    refreshRevision: MutableIntState,
) {
    try {
        val result = operations.cancelExisting(id)
        val message = when (result) {
            is R79Result.Ok -> {
                // Runs only on Ok.
                onResolved()
                "تم إلغاء الطلب #$id."
            }
            is R79Result.Error -> "لم يتأكد الإلغاء (${result.code})؛ تحقق من الحالة."
        }
        // If cancelExisting throws, this is skipped and the previous notice stays.
        actionNotice.value = message
    } finally {
        actionBusy.value = false
        // Also runs after a thrown exception, so the list reloads after a failure too.
        refreshRevision.intValue++
    }
}
