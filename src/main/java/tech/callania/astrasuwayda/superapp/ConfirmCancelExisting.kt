/*
 * Cancels one existing request through the operations object and sets an Arabic message saying
 * whether the server confirmed the cancellation.
 */
package tech.callania.astrasuwayda.superapp

suspend fun confirmCancelExisting(operations: R79MobilityOperations, id: Long, actionMessage: androidx.compose.runtime.MutableState<String>, cancelBusy: androidx.compose.runtime.MutableState<Boolean>, refreshed: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        actionMessage.value = when (val outcome = operations.cancelExisting(id)) {
            is R79Result.Ok -> "أكد الخادم إلغاء الطلب."
            is R79Result.Error -> "لم يتأكد الإلغاء (${outcome.code}). راجع حالة الطلب."
        }
    } finally {
        cancelBusy.value = false
        // Toggling gives observers a changed value on each call, including after an exception.
        refreshed.value = !refreshed.value
    }
}
