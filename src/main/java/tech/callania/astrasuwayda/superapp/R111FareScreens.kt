/*
 * Draws the rider's fare panel, the driver's fare controls on an offer and the driver's earnings
 * panel, and holds the suspend helpers that feed them. Each composable keeps its state in
 * remembered MutableState values, starts a LaunchedEffect that calls a helper, and the helper
 * writes mode, data and message back. A mode string (LOADING, ACTIVE, LEGACY, ERROR, MISSING)
 * chooses what is drawn. Bumping a revision counter restarts the effect, which is how retry and
 * failed proposals reload. r111Error turns failures into text, and r111FareUnsupported turns a
 * server without fare endpoints into LEGACY, which hides or bypasses the fare UI.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The fare screens: the rider's fare panel, the driver's fare controls on an offer and the driver's gross earnings.

internal val FareAccent = Color(0xFF9A5B00)

/** A server without the fare endpoints (the legacy flow, where the fare is not negotiated in the app). */
internal fun r111FareUnsupported(error: R79Result.Error): Boolean =
    error.code == "ENDPOINT_UNAVAILABLE" || error.httpStatus == 405 || error.httpStatus == 501

/** The Arabic text for a failed fare call. */
internal fun r111Error(error: R79Result.Error): String = when {
    // The negative statuses are not HTTP codes. Without these two branches they would fall through
    // to the generic else text.
    error.httpStatus == -1 -> "تعذر الاتصال بالخادم؛ لم يتأكد الرد. أعد التحقق."
    error.httpStatus == -2 -> "لم يتأكد رد الخادم على الأجرة (${error.code}). أعد التحقق من الطلب."
    error.httpStatus == 401 -> "انتهت جلسة الدخول. سجّل الدخول مجدداً."
    error.httpStatus == 403 -> "لا يملك هذا الحساب صلاحية الأجرة لهذا الطلب."
    error.httpStatus == 409 -> "تغيّرت حالة العرض أو انتهت صلاحيته."
    // This code check sits before the 422 branch, so an invalid amount sent back with 422 gets its
    // own message. The same code with 401, 403 or 409 still matches an earlier branch first.
    error.code == "INVALID_SYP_AMOUNT" -> "المبلغ غير صالح: أدخل مبلغاً موجباً بالليرة السورية بخانتين عشريتين على الأكثر."
    error.httpStatus == 422 -> "رفض الخادم بيانات الأجرة (${error.code})."
    // This is checked after every specific case, so 503 lands here. So does 501, which
    // r111FareUnsupported also counts as a server without fares.
    error.httpStatus >= 500 -> "خدمة الأجرة غير متاحة حالياً. أعد المحاولة لاحقاً."
    else -> "تعذر إتمام العملية (${error.code})."
}

/**
 * An unknown status is shown as its raw code rather than dropped.
 */
private fun fareStatusAr(status: String) = when (status) {
    "PROPOSED" -> "بانتظار رد الراكب"
    "ACCEPTED" -> "تمت الموافقة"
    "REJECTED" -> "مرفوض"
    "EXPIRED" -> "انتهت صلاحيته"
    "SUPERSEDED" -> "استُبدل بعرض أحدث"
    else -> status
}

/**
 * The fares drivers proposed for the rider's request, read every 6 s while shown; an open one can be
 * approved or rejected. Hidden on a server without fares (LEGACY).
 */
