/*
 * Sends the rider's approve-or-reject decision on a fare quote, shows an Arabic outcome message
 * and bumps a revision counter so observers can reload; the busy-quote marker is cleared in every
 * case.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun r111RiderDecisionAndUpdate(
    operations: R79MobilityOperations, jobId: Long, quote: R111FareQuote, approve: Boolean, decisionId: UUID,
    message: MutableState<String?>,
    revision: MutableState<Int>,
    busyQuote: MutableState<Long?>
) {
    try {
        val result = operations.r111RiderDecision(jobId, quote.quoteId, approve, decisionId)
        // On rejection, a "CANCELLED" result selects the message asking the rider to create a new
        // request.
        message.value = when (result) {
            is R79Result.Ok -> if (approve) "تمت الموافقة؛ ننتظر قبول السائق." else if (result.value == "CANCELLED") "رُفض العرض الأخير وأُلغي الطلب. يمكنك إنشاء طلب جديد." else "رُفض العرض؛ يمكنك اختيار عرض آخر."
            is R79Result.Error -> r111Error(result)
        }
        // Runs after both Ok and Error results, but not when the call throws.
        revision.value = revision.value + 1
    } finally { busyQuote.value = null }
}
