package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun pollDriverFareQuote(
    operations: R79MobilityOperations,
    offer: R79DriverOffer,
    mode: MutableState<String>,
    quote: MutableState<R111FareQuote?>,
    message: MutableState<String?>
) {
    // Loops until the calling coroutine is cancelled, re-querying every six seconds whatever the
    // outcome.
    while (true) {
        when (val result = operations.r111DriverQuote(offer.offerId)) {
            is R79Result.Ok -> {
                mode.value = "ACTIVE"
                quote.value = result.value
            }
            is R79Result.Error -> when {
                r111FareUnsupported(result) -> {
                    mode.value = "LEGACY"
                    quote.value = null
                }
                // A 404 without QUOTE_NOT_FOUND falls through to ERROR.
                result.httpStatus == 404 && result.code == "QUOTE_NOT_FOUND" -> {
                    mode.value = "MISSING"
                    quote.value = null
                }
                else -> {
                    mode.value = "ERROR"
                    message.value = r111Error(result)
                }
            }
        }
        delay(6_000)
    }
}