@Composable
fun R111RiderFarePanel(operations: R79MobilityOperations, jobId: Long, status: String?) {
    val scope = rememberCoroutineScope()
    // Every state here is keyed on jobId, so a different request drops its fares, message and busy
    // quote and starts again at LOADING.
    val mode = remember(jobId) { mutableStateOf("LOADING") }
    val fares = remember(jobId) { mutableStateOf<R111RiderFares?>(null) }
    val message = remember(jobId) { mutableStateOf<String?>(null) }
    val revision = remember(jobId) { mutableStateOf(0) }
    // Holds the quote being decided. While it is non-null, every approve and reject button in the
    // list is disabled, not only the buttons in that row.
    val busyQuote = remember(jobId) { mutableStateOf<Long?>(null) }
    // A change to jobId, status or revision cancels the running poll and starts a new one, so the
    // retry button works by bumping revision.
    LaunchedEffect(jobId, status, revision.value) { pollRiderFares(operations, jobId, mode, fares, message) }
    // The early return skips drawing, but the LaunchedEffect above is already composed and keeps
    // running.
    if (mode.value == "LEGACY") return
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(17.dp), Color(0xFFFFF8EC)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text("الأجرة", color = JourneyInk, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            val quotes = fares.value?.quotes.orEmpty()
            // At most one status line is shown. ACTIVE with quotes shows none, and an empty list
            // in ACTIVE or MISSING shows the no-fare text.
            when {
                mode.value == "LOADING" -> Text("جارٍ جلب عروض الأجرة…", color = JourneyMuted, fontSize = 12.sp)
                mode.value == "ERROR" -> TextButton({ revision.value++ }, content = R111FareScreensContents.retryLabel)
                quotes.isEmpty() -> Text("لم يقترح السائق أجرة بعد.", color = JourneyMuted, fontSize = 12.sp)
            }
            // Rows appear only in ACTIVE, so quotes fetched earlier stay hidden while the mode is
            // ERROR.
            if (mode.value == "ACTIVE") quotes.forEach { quote ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                    Text("${quote.amountSyp} ل.س", Modifier.weight(1f), color = FareAccent, fontWeight = FontWeight.Bold)
                    if (quote.status == "PROPOSED") {
                        fun decide(approve: Boolean) {
                            // busyQuote is set before the coroutine launches, so the buttons
                            // disable at once and a second tap cannot start a second decision.
                            busyQuote.value = quote.quoteId
                            scope.launch {
                                // Each tap gets a fresh UUID, so approving again after a failure
                                // sends a new key.
                                r111RiderDecisionAndUpdate(operations, jobId, quote, approve, UUID.randomUUID(), message, revision, busyQuote)
                            }
                        }
                        Button({ decide(true) }, enabled = busyQuote.value == null, colors = ButtonDefaults.buttonColors(JourneyGreen),
                            content = R111FareScreensContents.approveLabel)
                        OutlinedButton({ decide(false) }, enabled = busyQuote.value == null, content = R111FareScreensContents.rejectLabel)
                    } else Text(fareStatusAr(quote.status), color = JourneyMuted, fontSize = 12.sp)
                }
            }
            // The message is not cleared on a mode change, so it can outlive the quotes it refers
            // to.
            message.value?.let { Text(it, color = JourneyInk, fontSize = 12.sp) }
        }
    }
}

/**
 * Under an offer: for a ride, the driver proposes a fare and accepts once the rider has approved
 * it; a server without fares, or a delivery, accepts the offer as it is. Declining is always there.
 */
