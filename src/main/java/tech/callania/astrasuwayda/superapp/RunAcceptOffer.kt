/*
 * Sends one accept request for a driver offer and turns the reply into a user-facing notice. The
 * chosen offer is cleared only on success, and the idempotency key passes unchanged to the
 * operations call.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun runAcceptOffer(
    operations: R79MobilityOperations,
    item: R79DriverOffer,
    idempotencyKey: UUID,
    actionNotice: MutableState<String?>,
    selectedOffer: MutableState<R79DriverOffer?>,
    acceptingOffer: MutableState<Long?>,
    readbackRevision: MutableIntState
) {
    try {
        when (val result = operations.acceptOffer(item.offerId, idempotencyKey)) {
            is R79Result.Ok -> {
                actionNotice.value =
                    "أكد الخادم قبول العرض. جارٍ تحديث الرحلة الجارية."
                selectedOffer.value = null
            }

            is R79Result.Error -> actionNotice.value =
                when (result.code) {
                    "R100_SELECTED_VEHICLE_UNAVAILABLE" ->
                        "السيارة المختارة غير متاحة. تحقق من موقعك وجاهزيتك."


                    "OFFER_EXPIRED" -> "انتهت مهلة العرض."


                    else -> "لم يتأكد قبول الرحلة (${result.code}). حدّث القائمة."
                }
        }
    } finally {
        // Runs even if the call throws or the coroutine is cancelled, so the in-progress marker is
        // always cleared and the revision rises once per attempt.
        acceptingOffer.value = null
        readbackRevision.intValue = readbackRevision.intValue + 1
    }
}
