/*
 * Sends a decline for one offer and reports the outcome in the notice, resetting the same marker
 * and counter that the accept flow uses.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun runDeclineOffer(
    operations: R79MobilityOperations,
    item: R79DriverOffer,
    actionNotice: MutableState<String?>,
    acceptingOffer: MutableState<Long?>,
    readbackRevision: MutableIntState
) {
    try {
        actionNotice.value =
            when (val result = operations.declineOffer(item.offerId)) {
                is R79Result.Ok -> result.value
                    .takeIf { it == "DECLINED" }
                    ?.let { "تم الاعتذار عن العرض #${item.offerId}" }
                    ?: "استجابة الاعتذار غير مؤكدة. حدّث القائمة."


                is R79Result.Error ->
                    "لم يتأكد الاعتذار (${result.code}). حدّث القائمة."
            }
    } finally {
        // As with accepting, this cleanup runs on every exit path.
        acceptingOffer.value = null
        readbackRevision.intValue = readbackRevision.intValue + 1
    }
}