@Composable
fun R111DriverFareControls(
    operations: R79MobilityOperations,
    offer: R79DriverOffer,
    busy: Boolean,
    isRide: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val mode = remember(offer.offerId) { mutableStateOf("LOADING") }
    val quote = remember(offer.offerId) { mutableStateOf<R111FareQuote?>(null) }
    val message = remember(offer.offerId) { mutableStateOf<String?>(null) }
    val amount = remember(offer.offerId) { mutableStateOf("") }
    // The key changes only when the amount is edited, so pressing send again with the same amount
    // after a failure reuses the same proposal key.
    val proposalKey = remember(offer.offerId) { mutableStateOf(UUID.randomUUID().toString()) }
    val revision = remember(offer.offerId) { mutableStateOf(0) }
    // Set on click and cleared in proposeDriverFare's finally block, which stops double sends
    // while a request is in flight.
    val sending = remember(offer.offerId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A failed proposal bumps the revision, which restarts the poll so the quote shown is the server's.
    if (isRide) LaunchedEffect(offer.offerId, revision.value) { pollDriverFareQuote(operations, offer, mode, quote, message) }
    // Only an ACCEPTED quote counts as agreed. Once it is agreed, the form hides and the accept
    // button takes its place.
    val agreed = quote.value?.takeIf { it.status == "ACCEPTED" }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A delivery (isRide false) never polls and stays LOADING, yet it still reaches the else
        // branch because this check fails on isRide.
        if (isRide && mode.value != "LEGACY" && agreed == null) {
            quote.value?.let {
                Text("السعر المرسل: ${it.amountSyp} ل.س · ${fareStatusAr(it.status)}", color = OperatorInk, fontSize = 12.sp)
            }
            OutlinedTextField(
                value = amount.value,
                // Another amount is another proposal, so it gets a key of its own.
                onValueChange = { amount.value = it; proposalKey.value = UUID.randomUUID().toString() },
                label = R111FareScreensContents.proposedFareLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // The amount is not validated here beyond being non-blank. A bad value comes back as
            // INVALID_SYP_AMOUNT from the server.
            Button(
                onClick = {
                    sending.value = true
                    scope.launch { proposeDriverFare(operations, offer, amount, proposalKey, mode, quote, message, revision, sending) }
                },
                enabled = !busy && !sending.value && amount.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = R111FareScreensContents.sendFareLabel,
            )
        } else {
            // Both labels call the same onAccept; only the text tells an agreed fare apart from
            // accepting as is.
            Button(
                onClick = onAccept,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = if (agreed != null) R111FareScreensContents.acceptAgreedFareLabel
                else R111FareScreensContents.acceptRequestLabel,
            )
        }
        message.value?.let { Text(it, color = OperatorMuted, fontSize = 12.sp) }
        // Decline is drawn in every mode and is disabled only by busy.
        TextButton(onClick = onDecline, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = R111FareScreensContents.declineRequestLabel)
    }
}

/** The driver's gross earnings from completed trips, as the server reports them. */
@Composable
fun R111DriverEarningsPanel(operations: R79MobilityOperations) {
    // These states have no key, so they live as long as the panel stays in composition.
    val mode = remember { mutableStateOf("LOADING") }
    val view = remember { mutableStateOf<R111GrossSummary?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val revision = remember { mutableIntStateOf(0) }
    // Refresh and retry both bump the revision, which reruns the one-shot load.
    LaunchedEffect(revision.intValue) { loadDriverEarnings(operations, mode, view, message) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("إيرادات الرحلات المكتملة", Modifier.weight(1f), color = OperatorInk, fontWeight = FontWeight.Bold)
        Button(
            onClick = { revision.intValue += 1 },
            colors = ButtonDefaults.buttonColors(containerColor = FareAccent),
            content = R111FareScreensContents.refreshEarningsIcon,
        )
    }
    // ACTIVE and MISSING draw nothing here; the summary below covers ACTIVE.
    when (mode.value) {
        "LOADING" -> Text("جارٍ تحميل الإيرادات...", color = OperatorMuted, fontSize = 12.sp)
        "LEGACY" -> Text("إيرادات الرحلات غير مفعّلة على الخادم بعد.", color = OperatorMuted, fontSize = 12.sp)
        "ERROR" -> {
            // Falls back to a fixed text when no message was set.
            Text(message.value ?: "تعذر تحميل الإيرادات.", color = OperatorMuted, fontSize = 12.sp)
            TextButton(onClick = { revision.intValue += 1 }, content = R111FareScreensContents.retryLabel)
        }
    }
    // The summary is drawn in any mode while view is non-null, so after a failed refresh the old
    // total stays under the error.
    view.value?.let { summary ->
        Text("${summary.grossTotalSyp} ل.س", color = OperatorInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (!summary.settlementConfirmed) {
            Text("إجمالي قبل التسوية؛ لم تُؤكَّد التسوية بعد.", color = OperatorMuted, fontSize = 12.sp)
        }
        if (summary.items.isEmpty()) Text("لا توجد رحلات مكتملة بأجرة متفق عليها بعد.", color = OperatorMuted, fontSize = 12.sp)
        summary.items.forEach { item ->
            Text("رحلة #${item.jobId} · ${item.grossSyp} ل.س", color = OperatorInk, fontSize = 13.sp)
        }
    }
}

private suspend fun loadDriverEarnings(
    operations: R79MobilityOperations,
    mode: MutableState<String>,
    view: MutableState<R111GrossSummary?>,
    message: MutableState<String?>
) {
    // A refresh does not reset mode to LOADING, so the previous state stays on screen until this
    // call returns.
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
        // The amount goes out as the raw typed string. proposalKey always holds a randomUUID
        // string, so fromString gets a valid UUID.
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
                // Whatever quote was shown stays in place until the restarted poll replaces it
                // with the server's copy.
                message.value = r111Error(result)
                // Only failures bump revision; a success leaves it unchanged.
                revision.value++
            }
        }
    } finally {
        // finally clears sending even when the call throws or the coroutine is cancelled, so the
        // button cannot stay disabled.
        sending.value = false
    }
}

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
        // Each pass replaces the quote on success, so a status change made by the rider shows
        // within one interval.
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
                    // For the controls, MISSING is neither LEGACY nor agreed, so the proposal form
                    // shows with no sent-price line.
                    mode.value = "MISSING"
                    quote.value = null
                }
                else -> {
                    // The quote is kept on a plain error, so the last known price stays visible
                    // next to the error message.
                    mode.value = "ERROR"
                    message.value = r111Error(result)
                }
            }
        }
        // delay is cancellable, so leaving the offer or bumping the revision ends the loop here or
        // during the call.
        delay(6_000)
    }
}
