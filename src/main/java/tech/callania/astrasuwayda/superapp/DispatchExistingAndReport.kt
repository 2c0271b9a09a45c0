/*
 * Runs a dispatch for an existing request id and writes an Arabic notice for the Ok or Error
 * outcome into shared Compose state.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun dispatchExistingAndReport(
    operations: R79MobilityOperations,
    id: Long,
    actionNotice: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
    refreshRevision: MutableIntState
) {
    try {
        actionNotice.value = when (val result = operations.dispatchExisting(id)) {
            is R79Result.Ok ->
                "تمت مراجعة البحث عن سائق من الخادم؛ تابع حالة الطلب."
            is R79Result.Error ->
                "لم يتأكد البحث (${result.code}). يمكنك إلغاء الطلب إذا لم يعد مطلوباً."
        }
    } finally {
        // This runs in finally, so the busy flag clears and the revision counter rises even when
        // dispatchExisting throws.
        actionBusy.value = false
        refreshRevision.intValue += 1
    }
}
