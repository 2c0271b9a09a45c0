package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import java.util.UUID

private suspend fun proposeDriverFare(
    operations: R79MobilityOperations,
    offer: R79DriverOffer,
    amount: MutableState<String>,
    proposalKey: MutableState<String>,
    mode: MutableState<String>,
    quote: MutableState<R111FareQuote?>,
    message: MutableState<String?>,
    revision: MutableState<Int>,
    sending: MutableState<Boolean>
) {
    try {
        val result = operations.r111ProposeFare(
            offerId = offer.offerId,
            amount = amount.value,
            proposalKey = UUID.fromString(proposalKey.value)
        )
        when (result) {
            is R79Result.Ok -> {
                mode.value = "ACTIVE"
                quote.value = result.value
                message.value = "تم إرسال السعر؛ بانتظار رد الراكب."
            }
            is R79Result.Error -> {
                message.value = r111Error(result)
                // Only failures bump revision; a success leaves it unchanged.
                revision.value++
            }
        }
    } finally {
        sending.value = false
    }
}
